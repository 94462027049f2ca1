package potato.gpu;

//=========================================================================
public final class VideoChip
//=========================================================================
{
	public final int[] registers = new int[24];
	final int[] vram = new int[65536];
	// VRAM access address, stepped by register 15 after each data access.
	int address;
	// The Z80 writes bytes: the control port pairs them into words, high byte first.
	private int highByte = -1;
	// The first word of a two-word command, or -1.
	private int firstWord = -1;

	//-----------------------------------------------------------------------
	public final int read(int port)
	//-----------------------------------------------------------------------
	{
		// Data port: VRAM.
		if(port < 4)
		{
			int data = vram[address];
			// The address wraps at 64K: 0xFFFF stepped by 2 gives 0x0001. A step of 0 keeps
			// reading the same cell.
			address = (address+registers[15])&65535;
			return data;
		}
		// Control port: status, FIFO empty (0x0200), high byte at even ports.
		if(port < 8)
		{
			// A status read cancels a half-written command.
			highByte = firstWord = -1;
			// 0x0200 split by port: even ports give its high byte 2, odd ports its low byte 0.
			return (port&1)==0 ? 2 : 0;
		}
		return 255;
	}

	//-----------------------------------------------------------------------
	public final void write(int port, int data)
	//-----------------------------------------------------------------------
	{
		data &= 255;
		// Data port: one byte at the address.
		if(port < 4)
		{
			vram[address] = data;
			address = (address+registers[15])&65535;
		}
		// Control port
		else if(port < 8)
		{
			// A lone byte only waits; nothing takes effect until its pair arrives.
			if(highByte < 0) { highByte = data; return; }
			int word = (highByte<<8)|data;
			highByte = -1;
			// The address takes 14 bits of the first word and 2 of the second: 0x4123 then 0x0002
			// gives 0x8123.
			if(firstWord >= 0)
			{
				// Second command word: A15-A14 in its low bits.
				address = (firstWord&0x3FFF)|((word&3)<<14);
				firstWord = -1;
			}
			// A word 10?rrrrr vvvvvvvv sets register r to v.
			else if((word&0xC000)==0x8000)
			{
				int r = (word>>8)&31;
				// r can reach 31, but only 24 registers exist, so writes to 24-31 are dropped.
				if(r < 24) registers[r] = word&255;
			}
			else firstWord = word;
		}
	}
}
