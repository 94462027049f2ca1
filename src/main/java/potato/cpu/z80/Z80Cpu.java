/*
 * Emulates a Z80 processor one instruction at a time. execute fetches an opcode, hands it to exec,
 * and subtracts the T-states exec returns from a budget. exec passes prefixed opcodes on to
 * execCB, execED or indexed; indexed sends them to execXY and execXYCB. Memory goes through mem
 * and I/O ports through io. interrupt and triggerNmi run between instructions and charge their
 * cost to balance directly, so an overshoot or interrupt cost is taken off the next execute call.
 * writeState and readState move every register, flag, mode and balance as one fixed sequence.
 */
package potato.cpu.z80;

import java.io.IOException;

import potato.cpu.Cpu;
import potato.driver.MachineBus;
import potato.system.SaveStateReader;
import potato.system.SaveStateWriter;
import potato.system.StateSerializable;

//=========================================================================
public final class Z80Cpu implements Cpu, StateSerializable
//=========================================================================
{
	// Flag bits of F
	private static final int	CF		= 0x01;
	private static final int	NF		= 0x02;
	private static final int	PF		= 0x04;
	private static final int	XF		= 0x08;
	private static final int	HF		= 0x10;
	private static final int	YF		= 0x20;
	private static final int	ZF		= 0x40;
	private static final int	SF		= 0x80;

	// S, Z, 5 and 3 of each byte, and the same with the parity bit
	private static final int[]	SZ		= new int[256];
	/**
	 * SZP adds PF when the byte has an even count of set bits, so 0x03 (two bits) gets PF and 0x01
	 * does not.
	 */
	private static final int[]	SZP		= new int[256];

	static
	{
		for (int v = 0; v < 256; v++)
		{
			// For 0x00 this gives ZF alone (0x40). For 0xA8 it gives 0xA8, because the bits of SF,
			// YF and XF sit where the byte's own bits 7, 5 and 3 are.
			SZ[v] = (v & (SF | YF | XF)) | (v == 0 ? ZF : 0);
			SZP[v] = SZ[v] | ((Integer.bitCount(v) & 1) == 0 ? PF : 0);
		}
	}

	/**
	 * Every opcode, operand and data access goes through this bus; rd masks each read to a byte.
	 */
	private final MachineBus	mem;
	/**
	 * Only IN and OUT instructions reach this bus, with a 16-bit port address.
	 */
	private final Z80Bus		io;

	/**
	 * Each 8-bit register holds a value from 0 to 255. 16-bit pairs are built from them on demand
	 * as (high << 8) | low.
	 */
	private int					a, f, b, c, d, e, h, l;
	/**
	 * Shadow pairs are kept packed as 16-bit values and are only swapped in by EX AF,AF' (0x08)
	 * and exx.
	 */
	private int					af2, bc2, de2, hl2;
	private int					ix, iy, sp, pc;
	/**
	 * Gives the high byte of the vector table address in interrupt mode 2.
	 */
	private int					i;
	// R: the low 7 bits count M1 fetches, bit 7 is kept apart
	private int					r;
	/**
	 * Holds 0 or 0x80. r itself grows without bound and only its low 7 bits are ever read, so
	 * increments never disturb bit 7.
	 */
	private int					r7;
	// hidden MEMPTR register, seen in bits 3 and 5 after BIT n,(HL)
	private int					wz;
	/**
	 * Takes 0, 1 or 2 and picks the branch interrupt uses.
	 */
	private int					im;
	private boolean				iff1, iff2;
	/**
	 * While true, pc points at the HALT opcode itself; leaveHalt steps past it.
	 */
	private boolean				halted;
	// set by EI so no interrupt is taken before the next instruction
	private boolean				eiDelay;
	// T-states still owed to execute, negative after an overshoot
	private int					balance;
	// IX or IY while a DD or FD instruction runs
	private int					xy;

	//-----------------------------------------------------------------------
	public Z80Cpu(MachineBus memory, Z80Bus io, boolean flag)
	//-----------------------------------------------------------------------
	{
		// flag is accepted for the drivers and does nothing
		this.mem = memory;
		// reset runs from the constructor. It leaves B to L, IX, IY and the shadow pairs alone, so
		// they start at zero only because Java zeroes new fields, and a later reset keeps their
		// values.
		this.io = io;
		reset();
	}

	//-----------------------------------------------------------------------
	public final void reset()
	//-----------------------------------------------------------------------
	{
		// pc 0, sp 0xFFFF and AF 0xFFFF are the start values. Interrupts are off and the mode is
		// 0, so no maskable interrupt is taken until EI runs.
		pc = 0;
		sp = 0xFFFF;
		a = 0xFF;
		f = 0xFF;
		i = 0;
		r = 0;
		r7 = 0;
		wz = 0;
		im = 0;
		iff1 = false;
		iff2 = false;
		halted = false;
		eiDelay = false;
		// Clearing balance drops any overshoot owed from before the reset.
		balance = 0;
	}

	//-----------------------------------------------------------------------
	public final void execute(int cycles)
	//-----------------------------------------------------------------------
	{
		// The budget includes any overshoot left from the last call. Example: balance -3 and
		// cycles 100 give 97. The last instruction may go past zero, say left 2 and a 4 T-state
		// opcode, which leaves -2 for the next call.
		int left = balance + cycles;
		while (left > 0)
		{
			// Rounds up to whole 4 T-state fetches and stops the call. Example: left 10 gives n =
			// 3, R grows by 3, left becomes -2 and is kept as balance.
			if (halted)
			{
				// a halted CPU only repeats 4 T-state fetches that advance R
				int n = (left + 3) >> 2;
				r += n;
				left -= n << 2;
				break;
			}
			// eiDelay only lasts until the next instruction starts. An EI that ends a call keeps
			// blocking interrupt until the following call runs one more instruction.
			eiDelay = false;
			// One R step per opcode fetch; the CB, ED, DD and FD paths add their own.
			r++;
			int op = mem.read(pc) & 0xFF;
			pc = (pc + 1) & 0xFFFF;
			// exec returns the T-states of the whole instruction, prefixes and operands included.
			left -= exec(op);
		}
		balance = left;
	}

	//-----------------------------------------------------------------------
	public final void step()
	//-----------------------------------------------------------------------
	{
		// R advances even while halted, but pc stays on the HALT byte. The T-states exec returns
		// are thrown away, and balance is never touched here.
		r++;
		if (halted) return;
		eiDelay = false;
		exec(imm8());
	}

	//-----------------------------------------------------------------------
	public final void interrupt(int data)
	//-----------------------------------------------------------------------
	{
		// A refused request is dropped; nothing records it for later.
		if (!iff1 || eiDelay) return;
		// Moves pc past a HALT first, so the address pushed below is the instruction after it.
		leaveHalt();
		iff1 = false;
		iff2 = false;
		r++;
		data &= 0xFF;
		// Example: data 0xFF runs RST 38h through exec, costing 11 + 2 = 13 T-states.
		if (im == 0)
		{
			// the byte on the bus runs as an instruction, 2 T-states longer
			balance -= 2 + exec(data);
		}
		else if (im == 1)
		{
			// Mode 1 ignores data and always calls 0x0038, costing 13 T-states.
			balance -= rst(0x38) + 2;
		}
		else
		{
			// Mode 2 reads the target little-endian from the table at (I << 8) | data. Example: I
			// = 0x80 and data = 0x10 read 0x8010 and 0x8011. Masking data to 8 bits keeps the
			// table address inside 16 bits.
			push(pc);
			pc = rd16((i << 8) | data);
			wz = pc;
			balance -= 19;
		}
	}

	//-----------------------------------------------------------------------
	public final void setIrqLine(int index)
	//-----------------------------------------------------------------------
	{
		// The index is used unchanged as the data byte, so its meaning depends on the interrupt
		// mode.
		interrupt(index);
	}

	//-----------------------------------------------------------------------
	public final void triggerNmi()
	//-----------------------------------------------------------------------
	{
		// An NMI ignores iff1 and eiDelay. iff2 keeps the old iff1, so RETN (iff1 = iff2) can
		// bring back the earlier enable state.
		leaveHalt();
		iff2 = iff1;
		iff1 = false;
		r++;
		balance -= rst(0x66);
	}

	//-----------------------------------------------------------------------
	private void leaveHalt()
	//-----------------------------------------------------------------------
	{
		if (halted)
		{
			halted = false;
			// HALT left pc on its own opcode, so one step puts it on the next instruction.
			pc = (pc + 1) & 0xFFFF;
		}
	}

	//-----------------------------------------------------------------------
	public final int findRegister(String nm)
	//-----------------------------------------------------------------------
	{
		// A null name is treated as an empty string, which matches no case and returns -1, as any
		// unknown name does.
		switch (nm == null ? "" : nm)
		{
		case "PC": return pc;
		case "SP": return sp;
		case "AF": return (a << 8) | f;
		case "BC": return (b << 8) | c;
		case "DE": return (d << 8) | e;
		case "HL": return (h << 8) | l;
		case "IX": return ix;
		case "IY": return iy;
		case "AF'": return af2;
		case "BC'": return bc2;
		case "DE'": return de2;
		case "HL'": return hl2;
		case "A": return a;
		case "F": return f;
		case "B": return b;
		case "C": return c;
		case "D": return d;
		case "E": return e;
		case "H": return h;
		case "L": return l;
		case "I": return i;
		case "R": return (r & 0x7F) | r7;
		case "IM": return im;
		case "IFF1": return iff1 ? 1 : 0;
		case "IFF2": return iff2 ? 1 : 0;
		default: return -1;
		}
	}

	//-----------------------------------------------------------------------
	public final void writeState(final SaveStateWriter stream) throws IOException
	//-----------------------------------------------------------------------
	{
		// The 19 ints are stored in this order, with R saved as its combined value. readState
		// indexes the array by these positions, so the two must change together.
		stream.writeIntArray(new int[] { a, f, b, c, d, e, h, l, af2, bc2, de2, hl2,
			ix, iy, sp, pc, i, (r & 0x7F) | r7, wz });
		stream.writeBoolean(iff1);
		stream.writeBoolean(iff2);
		stream.writeInt(im);
		stream.writeBoolean(halted);
		stream.writeBoolean(eiDelay);
		stream.writeInt(balance);
	}

	//-----------------------------------------------------------------------
	public final void readState(final SaveStateReader stream) throws IOException
	//-----------------------------------------------------------------------
	{
		// Reads in exactly the order writeState wrote: array, iff1, iff2, im, halted, eiDelay,
		// balance.
		final int[] s = stream.readIntArray();
		a = s[0]; f = s[1]; b = s[2]; c = s[3]; d = s[4]; e = s[5]; h = s[6]; l = s[7];
		af2 = s[8]; bc2 = s[9]; de2 = s[10]; hl2 = s[11];
		ix = s[12]; iy = s[13]; sp = s[14]; pc = s[15]; i = s[16];
		// r takes the whole saved byte; only its low 7 bits are read, and bit 7 is split off into
		// r7.
		r = s[17]; r7 = s[17] & 0x80;
		wz = s[18];
		iff1 = stream.readBoolean();
		iff2 = stream.readBoolean();
		im = stream.readInt();
		halted = stream.readBoolean();
		eiDelay = stream.readBoolean();
		balance = stream.readInt();
	}

	// Memory and stack
	private int rd(int addr) { return mem.read(addr) & 0xFF; }
	private void wr(int addr, int v) { mem.write(addr, v); }
	/**
	 * Little-endian with the address wrapping, so rd16(0xFFFF) reads 0xFFFF and then 0x0000.
	 */
	private int rd16(int addr) { return rd(addr) | (rd((addr + 1) & 0xFFFF) << 8); }
	/**
	 * The high byte is v >> 8, so callers pass values from 0 to 0xFFFF.
	 */
	private void wr16(int addr, int v) { wr(addr, v & 0xFF); wr((addr + 1) & 0xFFFF, v >> 8); }

	//-----------------------------------------------------------------------
	private int imm8()
	//-----------------------------------------------------------------------
	{
		int v = mem.read(pc) & 0xFF;
		pc = (pc + 1) & 0xFFFF;
		return v;
	}

	//-----------------------------------------------------------------------
	private int imm16()
	//-----------------------------------------------------------------------
	{
		// Low byte first, as the Z80 stores 16-bit operands, and pc steps past both bytes with
		// wrap.
		int v = rd(pc) | (rd((pc + 1) & 0xFFFF) << 8);
		pc = (pc + 2) & 0xFFFF;
		return v;
	}

	//-----------------------------------------------------------------------
	private void push(int v)
	//-----------------------------------------------------------------------
	{
		// The high byte goes at sp - 1 and the low byte at sp - 2, so pop's little-endian rd16
		// reads the value back. Example: sp 0x0000 and push 0x1234 store 0x12 at 0xFFFF and 0x34
		// at 0xFFFE, leaving sp at 0xFFFE.
		sp = (sp - 1) & 0xFFFF;
		wr(sp, v >> 8);
		sp = (sp - 1) & 0xFFFF;
		wr(sp, v & 0xFF);
	}

	//-----------------------------------------------------------------------
	private int pop()
	//-----------------------------------------------------------------------
	{
		int v = rd16(sp);
		sp = (sp + 2) & 0xFFFF;
		return v;
	}

	private int hl() { return (h << 8) | l; }
	/**
	 * v must be 0 to 0xFFFF, or h goes above 255.
	 */
	private void setHL(int v) { h = v >> 8; l = v & 0xFF; }

	// Jumps, calls and returns; each returns its T-states
	//-----------------------------------------------------------------------
	private void jr()
	//-----------------------------------------------------------------------
	{
		// The displacement is signed and counts from the byte after it. Example: the opcode at
		// 0x0FFF and 0xFE at 0x1000 give 0x1000 + 1 - 2 = 0x0FFF, a jump to itself.
		int dd = (byte) mem.read(pc);
		pc = (pc + 1 + dd) & 0xFFFF;
		wz = pc;
	}

	//-----------------------------------------------------------------------
	private int jrIf(boolean cond)
	//-----------------------------------------------------------------------
	{
		if (cond) { jr(); return 12; }
		// A jump not taken still skips the displacement byte.
		pc = (pc + 1) & 0xFFFF;
		return 7;
	}

	//-----------------------------------------------------------------------
	private int jpIf(boolean cond)
	//-----------------------------------------------------------------------
	{
		// The operand is always read and stored in wz, taken or not, and both ways cost 10.
		wz = imm16();
		if (cond) pc = wz;
		return 10;
	}

	//-----------------------------------------------------------------------
	private int callIf(boolean cond)
	//-----------------------------------------------------------------------
	{
		// Not taken costs 10 and only skips the operand. Taken pushes the address after the
		// operand and costs 17.
		wz = imm16();
		if (!cond) return 10;
		push(pc);
		pc = wz;
		return 17;
	}

	//-----------------------------------------------------------------------
	private int retIf(boolean cond)
	//-----------------------------------------------------------------------
	{
		// Not taken costs 5 and taken costs 11, the same as the table of plain RET (10) plus the
		// condition test.
		if (!cond) return 5;
		pc = pop();
		wz = pc;
		return 11;
	}

	//-----------------------------------------------------------------------
	private int rst(int addr)
	//-----------------------------------------------------------------------
	{
		// The pushed pc already points past the RST opcode, or is the interrupted address when
		// called from interrupt or triggerNmi.
		push(pc);
		pc = addr;
		wz = addr;
		return 11;
	}

	// 8-bit arithmetic and logic
	//-----------------------------------------------------------------------
	private void add8(int v)
	//-----------------------------------------------------------------------
	{
		int res = a + v;
		// CF comes from bit 8 and HF from the carry into bit 4, found as (a ^ v ^ res). Overflow
		// is same-signed operands giving a result of the other sign, moved from bit 7 to PF by >>
		// 5. Example: 0x7F + 0x01 gives 0x80 with f = SF | HF | PF = 0x94.
		f = SZ[res & 0xFF] | ((res >> 8) & CF) | ((a ^ v ^ res) & HF) | (((a ^ ~v) & (a ^ res) & 0x80) >> 5);
		a = res & 0xFF;
	}

	//-----------------------------------------------------------------------
	private void adc8(int v)
	//-----------------------------------------------------------------------
	{
		// With the carry in, res can reach 0x1FF; bit 8 is still the new carry.
		int res = a + v + (f & CF);
		f = SZ[res & 0xFF] | ((res >> 8) & CF) | ((a ^ v ^ res) & HF) | (((a ^ ~v) & (a ^ res) & 0x80) >> 5);
		a = res & 0xFF;
	}

	//-----------------------------------------------------------------------
	private void sub8(int v)
	//-----------------------------------------------------------------------
	{
		// A borrow makes res negative, so res >> 8 is -1 and its bit 0 sets CF. Example: 0x00 -
		// 0x01 gives 0xFF with CF. Overflow here is operands of different sign with the result's
		// sign unlike a.
		int res = a - v;
		f = SZ[res & 0xFF] | NF | ((res >> 8) & CF) | ((a ^ v ^ res) & HF) | (((a ^ v) & (a ^ res) & 0x80) >> 5);
		a = res & 0xFF;
	}

	//-----------------------------------------------------------------------
	private void sbc8(int v)
	//-----------------------------------------------------------------------
	{
		int res = a - v - (f & CF);
		f = SZ[res & 0xFF] | NF | ((res >> 8) & CF) | ((a ^ v ^ res) & HF) | (((a ^ v) & (a ^ res) & 0x80) >> 5);
		a = res & 0xFF;
	}

	/**
	 * All three rebuild f, so CF and NF end up clear; only AND sets HF.
	 */
	private void and8(int v) { a &= v; f = SZP[a] | HF; }
	private void xor8(int v) { a ^= v; f = SZP[a]; }
	private void or8(int v) { a |= v; f = SZP[a]; }

	//-----------------------------------------------------------------------
	private void cp8(int v)
	//-----------------------------------------------------------------------
	{
		// like SUB without storing, bits 5 and 3 come from the operand
		int res = a - v;
		f = (SZ[res & 0xFF] & (SF | ZF)) | (v & (YF | XF)) | NF | ((res >> 8) & CF) | ((a ^ v ^ res) & HF)
			| (((a ^ v) & (a ^ res) & 0x80) >> 5);
	}

	//-----------------------------------------------------------------------
	private void alu(int op, int v)
	//-----------------------------------------------------------------------
	{
		// op is bits 5 to 3 of the ALU opcode, in the order ADD, ADC, SUB, SBC, AND, XOR, OR, CP.
		// execXY uses it for the 0x80 to 0xBF block.
		switch (op)
		{
		case 0: add8(v); break;
		case 1: adc8(v); break;
		case 2: sub8(v); break;
		case 3: sbc8(v); break;
		case 4: and8(v); break;
		case 5: xor8(v); break;
		case 6: or8(v); break;
		default: cp8(v); break;
		}
	}

	//-----------------------------------------------------------------------
	private int inc8(int v)
	//-----------------------------------------------------------------------
	{
		// CF is kept. PF marks the only signed overflow, 0x7F to 0x80. HF marks a low nibble
		// wrapping to 0, as in 0x0F to 0x10.
		int res = (v + 1) & 0xFF;
		f = (f & CF) | SZ[res] | (res == 0x80 ? PF : 0) | ((res & 0x0F) == 0 ? HF : 0);
		return res;
	}

	//-----------------------------------------------------------------------
	private int dec8(int v)
	//-----------------------------------------------------------------------
	{
		int res = (v - 1) & 0xFF;
		// Tests the value before decrementing: 0x80 is the only overflow, and a low nibble of 0
		// means a borrow. Example: 0x10 gives 0x0F with HF.
		f = (f & CF) | NF | SZ[res] | (v == 0x80 ? PF : 0) | ((v & 0x0F) == 0 ? HF : 0);
		return res;
	}

	//-----------------------------------------------------------------------
	private void daa()
	//-----------------------------------------------------------------------
	{
		int lo = a & 0x0F;
		// Adds or subtracts 0x06 for the low digit and 0x60 for the high one. Example: 0x15 + 0x27
		// leaves 0x3C; its low nibble C is above 9, so 0x06 is added to give 0x42 and HF is set.
		int diff = ((f & HF) != 0 || lo > 9) ? 0x06 : 0;
		int cy = f & CF;
		if (cy != 0 || a > 0x99)
		{
			// The high correction always forces CF on, even when the carry was clear before.
			diff |= 0x60;
			cy = CF;
		}
		int res;
		int hf;
		if ((f & NF) != 0)
		{
			res = (a - diff) & 0xFF;
			// After a subtraction, HF stays only if it was already set and the low nibble is below
			// 6.
			hf = ((f & HF) != 0 && lo < 6) ? HF : 0;
		}
		else
		{
			res = (a + diff) & 0xFF;
			hf = lo > 9 ? HF : 0;
		}
		// NF is carried through so a later DAA still knows the last operation was a subtraction.
		f = SZP[res] | cy | hf | (f & NF);
		a = res;
	}

	// 16-bit arithmetic
	//-----------------------------------------------------------------------
	private int add16(int x, int y)
	//-----------------------------------------------------------------------
	{
		int res = x + y;
		// wz becomes the first operand plus 1. S, Z and P are kept. CF comes from bit 16, HF from
		// the carry into bit 12, and bits 5 and 3 from the result's high byte.
		wz = (x + 1) & 0xFFFF;
		f = (f & (SF | ZF | PF)) | ((res >> 16) & CF) | (((x ^ y ^ res) >> 8) & HF) | ((res >> 8) & (YF | XF));
		return res & 0xFFFF;
	}

	//-----------------------------------------------------------------------
	private int adc16(int x, int y)
	//-----------------------------------------------------------------------
	{
		int res = x + y + (f & CF);
		wz = (x + 1) & 0xFFFF;
		// Unlike add16, S, Z and overflow come from the full 16-bit result; overflow moves from
		// bit 15 to PF by >> 13.
		f = ((res >> 8) & (SF | YF | XF)) | ((res & 0xFFFF) == 0 ? ZF : 0) | (((x ^ y ^ res) >> 8) & HF)
			| (((x ^ ~y) & (x ^ res) & 0x8000) >> 13) | ((res >> 16) & CF);
		return res & 0xFFFF;
	}

	//-----------------------------------------------------------------------
	private int sbc16(int x, int y)
	//-----------------------------------------------------------------------
	{
		// A borrow makes res negative, so (res >> 16) & CF gives 1.
		int res = x - y - (f & CF);
		wz = (x + 1) & 0xFFFF;
		f = ((res >> 8) & (SF | YF | XF)) | ((res & 0xFFFF) == 0 ? ZF : 0) | (((x ^ y ^ res) >> 8) & HF)
			| (((x ^ y) & (x ^ res) & 0x8000) >> 13) | NF | ((res >> 16) & CF);
		return res & 0xFFFF;
	}

	// Register access by the 3-bit field of the opcode; 6 is (HL)
	//-----------------------------------------------------------------------
	private int getReg(int n)
	//-----------------------------------------------------------------------
	{
		// n is from 0 to 7. Field 6 reads memory at HL, and only 7 reaches the default.
		switch (n)
		{
		case 0: return b;
		case 1: return c;
		case 2: return d;
		case 3: return e;
		case 4: return h;
		case 5: return l;
		case 6: return rd(hl());
		default: return a;
		}
	}

	//-----------------------------------------------------------------------
	private void setReg(int n, int v)
	//-----------------------------------------------------------------------
	{
		switch (n)
		{
		case 0: b = v; break;
		case 1: c = v; break;
		case 2: d = v; break;
		case 3: e = v; break;
		case 4: h = v; break;
		case 5: l = v; break;
		case 6: wr(hl(), v); break;
		default: a = v; break;
		}
	}

	// the same with H and L replaced by the halves of IX or IY
	//-----------------------------------------------------------------------
	private int getRegXY(int n)
	//-----------------------------------------------------------------------
	{
		// Only fields 4 and 5 change; field 6 still means (HL), but execXY deals with field 6
		// before calling here.
		if (n == 4) return xy >> 8;
		if (n == 5) return xy & 0xFF;
		return getReg(n);
	}

	//-----------------------------------------------------------------------
	private void setRegXY(int n, int v)
	//-----------------------------------------------------------------------
	{
		// v must be a byte, or the high half of xy overflows 16 bits.
		if (n == 4) xy = (xy & 0xFF) | (v << 8);
		else if (n == 5) xy = (xy & 0xFF00) | v;
		else setReg(n, v);
	}

	// Unprefixed opcodes, the opcode already fetched; returns T-states
	//-----------------------------------------------------------------------
	private int exec(int op)
	//-----------------------------------------------------------------------
	{
		// Also runs the byte given by an interrupt in mode 0, and any DD or FD opcode that execXY
		// does not handle itself.
		int t;
		switch (op)
		{
		case 0x00: return 4;
		case 0x01: c = imm8(); b = imm8(); return 10;
		// The low byte of wz is address + 1 and the high byte is A. Example: BC 0x12FF and A 0x56
		// give wz 0x5600.
		case 0x02: t = (b << 8) | c; wr(t, a); wz = ((t + 1) & 0xFF) | (a << 8); return 7;
		// 16-bit increment with no flags; C passing 0xFF carries into B, so 0x00FF becomes 0x0100.
		case 0x03: if (++c == 0x100) { c = 0; b = (b + 1) & 0xFF; } return 6;
		case 0x04: b = inc8(b); return 4;
		case 0x05: b = dec8(b); return 4;
		case 0x06: b = imm8(); return 7;
		// Bit 7 moves to bit 0, and the new bit 0 is copied into CF through a & CF. Example: 0x81
		// becomes 0x03 with CF set.
		case 0x07: a = ((a << 1) | (a >> 7)) & 0xFF; f = (f & (SF | ZF | PF)) | (a & (YF | XF | CF)); return 4;
		case 0x08: t = (a << 8) | f; a = af2 >> 8; f = af2 & 0xFF; af2 = t; return 4;
		case 0x09: setHL(add16(hl(), (b << 8) | c)); return 11;
		case 0x0A: t = (b << 8) | c; a = rd(t); wz = (t + 1) & 0xFFFF; return 7;
		// C going below 0 borrows from B, so 0x0100 becomes 0x00FF, again with no flags.
		case 0x0B: if (--c < 0) { c = 0xFF; b = (b - 1) & 0xFF; } return 6;
		case 0x0C: c = inc8(c); return 4;
		case 0x0D: c = dec8(c); return 4;
		case 0x0E: c = imm8(); return 7;
		// Bit 0 moves to both bit 7 and CF.
		case 0x0F: t = a & CF; a = (a >> 1) | (t << 7); f = (f & (SF | ZF | PF)) | (a & (YF | XF)) | t; return 4;

		// DJNZ decrements B without flags and jumps unless B is now 0, costing 13 taken and 8 not.
		case 0x10: b = (b - 1) & 0xFF; if (b != 0) { jr(); return 13; } pc = (pc + 1) & 0xFFFF; return 8;
		case 0x11: e = imm8(); d = imm8(); return 10;
		case 0x12: t = (d << 8) | e; wr(t, a); wz = ((t + 1) & 0xFF) | (a << 8); return 7;
		case 0x13: if (++e == 0x100) { e = 0; d = (d + 1) & 0xFF; } return 6;
		case 0x14: d = inc8(d); return 4;
		case 0x15: d = dec8(d); return 4;
		case 0x16: d = imm8(); return 7;
		// The old bit 7 goes to CF and the old carry goes into bit 0.
		case 0x17: t = a >> 7; a = ((a << 1) | (f & CF)) & 0xFF; f = (f & (SF | ZF | PF)) | (a & (YF | XF)) | t; return 4;
		case 0x18: jr(); return 12;
		case 0x19: setHL(add16(hl(), (d << 8) | e)); return 11;
		case 0x1A: t = (d << 8) | e; a = rd(t); wz = (t + 1) & 0xFFFF; return 7;
		case 0x1B: if (--e < 0) { e = 0xFF; d = (d - 1) & 0xFF; } return 6;
		case 0x1C: e = inc8(e); return 4;
		case 0x1D: e = dec8(e); return 4;
		case 0x1E: e = imm8(); return 7;
		// The old bit 0 goes to CF and the old carry goes into bit 7.
		case 0x1F: t = a & CF; a = (a >> 1) | ((f & CF) << 7); f = (f & (SF | ZF | PF)) | (a & (YF | XF)) | t; return 4;

		case 0x20: return jrIf((f & ZF) == 0);
		case 0x21: l = imm8(); h = imm8(); return 10;
		case 0x22: t = imm16(); wr16(t, hl()); wz = (t + 1) & 0xFFFF; return 16;
		case 0x23: if (++l == 0x100) { l = 0; h = (h + 1) & 0xFF; } return 6;
		case 0x24: h = inc8(h); return 4;
		case 0x25: h = dec8(h); return 4;
		case 0x26: h = imm8(); return 7;
		case 0x27: daa(); return 4;
		case 0x28: return jrIf((f & ZF) != 0);
		case 0x29: setHL(add16(hl(), hl())); return 11;
		case 0x2A: t = imm16(); setHL(rd16(t)); wz = (t + 1) & 0xFFFF; return 16;
		case 0x2B: if (--l < 0) { l = 0xFF; h = (h - 1) & 0xFF; } return 6;
		case 0x2C: l = inc8(l); return 4;
		case 0x2D: l = dec8(l); return 4;
		case 0x2E: l = imm8(); return 7;
		// CPL sets both HF and NF; S, Z, P and C are kept.
		case 0x2F: a ^= 0xFF; f = (f & (SF | ZF | PF | CF)) | HF | NF | (a & (YF | XF)); return 4;

		case 0x30: return jrIf((f & CF) == 0);
		case 0x31: sp = imm16(); return 10;
		case 0x32: t = imm16(); wr(t, a); wz = ((t + 1) & 0xFF) | (a << 8); return 13;
		case 0x33: sp = (sp + 1) & 0xFFFF; return 6;
		case 0x34: t = hl(); wr(t, inc8(rd(t))); return 11;
		case 0x35: t = hl(); wr(t, dec8(rd(t))); return 11;
		case 0x36: wr(hl(), imm8()); return 10;
		// SCF clears HF and NF and takes bits 5 and 3 from A.
		case 0x37: f = (f & (SF | ZF | PF)) | (a & (YF | XF)) | CF; return 4;
		case 0x38: return jrIf((f & CF) != 0);
		case 0x39: setHL(add16(hl(), sp)); return 11;
		case 0x3A: t = imm16(); a = rd(t); wz = (t + 1) & 0xFFFF; return 13;
		case 0x3B: sp = (sp - 1) & 0xFFFF; return 6;
		case 0x3C: a = inc8(a); return 4;
		case 0x3D: a = dec8(a); return 4;
		case 0x3E: a = imm8(); return 7;
		// The old carry is copied to HF by << 4 before ^ CF flips CF. Example: f = 0x01 gives HF
		// set and CF clear. NF ends up clear.
		case 0x3F: f = ((f & (SF | ZF | PF | CF)) | ((f & CF) << 4) | (a & (YF | XF))) ^ CF; return 4;

		// Opcodes that load a register into itself, such as 0x40 and 0x49, change nothing.
		case 0x40: return 4;
		case 0x41: b = c; return 4;
		case 0x42: b = d; return 4;
		case 0x43: b = e; return 4;
		case 0x44: b = h; return 4;
		case 0x45: b = l; return 4;
		case 0x46: b = rd(hl()); return 7;
		case 0x47: b = a; return 4;
		case 0x48: c = b; return 4;
		case 0x49: return 4;
		case 0x4A: c = d; return 4;
		case 0x4B: c = e; return 4;
		case 0x4C: c = h; return 4;
		case 0x4D: c = l; return 4;
		case 0x4E: c = rd(hl()); return 7;
		case 0x4F: c = a; return 4;
		case 0x50: d = b; return 4;
		case 0x51: d = c; return 4;
		case 0x52: return 4;
		case 0x53: d = e; return 4;
		case 0x54: d = h; return 4;
		case 0x55: d = l; return 4;
		case 0x56: d = rd(hl()); return 7;
		case 0x57: d = a; return 4;
		case 0x58: e = b; return 4;
		case 0x59: e = c; return 4;
		case 0x5A: e = d; return 4;
		case 0x5B: return 4;
		case 0x5C: e = h; return 4;
		case 0x5D: e = l; return 4;
		case 0x5E: e = rd(hl()); return 7;
		case 0x5F: e = a; return 4;
		case 0x60: h = b; return 4;
		case 0x61: h = c; return 4;
		case 0x62: h = d; return 4;
		case 0x63: h = e; return 4;
		case 0x64: return 4;
		case 0x65: h = l; return 4;
		case 0x66: h = rd(hl()); return 7;
		case 0x67: h = a; return 4;
		case 0x68: l = b; return 4;
		case 0x69: l = c; return 4;
		case 0x6A: l = d; return 4;
		case 0x6B: l = e; return 4;
		case 0x6C: l = h; return 4;
		case 0x6D: return 4;
		case 0x6E: l = rd(hl()); return 7;
		case 0x6F: l = a; return 4;
		case 0x70: wr(hl(), b); return 7;
		case 0x71: wr(hl(), c); return 7;
		case 0x72: wr(hl(), d); return 7;
		case 0x73: wr(hl(), e); return 7;
		case 0x74: wr(hl(), h); return 7;
		case 0x75: wr(hl(), l); return 7;
		// pc steps back onto this byte, so execute keeps taking the halted branch until interrupt
		// or triggerNmi calls leaveHalt.
		case 0x76: halted = true; pc = (pc - 1) & 0xFFFF; return 4;
		case 0x77: wr(hl(), a); return 7;
		case 0x78: a = b; return 4;
		case 0x79: a = c; return 4;
		case 0x7A: a = d; return 4;
		case 0x7B: a = e; return 4;
		case 0x7C: a = h; return 4;
		case 0x7D: a = l; return 4;
		case 0x7E: a = rd(hl()); return 7;
		case 0x7F: return 4;

		case 0x80: add8(b); return 4;
		case 0x81: add8(c); return 4;
		case 0x82: add8(d); return 4;
		case 0x83: add8(e); return 4;
		case 0x84: add8(h); return 4;
		case 0x85: add8(l); return 4;
		case 0x86: add8(rd(hl())); return 7;
		case 0x87: add8(a); return 4;
		case 0x88: adc8(b); return 4;
		case 0x89: adc8(c); return 4;
		case 0x8A: adc8(d); return 4;
		case 0x8B: adc8(e); return 4;
		case 0x8C: adc8(h); return 4;
		case 0x8D: adc8(l); return 4;
		case 0x8E: adc8(rd(hl())); return 7;
		case 0x8F: adc8(a); return 4;
		case 0x90: sub8(b); return 4;
		case 0x91: sub8(c); return 4;
		case 0x92: sub8(d); return 4;
		case 0x93: sub8(e); return 4;
		case 0x94: sub8(h); return 4;
		case 0x95: sub8(l); return 4;
		case 0x96: sub8(rd(hl())); return 7;
		case 0x97: sub8(a); return 4;
		case 0x98: sbc8(b); return 4;
		case 0x99: sbc8(c); return 4;
		case 0x9A: sbc8(d); return 4;
		case 0x9B: sbc8(e); return 4;
		case 0x9C: sbc8(h); return 4;
		case 0x9D: sbc8(l); return 4;
		case 0x9E: sbc8(rd(hl())); return 7;
		case 0x9F: sbc8(a); return 4;
		case 0xA0: and8(b); return 4;
		case 0xA1: and8(c); return 4;
		case 0xA2: and8(d); return 4;
		case 0xA3: and8(e); return 4;
		case 0xA4: and8(h); return 4;
		case 0xA5: and8(l); return 4;
		case 0xA6: and8(rd(hl())); return 7;
		case 0xA7: and8(a); return 4;
		case 0xA8: xor8(b); return 4;
		case 0xA9: xor8(c); return 4;
		case 0xAA: xor8(d); return 4;
		case 0xAB: xor8(e); return 4;
		case 0xAC: xor8(h); return 4;
		case 0xAD: xor8(l); return 4;
		case 0xAE: xor8(rd(hl())); return 7;
		case 0xAF: xor8(a); return 4;
		case 0xB0: or8(b); return 4;
		case 0xB1: or8(c); return 4;
		case 0xB2: or8(d); return 4;
		case 0xB3: or8(e); return 4;
		case 0xB4: or8(h); return 4;
		case 0xB5: or8(l); return 4;
		case 0xB6: or8(rd(hl())); return 7;
		case 0xB7: or8(a); return 4;
		case 0xB8: cp8(b); return 4;
		case 0xB9: cp8(c); return 4;
		case 0xBA: cp8(d); return 4;
		case 0xBB: cp8(e); return 4;
		case 0xBC: cp8(h); return 4;
		case 0xBD: cp8(l); return 4;
		case 0xBE: cp8(rd(hl())); return 7;
		case 0xBF: cp8(a); return 4;

		case 0xC0: return retIf((f & ZF) == 0);
		case 0xC1: { final int v = pop(); b = v >> 8; c = v & 0xFF; } return 10;
		case 0xC2: return jpIf((f & ZF) == 0);
		case 0xC3: pc = imm16(); wz = pc; return 10;
		case 0xC4: return callIf((f & ZF) == 0);
		case 0xC5: push((b << 8) | c); return 11;
		case 0xC6: add8(imm8()); return 7;
		case 0xC7: return rst(0x00);
		case 0xC8: return retIf((f & ZF) != 0);
		case 0xC9: pc = pop(); wz = pc; return 10;
		case 0xCA: return jpIf((f & ZF) != 0);
		// The CB prefix counts as a second opcode fetch for R.
		case 0xCB: r++; return execCB(imm8());
		case 0xCC: return callIf((f & ZF) != 0);
		case 0xCD: return callIf(true);
		case 0xCE: adc8(imm8()); return 7;
		case 0xCF: return rst(0x08);

		case 0xD0: return retIf((f & CF) == 0);
		case 0xD1: { final int v = pop(); d = v >> 8; e = v & 0xFF; } return 10;
		case 0xD2: return jpIf((f & CF) == 0);
		// The port address is A in the high byte and n in the low byte; wz gets n + 1 low and A
		// high.
		case 0xD3: t = imm8(); io.writePort((a << 8) | t, a); wz = ((t + 1) & 0xFF) | (a << 8); return 11;
		case 0xD4: return callIf((f & CF) == 0);
		case 0xD5: push((d << 8) | e); return 11;
		case 0xD6: sub8(imm8()); return 7;
		case 0xD7: return rst(0x10);
		case 0xD8: return retIf((f & CF) != 0);
		case 0xD9: exx(); return 4;
		case 0xDA: return jpIf((f & CF) != 0);
		// IN A,(n) leaves every flag unchanged, unlike the ED forms that go through inC.
		case 0xDB: t = (a << 8) | imm8(); a = io.readPort(t) & 0xFF; wz = (t + 1) & 0xFFFF; return 11;
		case 0xDC: return callIf((f & CF) != 0);
		case 0xDD: return indexed(false);
		case 0xDE: sbc8(imm8()); return 7;
		case 0xDF: return rst(0x18);

		case 0xE0: return retIf((f & PF) == 0);
		case 0xE1: setHL(pop()); return 10;
		case 0xE2: return jpIf((f & PF) == 0);
		// EX (SP),HL swaps HL with the word at the top of the stack and leaves sp unchanged; wz
		// takes the new HL.
		case 0xE3: t = rd16(sp); wr16(sp, hl()); setHL(t); wz = t; return 19;
		case 0xE4: return callIf((f & PF) == 0);
		case 0xE5: push(hl()); return 11;
		case 0xE6: and8(imm8()); return 7;
		case 0xE7: return rst(0x20);
		case 0xE8: return retIf((f & PF) != 0);
		// JP (HL) jumps to HL itself without reading memory and leaves wz alone.
		case 0xE9: pc = hl(); return 4;
		case 0xEA: return jpIf((f & PF) != 0);
		case 0xEB: t = d; d = h; h = t; t = e; e = l; l = t; return 4;
		case 0xEC: return callIf((f & PF) != 0);
		case 0xED: r++; return execED(imm8());
		case 0xEE: xor8(imm8()); return 7;
		case 0xEF: return rst(0x28);

		case 0xF0: return retIf((f & SF) == 0);
		case 0xF1: { final int v = pop(); a = v >> 8; f = v & 0xFF; } return 10;
		case 0xF2: return jpIf((f & SF) == 0);
		case 0xF3: iff1 = false; iff2 = false; return 4;
		case 0xF4: return callIf((f & SF) == 0);
		case 0xF5: push((a << 8) | f); return 11;
		case 0xF6: or8(imm8()); return 7;
		case 0xF7: return rst(0x30);
		case 0xF8: return retIf((f & SF) != 0);
		case 0xF9: sp = hl(); return 6;
		case 0xFA: return jpIf((f & SF) != 0);
		// EI sets eiDelay so that interrupt refuses until one more instruction has started.
		case 0xFB: iff1 = true; iff2 = true; eiDelay = true; return 4;
		case 0xFC: return callIf((f & SF) != 0);
		case 0xFD: return indexed(true);
		case 0xFE: cp8(imm8()); return 7;
		// Every value from 0x00 to 0xFE has its own case, so only 0xFF (RST 38h) reaches here.
		default: return rst(0x38);
		}
	}

	//-----------------------------------------------------------------------
	private void exx()
	//-----------------------------------------------------------------------
	{
		// Swaps BC, DE and HL with their shadows but not AF.
		int t = (b << 8) | c;
		b = bc2 >> 8; c = bc2 & 0xFF; bc2 = t;
		t = (d << 8) | e;
		d = de2 >> 8; e = de2 & 0xFF; de2 = t;
		t = hl();
		setHL(hl2); hl2 = t;
	}

	// CB: rotates and shifts, BIT, RES, SET
	//-----------------------------------------------------------------------
	private int execCB(int op)
	//-----------------------------------------------------------------------
	{
		// n selects the register, and bit is both the bit number and, in the 0x00 to 0x3F block,
		// the shift kind.
		int n = op & 7;
		int v = getReg(n);
		int bit = (op >> 3) & 7;
		switch (op >> 6)
		{
		case 0: v = shift(bit, v); break;
		// BIT writes nothing back. The memory form takes bits 5 and 3 from the high byte of wz and
		// costs 12, against 8 for a register.
		case 1: bitTest(bit, v, n == 6 ? wz >> 8 : v); return n == 6 ? 12 : 8;
		case 2: v &= ~(1 << bit); break;
		default: v |= 1 << bit; break;
		}
		// Field 6 writes the result back to memory at HL, which costs 15.
		setReg(n, v);
		return n == 6 ? 15 : 8;
	}

	// RLC RRC RL RR SLA SRA SLL SRL
	//-----------------------------------------------------------------------
	private int shift(int kind, int v)
	//-----------------------------------------------------------------------
	{
		int res;
		int cy;
		switch (kind)
		{
		// Kinds in order: RLC, RRC, RL, RR, SLA, SRA, SLL, SRL. SRA keeps bit 7, so 0x81 becomes
		// 0xC0 with carry 1. SLL shifts a 1 into bit 0.
		case 0: cy = v >> 7; res = ((v << 1) | cy) & 0xFF; break;
		case 1: cy = v & 1; res = (v >> 1) | (cy << 7); break;
		case 2: cy = v >> 7; res = ((v << 1) | (f & CF)) & 0xFF; break;
		case 3: cy = v & 1; res = (v >> 1) | ((f & CF) << 7); break;
		case 4: cy = v >> 7; res = (v << 1) & 0xFF; break;
		case 5: cy = v & 1; res = (v >> 1) | (v & 0x80); break;
		case 6: cy = v >> 7; res = ((v << 1) | 1) & 0xFF; break;
		default: cy = v & 1; res = v >> 1; break;
		}
		// HF and NF end up clear; S, Z, P, bits 5 and 3 come from the result and CF from the bit
		// shifted out.
		f = SZP[res] | cy;
		return res;
	}

	// bits 5 and 3 come from the register, or from an address high byte for memory forms
	//-----------------------------------------------------------------------
	private void bitTest(int bit, int v, int hidden)
	//-----------------------------------------------------------------------
	{
		int m = v & (1 << bit);
		// A clear bit sets both ZF and PF. SF is set only when bit 7 is tested and found set. HF
		// is always set and CF is kept.
		f = (f & CF) | HF | (m == 0 ? (ZF | PF) : (m & SF)) | (hidden & (YF | XF));
	}

	// DD and FD: the same opcodes on IX or IY
	//-----------------------------------------------------------------------
	private int indexed(boolean useIy)
	//-----------------------------------------------------------------------
	{
		// Looks at the next byte without moving pc or R. A second prefix is left to be fetched as
		// the next instruction, and this one costs 4.
		int op = rd(pc);
		// another prefix cancels this one and runs as the next instruction
		if (op == 0xDD || op == 0xFD) return 4;
		pc = (pc + 1) & 0xFFFF;
		r++;
		// execXY works on the copy in xy, which is written back to IX or IY afterwards. Opcodes
		// passed on to exec use the real H and L.
		xy = useIy ? iy : ix;
		int t = execXY(op);
		if (useIy) iy = xy;
		else ix = xy;
		return t;
	}

	//-----------------------------------------------------------------------
	private int disp()
	//-----------------------------------------------------------------------
	{
		// The signed displacement is added to IX or IY and kept in wz. Example: IX 0x4000 and d =
		// 0x80 give 0x3F80.
		wz = (xy + (byte) imm8()) & 0xFFFF;
		return wz;
	}

	//-----------------------------------------------------------------------
	private int execXY(int op)
	//-----------------------------------------------------------------------
	{
		int t;
		// Covers the LD block (0x40 to 0x7F) and the ALU block (0x80 to 0xBF). HALT is left for
		// exec, as it has no memory operand.
		if (op >= 0x40 && op < 0xC0 && op != 0x76)
		{
			int src = op & 7;
			int dst = (op >> 3) & 7;
			if (op < 0x80)
			{
				// (IX+d) forms use the plain H and L
				if (src == 6) { setReg(dst, rd(disp())); return 19; }
				// Storing to (IX+d) also takes H and L as plain registers, so DD 74 d stores H.
				if (dst == 6) { wr(disp(), getReg(src)); return 19; }
				// Without a memory operand, fields 4 and 5 mean the halves of IX or IY; DD 44
				// loads B from the high half of IX.
				setRegXY(dst, getRegXY(src));
				return 8;
			}
			// In the ALU block the dst field is the operation for alu.
			if (src == 6) { alu(dst, rd(disp())); return 19; }
			alu(dst, getRegXY(src));
			return 8;
		}
		switch (op)
		{
		case 0x09: xy = add16(xy, (b << 8) | c); return 15;
		case 0x19: xy = add16(xy, (d << 8) | e); return 15;
		case 0x21: xy = imm16(); return 14;
		case 0x22: t = imm16(); wr16(t, xy); wz = (t + 1) & 0xFFFF; return 20;
		case 0x23: xy = (xy + 1) & 0xFFFF; return 10;
		case 0x24: xy = (xy & 0xFF) | (inc8(xy >> 8) << 8); return 8;
		case 0x25: xy = (xy & 0xFF) | (dec8(xy >> 8) << 8); return 8;
		case 0x26: xy = (xy & 0xFF) | (imm8() << 8); return 11;
		case 0x29: xy = add16(xy, xy); return 15;
		case 0x2A: t = imm16(); xy = rd16(t); wz = (t + 1) & 0xFFFF; return 20;
		case 0x2B: xy = (xy - 1) & 0xFFFF; return 10;
		case 0x2C: xy = (xy & 0xFF00) | inc8(xy & 0xFF); return 8;
		case 0x2D: xy = (xy & 0xFF00) | dec8(xy & 0xFF); return 8;
		case 0x2E: xy = (xy & 0xFF00) | imm8(); return 11;
		case 0x34: t = disp(); wr(t, inc8(rd(t))); return 23;
		case 0x35: t = disp(); wr(t, dec8(rd(t))); return 23;
		case 0x36: t = disp(); wr(t, imm8()); return 19;
		case 0x39: xy = add16(xy, sp); return 15;
		// The displacement comes before the last opcode byte, so disp reads first and imm8 then
		// takes the opcode.
		case 0xCB: t = disp(); return execXYCB(t, imm8());
		case 0xE1: xy = pop(); return 14;
		case 0xE3: t = rd16(sp); wr16(sp, xy); xy = t; wz = t; return 23;
		case 0xE5: push(xy); return 15;
		case 0xE9: pc = xy; return 8;
		case 0xF9: sp = xy; return 10;
		// Other opcodes run as if unprefixed, using the real HL, at 4 extra T-states; DD 00 costs
		// 8.
		default: return 4 + exec(op);
		}
	}

	// DDCB d op: the result also lands in a register unless the field is 6
	//-----------------------------------------------------------------------
	private int execXYCB(int addr, int op)
	//-----------------------------------------------------------------------
	{
		int v = rd(addr);
		int bit = (op >> 3) & 7;
		switch (op >> 6)
		{
		case 0: v = shift(bit, v); break;
		// Bits 5 and 3 come from the high byte of the address, and BIT writes nothing.
		case 1: bitTest(bit, v, addr >> 8); return 20;
		case 2: v &= ~(1 << bit); break;
		default: v |= 1 << bit; break;
		}
		wr(addr, v);
		// Field 6 is left out because setReg(6) would write to (HL) rather than a register.
		if ((op & 7) != 6) setReg(op & 7, v);
		return 23;
	}

	// ED; undefined opcodes are 8 T-state NOPs
	//-----------------------------------------------------------------------
	private int execED(int op)
	//-----------------------------------------------------------------------
	{
		int t;
		switch (op)
		{
		// These set S, Z and P through inC. 0x70 reads the port only for its flags.
		case 0x40: b = inC(); return 12;
		case 0x48: c = inC(); return 12;
		case 0x50: d = inC(); return 12;
		case 0x58: e = inC(); return 12;
		case 0x60: h = inC(); return 12;
		case 0x68: l = inC(); return 12;
		case 0x70: inC(); return 12;
		case 0x78: a = inC(); return 12;
		case 0x41: outC(b); return 12;
		case 0x49: outC(c); return 12;
		case 0x51: outC(d); return 12;
		case 0x59: outC(e); return 12;
		case 0x61: outC(h); return 12;
		case 0x69: outC(l); return 12;
		// OUT (C),0 sends 0 where other forms send a register.
		case 0x71: outC(0); return 12;
		case 0x79: outC(a); return 12;
		case 0x42: setHL(sbc16(hl(), (b << 8) | c)); return 15;
		case 0x52: setHL(sbc16(hl(), (d << 8) | e)); return 15;
		case 0x62: setHL(sbc16(hl(), hl())); return 15;
		case 0x72: setHL(sbc16(hl(), sp)); return 15;
		case 0x4A: setHL(adc16(hl(), (b << 8) | c)); return 15;
		case 0x5A: setHL(adc16(hl(), (d << 8) | e)); return 15;
		case 0x6A: setHL(adc16(hl(), hl())); return 15;
		case 0x7A: setHL(adc16(hl(), sp)); return 15;
		case 0x43: t = imm16(); wr16(t, (b << 8) | c); wz = (t + 1) & 0xFFFF; return 20;
		case 0x53: t = imm16(); wr16(t, (d << 8) | e); wz = (t + 1) & 0xFFFF; return 20;
		case 0x63: t = imm16(); wr16(t, hl()); wz = (t + 1) & 0xFFFF; return 20;
		case 0x73: t = imm16(); wr16(t, sp); wz = (t + 1) & 0xFFFF; return 20;
		case 0x4B: t = imm16(); c = rd(t); b = rd((t + 1) & 0xFFFF); wz = (t + 1) & 0xFFFF; return 20;
		case 0x5B: t = imm16(); e = rd(t); d = rd((t + 1) & 0xFFFF); wz = (t + 1) & 0xFFFF; return 20;
		case 0x6B: t = imm16(); setHL(rd16(t)); wz = (t + 1) & 0xFFFF; return 20;
		case 0x7B: t = imm16(); sp = rd16(t); wz = (t + 1) & 0xFFFF; return 20;
		case 0x44: case 0x4C: case 0x54: case 0x5C: case 0x64: case 0x6C: case 0x74: case 0x7C:
			// NEG is 0 - A through sub8. Example: 0x01 gives 0xFF with CF; 0x80 gives 0x80 with
			// PF, the overflow case.
			t = a; a = 0; sub8(t); return 8;
		case 0x45: case 0x4D: case 0x55: case 0x5D: case 0x65: case 0x6D: case 0x75: case 0x7D:
			// RETN, and RETI which does the same
			iff1 = iff2; pc = pop(); wz = pc; return 14;
		// 0x4E and 0x6E set mode 0 here, as 0x46 and 0x66 do.
		case 0x46: case 0x4E: case 0x66: case 0x6E: im = 0; return 8;
		case 0x56: case 0x76: im = 1; return 8;
		case 0x5E: case 0x7E: im = 2; return 8;
		case 0x47: i = a; return 9;
		// Bit 7 is copied into r7 so later R increments cannot change it.
		case 0x4F: r = a; r7 = a & 0x80; return 9;
		// PF reports iff2; CF is kept and HF and NF are cleared.
		case 0x57: a = i; f = (f & CF) | SZ[a] | (iff2 ? PF : 0); return 9;
		case 0x5F: a = (r & 0x7F) | r7; f = (f & CF) | SZ[a] | (iff2 ? PF : 0); return 9;
		// RLD rotates the nibbles left through A and (HL). Example: A 0x12 and (HL) 0x34 leave
		// (HL) 0x23 and A 0x14.
		case 0x67:
			t = rd(hl());
			wr(hl(), ((a << 4) | (t >> 4)) & 0xFF);
			a = (a & 0xF0) | (t & 0x0F);
			f = (f & CF) | SZP[a];
			wz = (hl() + 1) & 0xFFFF;
			return 18;
		// RRD rotates them right. Example: A 0x12 and (HL) 0x34 leave (HL) 0x42 and A 0x13.
		case 0x6F:
			t = rd(hl());
			wr(hl(), ((t << 4) | (a & 0x0F)) & 0xFF);
			a = (a & 0xF0) | (t >> 4);
			f = (f & CF) | SZP[a];
			wz = (hl() + 1) & 0xFFFF;
			return 18;
		case 0xA0: ldi(1); return 16;
		case 0xA8: ldi(-1); return 16;
		// ldi leaves PF set while BC is not 0, so LDIR and LDDR repeat until BC reaches 0.
		case 0xB0: ldi(1); return (f & PF) != 0 ? repeat() : 16;
		case 0xB8: ldi(-1); return (f & PF) != 0 ? repeat() : 16;
		case 0xA1: cpi(1); return 16;
		case 0xA9: cpi(-1); return 16;
		// CPIR and CPDR stop once BC reaches 0 (PF clear) or A matches (ZF set).
		case 0xB1: cpi(1); return (f & (PF | ZF)) == PF ? repeat() : 16;
		case 0xB9: cpi(-1); return (f & (PF | ZF)) == PF ? repeat() : 16;
		case 0xA2: ini(1); return 16;
		case 0xAA: ini(-1); return 16;
		// INIR, INDR, OTIR and OTDR repeat until B reaches 0.
		case 0xB2: ini(1); return b != 0 ? repeat() : 16;
		case 0xBA: ini(-1); return b != 0 ? repeat() : 16;
		case 0xA3: outi(1); return 16;
		case 0xAB: outi(-1); return 16;
		case 0xB3: outi(1); return b != 0 ? repeat() : 16;
		case 0xBB: outi(-1); return b != 0 ? repeat() : 16;
		default: return 8;
		}
	}

	//-----------------------------------------------------------------------
	private int inC()
	//-----------------------------------------------------------------------
	{
		// S, Z, P and bits 5 and 3 come from the value read, CF is kept, and HF and NF are
		// cleared.
		int port = (b << 8) | c;
		int v = io.readPort(port) & 0xFF;
		wz = (port + 1) & 0xFFFF;
		f = (f & CF) | SZP[v];
		return v;
	}

	//-----------------------------------------------------------------------
	private void outC(int v)
	//-----------------------------------------------------------------------
	{
		int port = (b << 8) | c;
		io.writePort(port, v);
		wz = (port + 1) & 0xFFFF;
	}

	// a repeating block instruction runs again from its first byte
	//-----------------------------------------------------------------------
	private int repeat()
	//-----------------------------------------------------------------------
	{
		// pc goes back to the ED prefix, so each pass is a separate instruction to execute.
		// Interrupts and the budget check can fall between passes. wz takes the address of the
		// second opcode byte.
		pc = (pc - 2) & 0xFFFF;
		wz = (pc + 1) & 0xFFFF;
		return 21;
	}

	//-----------------------------------------------------------------------
	private int decBC()
	//-----------------------------------------------------------------------
	{
		// Returns the new BC for the PF test. Example: 0x0001 becomes 0, clearing PF; 0x0000 wraps
		// to 0xFFFF, so LDIR then runs 65536 times.
		int bc = (((b << 8) | c) - 1) & 0xFFFF;
		b = bc >> 8;
		c = bc & 0xFF;
		return bc;
	}

	//-----------------------------------------------------------------------
	private void ldi(int dir)
	//-----------------------------------------------------------------------
	{
		int src = hl();
		int dst = (d << 8) | e;
		int v = rd(src);
		wr(dst, v);
		setHL((src + dir) & 0xFFFF);
		dst = (dst + dir) & 0xFFFF;
		d = dst >> 8;
		e = dst & 0xFF;
		int n = v + a;
		// With n = value + A, bit 3 of n gives XF and bit 1 gives YF through << 4. Example: a
		// value of 0x0A with A 0 sets both. HF and NF end up clear.
		f = (f & (SF | ZF | CF)) | (decBC() != 0 ? PF : 0) | (n & XF) | ((n << 4) & YF);
	}

	//-----------------------------------------------------------------------
	private void cpi(int dir)
	//-----------------------------------------------------------------------
	{
		int src = hl();
		int v = rd(src);
		setHL((src + dir) & 0xFFFF);
		int res = a - v;
		int hf = (a ^ v ^ res) & HF;
		// Same bit 3 and bit 1 rule as ldi, but on A - value less the half borrow. CF is kept.
		int n = res - (hf >> 4);
		f = (f & CF) | NF | (SZ[res & 0xFF] & (SF | ZF)) | hf | (decBC() != 0 ? PF : 0) | (n & XF) | ((n << 4) & YF);
		wz = (wz + dir) & 0xFFFF;
	}

	//-----------------------------------------------------------------------
	private void ini(int dir)
	//-----------------------------------------------------------------------
	{
		int port = (b << 8) | c;
		int v = io.readPort(port) & 0xFF;
		// The port and wz use B before it is decremented.
		wz = (port + dir) & 0xFFFF;
		int dst = hl();
		wr(dst, v);
		setHL((dst + dir) & 0xFFFF);
		b = (b - 1) & 0xFF;
		// The carry test adds the value to C stepped by dir and truncated to a byte.
		blockIoFlags(v, v + ((c + dir) & 0xFF));
	}

	//-----------------------------------------------------------------------
	private void outi(int dir)
	//-----------------------------------------------------------------------
	{
		int src = hl();
		int v = rd(src);
		// B counts down before it goes out on the port address
		b = (b - 1) & 0xFF;
		int port = (b << 8) | c;
		io.writePort(port, v);
		wz = (port + dir) & 0xFFFF;
		setHL((src + dir) & 0xFFFF);
		// setHL runs first, so l here is the already stepped low byte.
		blockIoFlags(v, v + l);
	}

	//-----------------------------------------------------------------------
	private void blockIoFlags(int v, int k)
	//-----------------------------------------------------------------------
	{
		// S, Z and bits 5 and 3 come from B. NF copies bit 7 of the value. HF and CF are set
		// together when k is above 0xFF. PF is the parity of (k & 7) ^ B. Example: k = 0x105 sets
		// HF and CF.
		f = SZ[b] | ((v >> 6) & NF) | (k > 0xFF ? (HF | CF) : 0) | (SZP[(k & 7) ^ b] & PF);
	}
}
