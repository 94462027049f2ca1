/*
 * Tests the Z80 core against a flat 64 KiB bus. Each case loads a short program at address 0,
 * resets a new CPU and runs a set number of step() calls. It then checks registers through
 * findRegister, memory through the bus array and port output through the recorded list. The run,
 * af and ticks helpers all rebuild bus and cpu, so later step or execute calls carry on from that
 * program's state, and data must be poked into bus.m after run. Timing is measured through the
 * refresh register. A save-state round trip compares every named register of the CPU and a
 * restored copy after both run the same cycles.
 */
package potato.cpu.z80;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import potato.driver.MachineBus;
import potato.system.SaveStateReader;
import potato.system.SaveStateWriter;

//=========================================================================
public class Z80CpuTest
//=========================================================================
{
	// 64 KiB of RAM; a port read returns the high byte of the port address
	private static final class Bus implements Z80Bus, MachineBus
	{
		/**
		 * Cells hold ints, and write stores the value without masking, so tests compare plain byte
		 * values they placed themselves.
		 */
		final int[] m = new int[0x10000];
		/**
		 * Each port write is kept as port shifted left 8 or'ed with the value, so port 0x0120 with
		 * 0x11 is recorded as 0x012011, as blockInstructions expects.
		 */
		final List<Integer> outs = new ArrayList<Integer>();

		public int read(int address) { return m[address]; }
		public void write(int address, int value) { m[address] = value; }
		/**
		 * Returning the high byte makes block input visible: with B=3 the first INIR read yields
		 * 3, which shows whether the port was read before or after B counted down.
		 */
		public int readPort(int port) { return port >> 8; }
		public void writePort(int port, int value) { outs.add((port << 8) | value); }
	}

	/**
	 * Both fields are replaced by every run call, and reg and the tests read them, so they always
	 * refer to the most recent program.
	 */
	private Bus bus;
	private Z80Cpu cpu;

	// loads code at 0 into a fresh CPU and steps it
	private Z80Cpu run(int steps, int... code)
	{
		bus = new Bus();
		// Memory past the code stays zero, and the PC checks in the tests assume execution starts
		// at address 0 after reset.
		for (int i = 0; i < code.length; i++) bus.m[i] = code[i];
		cpu = new Z80Cpu(bus, bus, false);
		cpu.reset();
		// step runs one instruction per call, so steps counts instructions, not T-states.
		for (int i = 0; i < steps; i++) cpu.step();
		return cpu;
	}

	private int reg(String name) { return cpu.findRegister(name); }

	/**
	 * AF holds A in the high byte and F in the low one, so 0x8094 means A=0x80 and F=0x94.
	 */
	private int af(int steps, int... code) { return run(steps, code).findRegister("AF"); }

	// T-states of the instruction after the setup steps, counted in execute(1) calls until R moves
	private int ticks(int setup, int... code)
	{
		run(setup, code);
		// execute runs a whole instruction even when given 1, so this call runs the instruction
		// under test and leaves its remaining T-states owed. For NOP, three calls then pay back
		// the debt and the fourth fetches the next opcode, which moves R and gives n=4.
		cpu.execute(1);
		int r = reg("R");
		int n = 0;
		// A do-while, so at least one call is counted; the loop stops on the first call that
		// fetches a new opcode.
		do { cpu.execute(1); n++; } while (reg("R") == r);
		return n;
	}

	//-----------------------------------------------------------------------
	@Test
	public void arithmetic8Flags()
	//-----------------------------------------------------------------------
	{
		// F bits follow the Z80 layout S 80, Z 40, bit 5 20, H 10, bit 3 08, P/V 04, N 02, C 01:
		// 0x7F+1 gives 0x80 with S, H and P/V, so F=0x94.
		assertEquals("ADD overflow, half carry", 0x8094, af(2, 0x3E, 0x7F, 0xC6, 0x01));
		// 0xFF plus 0 plus the carry in wraps to 0 with Z, H and C set, so F=0x51.
		assertEquals("ADC carry in", 0x0051, af(3, 0x3E, 0xFF, 0x37, 0xCE, 0x00));
		assertEquals("SUB overflow, borrow", 0x7F3E, af(2, 0x3E, 0x80, 0xD6, 0x01));
		assertEquals("SBC borrow in", 0xFFBB, af(3, 0x3E, 0x00, 0x37, 0xDE, 0x00));
		// CP leaves A at 0x40. 0x40-0x28 sets H and N, and bits 5 and 3 are copied from the
		// operand 0x28 rather than from the result, so F=0x3A.
		assertEquals("CP bits 5,3 from operand", 0x403A, af(2, 0x3E, 0x40, 0xFE, 0x28));
		run(3, 0x06, 0x7F, 0x37, 0x04);
		assertEquals("INC B", 0x80, reg("B"));
		// 0x95 is S, H and P/V from 0x7F+1, plus the carry set just before, which INC keeps.
		assertEquals(0x95, reg("F"));
		run(2, 0x06, 0x80, 0x05);
		assertEquals("DEC B", 0x7F, reg("B"));
		assertEquals(0x3F, reg("F"));
		// 0x15+0x27 gives 0x3C, and DAA corrects it to 0x42. 0x42 has two set bits, so parity is
		// even and F=0x14 (H and P/V).
		assertEquals("DAA after ADD", 0x4214, af(3, 0x3E, 0x15, 0xC6, 0x27, 0x27));
		assertEquals("DAA after SUB", 0x2726, af(3, 0x3E, 0x42, 0xD6, 0x15, 0x27));
		// 0x99+1 is 0x9A, which DAA turns into 0x00 with carry out, so F=0x55 (Z, H, P/V, C).
		assertEquals("DAA carry out", 0x0055, af(3, 0x3E, 0x99, 0xC6, 0x01, 0x27));
		assertEquals("NEG", 0xFFBB, af(2, 0x3E, 0x01, 0xED, 0x44));
	}

	//-----------------------------------------------------------------------
	@Test
	public void rotatesShiftsAndBit()
	//-----------------------------------------------------------------------
	{
		// Both rotate 0x81 to 0x03 with C set. RLCA leaves S, Z and P/V as they were (0xC5 here),
		// while RLC A recomputes them from 0x03, leaving only P/V and C (0x05).
		assertEquals("RLCA keeps S Z P", 0x03C5, af(2, 0x3E, 0x81, 0x07));
		assertEquals("RLC A sets S Z P", 0x0305, af(2, 0x3E, 0x81, 0xCB, 0x07));
		// (HL)=0x34 and A=0x12: RRD gives A=0x14 and (HL)=0x23. The following RLD undoes it, so
		// both values come back.
		run(4, 0x21, 0x00, 0x50, 0x36, 0x34, 0x3E, 0x12, 0xED, 0x67, 0xED, 0x6F);
		assertEquals("RRD", 0x1405, reg("AF"));
		assertEquals(0x23, bus.m[0x5000]);
		cpu.step();
		assertEquals("RLD", 0x12, reg("A"));
		assertEquals(0x34, bus.m[0x5000]);
		run(2, 0x06, 0x81, 0xCB, 0x28);
		assertEquals("SRA", 0xC0, reg("B"));
		// SRA keeps bit 7 and shifts bit 0 out, so 0x81 becomes 0xC0; F 0x85 is S, even parity and
		// carry.
		assertEquals(0x85, reg("F"));
		run(2, 0x0E, 0x80, 0xCB, 0x31);
		// SLL shifts a 1 into bit 0, so 0x80 becomes 0x01 with the old bit 7 in C; 0x01 has odd
		// parity, so F is just C.
		assertEquals("SLL", 0x01, reg("C"));
		assertEquals(0x01, reg("F"));
		run(2, 0x1E, 0x28, 0xCB, 0x43);
		// A clear bit sets both Z and P/V, and bits 5 and 3 come from the tested 0x28, giving
		// 0x7D.
		assertEquals("BIT 0,E zero", 0x7D, reg("F"));
		// BIT n,(HL) takes bits 5,3 from the last address latched, here 0x2801 from LD A,(2800h)
		run(2, 0x21, 0x00, 0x50, 0x3A, 0x00, 0x28, 0xCB, 0x7E);
		// Poked after run because run builds a new bus. At this point the LD A,(2800h) step has
		// already run, so only the BIT step sees this byte.
		bus.m[0x5000] = 0x80;
		cpu.step();
		// 0xB9 is S for the set bit 7, H, and bits 5 and 3 from 0x28, the high byte of the latched
		// 0x2801, plus the carry kept.
		assertEquals("BIT 7,(HL) set", 0xB9, reg("F"));
		// IX=0x3000 and displacement 0xF8 (-8) address 0x2FF8. The high byte 0x2F of that address
		// supplies bits 5 and 3, giving F=0x39.
		run(1, 0xDD, 0x21, 0x00, 0x30, 0xDD, 0xCB, 0xF8, 0x56);
		bus.m[0x2FF8] = 0x04;
		cpu.step();
		assertEquals("BIT 2,(IX-8) bits 5,3 from 2Fh", 0x39, reg("F"));
	}

	//-----------------------------------------------------------------------
	@Test
	public void arithmetic16Flags()
	//-----------------------------------------------------------------------
	{
		// 0x0FFF+1 carries out of bit 11, setting H. ADD HL leaves S, Z and P/V as they were, and
		// the high byte 0x10 has neither bit 5 nor bit 3, so F=0xD4.
		run(3, 0x21, 0xFF, 0x0F, 0x01, 0x01, 0x00, 0x09);
		assertEquals("ADD HL,BC", 0x1000, reg("HL"));
		assertEquals(0xD4, reg("F"));
		// 0x7FFF+0+carry crosses into the sign bit, so HL=0x8000 with S, H and P/V: F=0x94.
		run(4, 0x21, 0xFF, 0x7F, 0x11, 0x00, 0x00, 0x37, 0xED, 0x5A);
		assertEquals("ADC HL,DE overflow", 0x8000, reg("HL"));
		assertEquals(0x94, reg("F"));
		// The carry is cleared first, so 0x8000-1 gives 0x7FFF with overflow. Then the carry is
		// set and SBC HL,HL gives 0-0-1=0xFFFF with S, H, N, C and bits 5 and 3.
		run(4, 0x21, 0x00, 0x80, 0x01, 0x01, 0x00, 0xB7, 0xED, 0x42, 0x37, 0xED, 0x62);
		assertEquals("SBC HL,BC overflow", 0x7FFF, reg("HL"));
		assertEquals(0x3E, reg("F"));
		cpu.step();
		cpu.step();
		assertEquals("SBC HL,HL borrow", 0xFFFF, reg("HL"));
		assertEquals(0xBB, reg("F"));
	}

	//-----------------------------------------------------------------------
	@Test
	public void indexRegisters()
	//-----------------------------------------------------------------------
	{
		// IX=0x4010, so (IX-16) is 0x4000 and holds 0x5A. IY=0x1234 gives A=0x12 through IYH, and
		// then IYL=0x12. RLC rotates 0x5A to 0xB4 in memory and copies it to B, and INC IXH turns
		// 0x4010 into 0x4110.
		run(8, 0xDD, 0x21, 0x10, 0x40, 0xDD, 0x36, 0xF0, 0x5A, 0xDD, 0x46, 0xF0,
			0xFD, 0x21, 0x34, 0x12, 0xFD, 0x7C, 0xFD, 0x6F, 0xDD, 0xCB, 0xF0, 0x00, 0xDD, 0x24);
		assertEquals("LD (IX-16),n", 0xB4, bus.m[0x4000]);
		assertEquals("LD A,IYH", 0x12, reg("A"));
		assertEquals("LD IYL,A", 0x1212, reg("IY"));
		assertEquals("INC IXH", 0x4110, reg("IX"));
		assertEquals("RLC (IX-16),B copies to B", 0xB4, reg("B"));
		run(2, 0x21, 0x00, 0x00, 0xDD, 0x21, 0x05, 0x20, 0xDD, 0x66, 0xFB, 0xDD, 0x04);
		bus.m[0x2000] = 0x77;
		cpu.step();
		// 0x2005-5 is 0x2000. With a memory operand the H in the opcode means the real H, so HL
		// becomes 0x7700 and IX stays 0x2005.
		assertEquals("LD H,(IX-5) loads real H", 0x7700, reg("HL"));
		assertEquals(0x2005, reg("IX"));
		cpu.step();
		// A DD prefix has no effect on an instruction without H, L or (HL), so B simply goes from
		// 0 to 1.
		assertEquals("DD before INC B", 1, reg("B"));
		run(2, 0xDD, 0xFD, 0x21, 0x34, 0x12);
		// With two prefixes in a row only the last counts, so the load goes to IY and IX stays 0.
		assertEquals("last prefix wins", 0x1234, reg("IY"));
		assertEquals(0, reg("IX"));
	}

	//-----------------------------------------------------------------------
	@Test
	public void blockInstructions()
	//-----------------------------------------------------------------------
	{
		// Each step is one LDIR iteration. While BC is not yet 0 the PC stays on the LDIR at 9, so
		// three steps copy three bytes, and only then does PC move to 11.
		run(3, 0x21, 0x00, 0x10, 0x11, 0x00, 0x20, 0x01, 0x03, 0x00, 0xED, 0xB0);
		bus.m[0x1000] = 1; bus.m[0x1001] = 2; bus.m[0x1002] = 8;
		cpu.step();
		assertEquals("LDIR repeats", 9, reg("PC"));
		assertEquals(2, reg("BC"));
		cpu.step();
		cpu.step();
		assertEquals(11, reg("PC"));
		assertEquals(0x1003, reg("HL"));
		assertEquals(0x2003, reg("DE"));
		assertEquals(8, bus.m[0x2002]);
		// P/V is clear because BC reached 0.
		assertEquals("LDIR flags", 0xE1, reg("F"));

		// A=7 matches the second byte, so CPIR stops after two iterations with HL past the match
		// and BC 4-2=2. F 0x47 is Z for the match, P/V because BC is not 0, N, and the kept carry.
		run(3, 0x21, 0x00, 0x10, 0x01, 0x04, 0x00, 0x3E, 0x07, 0xED, 0xB1);
		bus.m[0x1000] = 5; bus.m[0x1001] = 7;
		cpu.step();
		cpu.step();
		assertEquals("CPIR stops on match", 10, reg("PC"));
		assertEquals(0x1002, reg("HL"));
		assertEquals(2, reg("BC"));
		assertEquals(0x47, reg("F"));

		// B=3 and C=0x10. Each read of port BC returns B, so the stored bytes are 3, 2, 1, and BC
		// ends at 0x0010 with Z set (F=0x40).
		run(2, 0x21, 0x00, 0x30, 0x01, 0x10, 0x03, 0xED, 0xB2);
		for (int i = 0; i < 3; i++) cpu.step();
		assertEquals("INIR reads port BC before B counts down", 3, bus.m[0x3000]);
		assertEquals(1, bus.m[0x3002]);
		assertEquals(0x3003, reg("HL"));
		assertEquals(0x0010, reg("BC"));
		assertEquals(0x40, reg("F"));

		// B=2 and C=0x20. The output ports are 0x0120 and then 0x0020, so B is decremented before
		// each write.
		run(2, 0x21, 0x00, 0x31, 0x01, 0x20, 0x02, 0xED, 0xB3);
		bus.m[0x3100] = 0x11; bus.m[0x3101] = 0xFE;
		cpu.step();
		cpu.step();
		assertEquals("OTIR puts B after count down", 0x012011, (int) bus.outs.get(0));
		assertEquals(0x0020FE, (int) bus.outs.get(1));
		assertEquals(0x57, reg("F"));
	}

	//-----------------------------------------------------------------------
	@Test
	public void interruptModesAndNmi()
	//-----------------------------------------------------------------------
	{
		// Interrupt data 0xFF in mode 0 acts as RST 38h. The return address 2 is pushed and its
		// low byte lands at 0xFFFD, and acceptance clears IFF1.
		run(2, 0xFB, 0x00);
		cpu.interrupt(0xFF);
		assertEquals("IM 0 runs RST 38h", 0x38, reg("PC"));
		assertEquals(2, bus.m[0xFFFD]);
		assertEquals(0, reg("IFF1"));
		cpu.interrupt(0xFF);
		assertEquals("dropped while disabled", 0x38, reg("PC"));
		// EI placed at 0x38 plus one more step so EI's one-instruction delay has passed; data 0xCF
		// then goes to 0x08.
		bus.m[0x38] = 0xFB;
		cpu.step();
		cpu.step();
		cpu.interrupt(0xCF);
		assertEquals("IM 0 runs RST 08h", 0x08, reg("PC"));

		// After two steps only IM 1 and EI have run (PC 3), so the interrupt right after EI is
		// refused; it is accepted once the next instruction has run.
		run(2, 0xED, 0x56, 0xFB, 0x00);
		cpu.interrupt(0);
		assertEquals("EI delay", 3, reg("PC"));
		cpu.step();
		cpu.interrupt(0);
		assertEquals("IM 1", 0x38, reg("PC"));
		assertEquals(4, bus.m[0xFFFD]);

		run(5, 0x3E, 0x12, 0xED, 0x47, 0xED, 0x5E, 0xFB, 0xED, 0x57);
		assertEquals("LD A,I P/V from IFF2", 0x1205, reg("AF"));
		bus.m[0x1280] = 0x34; bus.m[0x1281] = 0x56;
		cpu.interrupt(0x80);
		assertEquals("IM 2 vector", 0x5634, reg("PC"));
		assertEquals(0, reg("IFF2"));

		// The NMI clears IFF1 but keeps the old value in IFF2. RETN at 0x66 returns to 2 and
		// copies IFF2 back into IFF1.
		run(2, 0xFB, 0x00);
		bus.m[0x66] = 0xED; bus.m[0x67] = 0x45;
		cpu.triggerNmi();
		assertEquals("NMI", 0x66, reg("PC"));
		assertEquals(0, reg("IFF1"));
		assertEquals(1, reg("IFF2"));
		cpu.step();
		assertEquals("RETN", 2, reg("PC"));
		assertEquals(1, reg("IFF1"));
	}

	//-----------------------------------------------------------------------
	@Test
	public void haltAndRefreshRegister()
	//-----------------------------------------------------------------------
	{
		// R=0xFF after LD R,A, and bit 7 stays set while the low seven bits count fetches: EI and
		// LD A,R bring it to 0x82, IM 1 and HALT to 0x85. The PC stays on the HALT at 9.
		run(6, 0x3E, 0xFF, 0xED, 0x4F, 0xFB, 0xED, 0x5F, 0xED, 0x56, 0x76);
		assertEquals("LD A,R keeps bit 7, P/V from IFF2", 0x8285, reg("AF"));
		assertEquals(9, reg("PC"));
		assertEquals(0x85, reg("R"));
		// HALT repeats 4-T-state fetches without moving PC, so 20 T-states add 5 to R: 0x85
		// becomes 0x8A.
		cpu.execute(20);
		assertEquals("HALT stays", 9, reg("PC"));
		assertEquals(0x8A, reg("R"));
		cpu.interrupt(0);
		assertEquals("interrupt ends HALT", 0x38, reg("PC"));
		// The pushed return address is 10, the byte after the HALT.
		assertEquals(10, bus.m[0xFFFD]);
	}

	//-----------------------------------------------------------------------
	@Test
	public void executeCountsTStates()
	//-----------------------------------------------------------------------
	{
		assertEquals("NOP", 4, ticks(0, 0x00));
		assertEquals("LD BC,nn", 10, ticks(0, 0x01, 0x00, 0x00));
		assertEquals("JR Z taken", 12, ticks(0, 0x28, 0x00));
		assertEquals("JR NZ not taken", 7, ticks(0, 0x20, 0x00));
		assertEquals("DJNZ taken", 13, ticks(0, 0x10, 0x00));
		// The setup sets B to 1, so DJNZ counts to 0 and falls through.
		assertEquals("DJNZ not taken", 8, ticks(1, 0x06, 0x01, 0x10, 0x00));
		assertEquals("DD INC B", 8, ticks(0, 0xDD, 0x04));
		assertEquals("LD (IX+d),n", 19, ticks(0, 0xDD, 0x36, 0x00, 0x00));
		// BC=2 makes the first LDIR iteration repeat (21 T-states); with BC=1 it is the last one
		// (16).
		assertEquals("LDIR repeating", 21, ticks(1, 0x01, 0x02, 0x00, 0xED, 0xB0));
		assertEquals("LDIR last", 16, ticks(1, 0x01, 0x01, 0x00, 0xED, 0xB0));
		assertEquals("undefined ED", 8, ticks(0, 0xED, 0x00));
		// an execute runs whole instructions and the next call pays back the overshoot
		run(0, 0x01, 0x00, 0x00);
		cpu.execute(5);
		assertEquals(3, reg("PC"));
		cpu.execute(5);
		assertEquals(3, reg("PC"));
		cpu.execute(1);
		assertEquals(4, reg("PC"));
	}

	private static final String[] NAMES = { "PC", "SP", "AF", "BC", "DE", "HL", "IX", "IY", "AF'", "BC'", "DE'",
		"HL'", "A", "F", "B", "C", "D", "E", "H", "L", "I", "R", "IM", "IFF1", "IFF2" };

	// saves the CPU, loads the state into a fresh one, runs both alike and compares every register
	private Z80Cpu roundTrip(boolean irq, int cycles) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SaveStateWriter w = new SaveStateWriter("z80", "z80", 0, null, out);
		cpu.writeState(w);
		w.close();
		// The copy shares the same bus, so memory is not part of the saved state and both CPUs
		// push onto one stack.
		Z80Cpu copy = new Z80Cpu(bus, bus, false);
		copy.readState(new SaveStateReader(new ByteArrayInputStream(out.toByteArray())));
		// cpu runs first and copy second, so on the shared bus the copy's writes are the ones
		// left.
		for (Z80Cpu z : new Z80Cpu[] { cpu, copy })
		{
			if (irq) z.interrupt(0xFF);
			z.execute(cycles);
		}
		for (String n : NAMES) assertEquals(n, cpu.findRegister(n), copy.findRegister(n));
		return copy;
	}

	//-----------------------------------------------------------------------
	@Test
	public void saveStateRoundTrip() throws Exception
	//-----------------------------------------------------------------------
	{
		// Eleven steps stop just before the EI at 28. The alternate AF holds A=0x9A with the reset
		// F of 0xFF, and BC is loaded after EXX.
		run(11, 0x31, 0x00, 0x80, 0xDD, 0x21, 0x34, 0x12, 0xFD, 0x21, 0x78, 0x56, 0x3E, 0x9A,
			0xED, 0x47, 0xED, 0x5E, 0x08, 0xD9, 0x01, 0x11, 0x11, 0x11, 0x22, 0x22, 0x21, 0x33, 0x33, 0xFB, 0x76);
		// Runs EI (4 T-states) with 3 owed, leaving PC at the HALT at 29.
		cpu.execute(1);
		// EI was 3 T-states over: the copy must skip the interrupt and run nothing in 3 T-states
		Z80Cpu copy = roundTrip(true, 3);
		assertEquals(0x1234, copy.findRegister("IX"));
		assertEquals(0x9AFF, copy.findRegister("AF'"));
		assertEquals(0x1111, copy.findRegister("BC"));
		assertEquals(0x9A, copy.findRegister("I"));
		assertEquals(2, copy.findRegister("IM"));
		assertEquals(29, copy.findRegister("PC"));
		// Runs the HALT with EI's delay over. The interrupt is then taken and pushes 30 at SP
		// 0x8000-2.
		cpu.execute(1);
		// the copy runs last on the shared bus, so the return address left is its own
		roundTrip(true, 4);
		assertEquals("HALT kept", 30, bus.m[0x7FFE]);
		assertEquals(-1, copy.findRegister("Q"));
	}
}
