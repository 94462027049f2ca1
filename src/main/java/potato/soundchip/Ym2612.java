package potato.soundchip;

//=========================================================================
public final class Ym2612
//=========================================================================
{
	// Registers of part 1 (ports 0-1) and part 2 (ports 2-3).
	public final int[][] registers = new int[2][256];
	// Register address latched for each part.
	private final int[] latch = new int[2];

	//-----------------------------------------------------------------------
	public final int read(int port)
	//-----------------------------------------------------------------------
	{
		// Status: never busy, no timer overflow.
		return 0;
	}

	//-----------------------------------------------------------------------
	public final void write(int port, int data)
	//-----------------------------------------------------------------------
	{
		// Bit 1 of the port picks the part, so port 5 goes to part 0. The latch is masked to 255,
		// which keeps it a valid index into the register array.
		int part = (port>>1)&1;
		// Even ports latch the address, odd ports write the data.
		if((port&1)==0) latch[part] = data&255;
		else registers[part][latch[part]] = data&255;
	}
}
