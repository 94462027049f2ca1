/*
 * Plain mutable holder of x, y and z coordinates as doubles.
 */
package potato.driver;

final class Position {

	double x, y, z;

	PotatoNES nes;

	public Position(PotatoNES host, double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
