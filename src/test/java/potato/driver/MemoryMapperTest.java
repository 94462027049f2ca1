package potato.driver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MemoryMapperTest
{
	// a device that keeps the last address and value it saw, and reads back address + 0x100
	private final int[] seen = new int[2];
	private final MachineBus device = new MachineBus()
	{
		public int read(int address) { return address + 0x100; }
		public void write(int address, int data) { seen[0] = address; seen[1] = data; }
	};

	@Test
	public void zonesDecodeMaskOffsetAndData()
	{
		int[] ram = new int[0x2000];
		int[] shared = new int[0x4000];
		MemoryMapper bus = new MemoryMapper(16);
		// 8K of RAM mirrored over 0x0000-0x3FFF
		bus.addZone(new MemoryZone(0x0000, 0x3FFF, 0x1FFF, 0, ram, null, true));
		// a buffer and a device behind 0x4000-0x7FFF, the buffer at offset 0x2000
		bus.addZone(new MemoryZone(0x4000, 0x7FFF, 0x1FFF, 0x2000, shared, device, true));
		// a device alone behind 0x8000-0xFFFF
		bus.addZone(new MemoryZone(0x8000, 0xFFFF, 0x7FFF, 0x1000, null, device, true));

		// 0x2005 & 0x1FFF lands on RAM index 5. The data is cut to a byte, so 0x1AB stores 0xAB.
		bus.write(0x2005, 0x1AB);
		assertEquals(0xAB, ram[5]);
		assertEquals(0xAB, bus.read(0x0005));
		// the address is cut to the mapper's 16 bits
		assertEquals(0xAB, bus.read(0x12005));

		// a write reaches both the buffer and the device; a read takes the buffer
		bus.write(0x6123, 0x42);
		assertEquals(0x42, shared[0x2123]);
		// The device also gets the offset address: (0x6123 & 0x1FFF) + 0x2000 = 0x2123.
		assertEquals(0x2123, seen[0]);
		assertEquals(0x42, seen[1]);
		shared[0x2124] = 0x3FF;
		// Reads are cut to a byte too, so 0x3FF in the buffer reads back as 0xFF.
		assertEquals(0xFF, bus.read(0x6124));

		// the device alone: (address & mask) + offset, result masked to a byte
		assertEquals((0x0123 + 0x1000 + 0x100) & 0xFF, bus.read(0x8123));
		// 0xFFFF & 0x7FFF = 0x7FFF, and the offset 0x1000 is added.
		bus.write(0xFFFF, 7);
		assertEquals(0x7FFF + 0x1000, seen[0]);
	}
}
