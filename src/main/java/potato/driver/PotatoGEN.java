package potato.driver;

import potato.gpu.VideoChip;
import potato.soundchip.Sn76489;
import potato.soundchip.Ym2612;

//=========================================================================
final class PotatoGEN
//=========================================================================
{
	// GenesisBus takes these chips from its host when it is built.
	final Ym2612 ym2612 = new Ym2612();
	final Sn76489 sn76489 = new Sn76489();
	final VideoChip gpu = new VideoChip();
	// 64K of 68k work RAM at $E00000-$FFFFFF, mirrored every 64K.
	final int[] workRam = new int[65536];

	//-----------------------------------------------------------------------
	public final int read(int address)
	//-----------------------------------------------------------------------
	{
		// The low 16 bits pick the cell, so $E01234 and $FF1234 both read workRam[0x1234].
		if(address >= 0xE00000 && address <= 0xFFFFFF) return workRam[address&65535];
		// Nothing else is mapped.
		return 255;
	}

	//-----------------------------------------------------------------------
	public final void write(int address, int data)
	//-----------------------------------------------------------------------
	{
		// Writes outside $E00000-$FFFFFF are dropped, and only the low byte is kept, so reads
		// return 0-255.
		if(address >= 0xE00000 && address <= 0xFFFFFF) workRam[address&65535] = data&255;
	}
}
