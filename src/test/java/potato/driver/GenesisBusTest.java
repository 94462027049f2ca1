/*
 * Tests GenesisBus address decoding against a PotatoGEN: 8 KiB of RAM seen through larger
 * addresses, YM2612 port pairs, a bank register at $6000 that maps a 32 KiB window at $8000, the
 * VDP and PSG at $7Fxx, and the bank kept through a save state. Each test builds on the fresh gen
 * and bus fields.
 */
package potato.driver;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import potato.system.SaveStateReader;
import potato.system.SaveStateWriter;

//=========================================================================
public class GenesisBusTest
//=========================================================================
{
	PotatoGEN gen = new PotatoGEN();
	GenesisBus bus = new GenesisBus(gen, new int[8192]);

	// Nine writes to $6000, bit 15 of the bank first.
	void bank(GenesisBus b, int bank)
	{
		// Each write passes bank>>i, whose low bit is bank bit i, from bit 15 up to 23: 0xE18000
		// sends 1,1,0,0,0,0,1,1,1.
		for( int i=15; i<24; i++ ) b.write(0x6000, bank>>i);
	}

	//-----------------------------------------------------------------------
	@Test public final void ramAndYm2612()
	//-----------------------------------------------------------------------
	{
		// With 8 KiB of RAM, 0x3345, 0x1345 and 0x11345 all land on offset 0x1345, and only the
		// low byte 0xAB of 0x1AB is kept.
		bus.write(0x3345, 0x1AB);
		assertEquals(0xAB, bus.read(0x1345));
		assertEquals(0xAB, bus.read(0x11345));
		// part 2: address at port 2, data at port 3
		bus.write(0x4002, 0x30);
		// 0x5FFF acts as data port 3, so register 0x30 of part 2 (index 1) gets 0x71 and part 1 is
		// untouched.
		bus.write(0x5FFF, 0x71);
		assertEquals(0x71, gen.ym2612.registers[1][0x30]);
		assertEquals(0, gen.ym2612.registers[0][0x30]);
		assertEquals(0, bus.read(0x4000));
	}

	//-----------------------------------------------------------------------
	@Test public final void bankedWorkRam()
	//-----------------------------------------------------------------------
	{
		// bits 23-15 = 111000011: reversed they would give $C38000, unmapped
		bank(bus, 0xE18000);
		bus.write(0x8001, 0x12);
		assertEquals(0x12, gen.workRam[0x8001]);
		assertEquals(0x12, gen.read(0xFF8001));
		gen.workRam[0xFFFF] = 0x34;
		assertEquals(0x34, bus.read(0xFFFF));
		// bank 0 is not work RAM
		bank(bus, 0);
		bus.write(0x8001, 0x56);
		// In bank 0 the window reads 0xFF and the write does not reach work RAM, which keeps 0x12.
		assertEquals(0xFF, bus.read(0x8001));
		assertEquals(0x12, gen.workRam[0x8001]);
	}

	//-----------------------------------------------------------------------
	@Test public final void vdpAndPsgUpTo7FFF()
	//-----------------------------------------------------------------------
	{
		// 0x8F is 0x80 or'ed with register number 15, and the next byte 0x02 is its value.
		bus.write(0x7F04, 0x8F);
		bus.write(0x7F05, 0x02);
		assertEquals(2, gen.gpu.registers[15]);
		// VRAM write command for $9234 (words $5234, $0002), two bytes, then read back
		for( int b : new int[]{0x52, 0x34, 0x00, 0x02} ) bus.write(0x7F06, b);
		bus.write(0x7F00, 0xAA);
		bus.write(0x7F00, 0xBB);
		for( int b : new int[]{0x52, 0x34, 0x00, 0x02} ) bus.write(0x7F06, b);
		// The same command is sent again, so the two reads return the bytes written.
		assertEquals(0xAA, bus.read(0x7F00));
		assertEquals(0xBB, bus.read(0x7F00));
		// PSG: volume latch of channel 1, then a tone of channel 2
		bus.write(0x7F11, 0xBA);
		assertEquals(10, gen.sn76489.volume[1]);
		// 0xC5 latches channel 2's low tone nibble 5, and 0x3F supplies the upper six bits:
		// 0x3F<<4|5 = 0x3F5.
		bus.write(0x7FF1, 0xC5);
		bus.write(0x7FF1, 0x3F);
		assertEquals(0x3F5, gen.sn76489.tone[2]);
	}

	//-----------------------------------------------------------------------
	@Test public final void bankSurvivesSaveState() throws Exception
	//-----------------------------------------------------------------------
	{
		bank(bus, 0xFF8000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SaveStateWriter w = new SaveStateWriter("gen", null, 0, null, out);
		w.writeItem(bus);
		w.close();
		// Built over the same gen, so reading 0xFFFF through the copy reaches the byte just set
		// only if the bank came back from the state.
		GenesisBus copy = new GenesisBus(gen, new int[8192]);
		copy.readState(new SaveStateReader(new ByteArrayInputStream(out.toByteArray())));
		gen.workRam[0xFFFF] = 0x9C;
		assertEquals(0x9C, copy.read(0xFFFF));
	}
}
