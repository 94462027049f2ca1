/*
 * Read and write by address, implemented by devices that a memory zone forwards accesses to.
 */
package potato.driver;

//=========================================================================
public interface MachineBus
//=========================================================================
{
	public int read(int address);
	public void write(int address, int data);
}
