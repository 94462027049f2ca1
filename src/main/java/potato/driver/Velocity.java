/*
 * Plain mutable holder of x, y and z velocity components as doubles.
 */
package potato.driver;

final class Velocity {

	double x, y, z;

	PotatoNES nes;

	public Velocity(PotatoNES host, double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
