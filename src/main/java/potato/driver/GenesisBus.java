/*
 * Maps a Z80's 64K address space onto RAM, the FM and PSG sound chips, the video chip and a banked
 * window into the host machine's memory. Reads and writes first cut the address to 16 bits and
 * then pick a device by range. The window at $8000-$FFFF adds latchValue to the access, and
 * latchValue is built from nine one-bit writes to $6000-$60FF. Only the shift register and the
 * latch go into saved state; the RAM array comes from the caller.
 */
package potato.driver;

import java.io.IOException;

import potato.cpu.z80.Z80Bus;
import potato.gpu.VideoChip;
import potato.soundchip.Sn76489;
import potato.soundchip.Ym2612;
import potato.system.SaveStateReader;
import potato.system.SaveStateWriter;
import potato.system.StateSerializable;

//=========================================================================
final class GenesisBus implements MachineBus, Z80Bus, StateSerializable
//=========================================================================
{
	PotatoGEN machine;
	int[] ram;
	Ym2612 ym2612;
	VideoChip vdp;
	Sn76489 sn76489;


	/**
	 * Count of bits shifted in so far, from 0 to 8; it wraps to 0 when the ninth bit lands.
	 */
	private int shiftCount = 0;
	/**
	 * One bit per write; entry i becomes bit 15+i of latchValue.
	 */
	private int[] shiftBuffer = new int[9];
	/**
	 * Base address added to the low 15 bits of each $8000-$FFFF access. Only bits 15 to 23 can be
	 * set, so the window moves in 32K steps.
	 */
	private int latchValue;

	//-----------------------------------------------------------------------
	public final void writeState(SaveStateWriter stream) throws IOException
	//-----------------------------------------------------------------------
	{
		// The field order here must match readState exactly.
		stream.writeInt(shiftCount);
		stream.writeIntArray(shiftBuffer);
		stream.writeInt(latchValue);
	}

	//-----------------------------------------------------------------------
	public final void readState(SaveStateReader stream) throws IOException
	//-----------------------------------------------------------------------
	{
		shiftCount = stream.readInt();
		stream.fillIntArray(shiftBuffer);
		latchValue = stream.readInt();
	}

	//-----------------------------------------------------------------------
	public GenesisBus(PotatoGEN host, int[] ram)
	//-----------------------------------------------------------------------
	{
		// Chip references are copied once, so the host's chips must exist before this runs, and
		// chips the host replaces later are not seen.
		machine = host;
		this.ram = ram;
		this.ym2612 = host.ym2612;
		this.sn76489 = host.sn76489;
		this.vdp = host.gpu;
	}

	//-----------------------------------------------------------------------
	public final int read(int address)
	//-----------------------------------------------------------------------
	{
		// ram
		if((address&=65535)<16384) return ram[address&8191];
		// ym2612 ports
		if(address < 24576) return ym2612.read(address&3);
		// $6000-$7eff reads return 255
		if(address < 32512) return 255;
		// VDP ports
		if(address < 32768) return vdp.read(address&31);
		// banked 68k address space
		return machine.read(latchValue+(address&32767));
	}

	//-----------------------------------------------------------------------
	public final void write(int address, int data)
	//-----------------------------------------------------------------------
	{
		// ram
		if((address&=65535)<16384) ram[address&8191] = data&255;
		// ym2612 address/data ports
		else if(address < 24576) ym2612.write(address&3,data);
		// $6000 is actually a shift register for 68k memory access
		else if(address < 24832)
		{
			// Only bit 0 of the data counts. Example: nine writes of 1,0,0,0,0,0,0,0,1 set bits 15
			// and 23, giving latchValue 0x808000.
			shiftBuffer[shiftCount++] = data&1;
			shiftCount %= 9;
			if(shiftCount==0)
			{
				// The latch changes only after a full group of nine; a partial sequence leaves the
				// old window in place.
				latchValue = 0;
				for( int i=8; i>=0; i-- )
				{
					if( shiftBuffer[i]!=0 ) latchValue |= (1<<(15+i));
				}
			}
		}
		// $6100-$6fff psg
		else if(address < 28672) sn76489.write(data);
		// writes to $7000-$7fff could be vdp or psg
		else if(address < 32768)
		{
			//vdp
			if((address&31)<16) vdp.write(address&31,data);
			//psg
			else sn76489.write( data );
		}
		// banked 68k address space
		else if(address >= 32768) machine.write(latchValue+(address&32767),data);
	}

	//-----------------------------------------------------------------------
	public final void writePort(int port, int value)
	//-----------------------------------------------------------------------
	{
	}

	//-----------------------------------------------------------------------
	public final int readPort(int port)
	//-----------------------------------------------------------------------
	{
		// Port I/O is not wired on this bus: reads give 255 and writes are dropped.
		return 255;
	}
}
