/*
 * Access a Z80 core calls to read and write memory by address and I/O by port number.
 */
package potato.cpu.z80;

//=========================================================================
public interface Z80Bus
//=========================================================================
{
	public void write(int address, int value);
	public int read( int address );
	public void writePort( int port, int value );
	public int readPort( int port );
}
