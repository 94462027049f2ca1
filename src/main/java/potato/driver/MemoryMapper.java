/*
 * Routes reads and writes in an address space of 2^size bytes to MemoryZone objects, each covering
 * an inclusive address range. Zones are kept in insertion order in parallel arrays. A 16-entry
 * table holds, for each 4K block, the index of the first zone that contains the block's start
 * address, and the linear search starts there. Addresses are masked to size bits before lookup; an
 * address no zone covers prints a message and ends the process.
 */
package potato.driver;

import java.io.Serializable;

//=========================================================================
public final class MemoryMapper implements MachineBus, Serializable
//=========================================================================
{
	/**
	 * Address width in bits; 16 gives bitMask 0xFFFF and room for 32768 zones.
	 */
	private final int 					size;
	private final int 					bitMask;

	private MemoryZone[] 				zones 				= null;
	private int							freeIndex 			= 0;

	/**
	 * Copies of each zone's fields, indexed like zones, so the lookup can test ranges without
	 * touching the zone objects.
	 */
	private int[] 						startAddress 		= null;
	private int[] 						endAddress 			= null;
	private MachineBus[] 				device 				= null;
	private int[][] 					dataBuffer 			= null;
	private int[] 						mask 				= null;

	private int[]						baseOffset 			= null;
	/**
	 * Search start index for each block; a block that no zone covers keeps its previous value,
	 * which is 0 at first.
	 */
	private int  						precalcEntries[] 	= null;


	public boolean canWrite[] 		= null;
	/**
	 * Zone found by the last readZone lookup, reused while addresses stay inside its range.
	 */
	private int lastFetchIndex = 0;

	//-----------------------------------------------------------------------
	public MemoryMapper(int size)
	//-----------------------------------------------------------------------
	{
		this.size = size;
		this.bitMask = ((1<<size)-1);

		zones = new MemoryZone[(1<<size)/2];

		startAddress 	= new int[zones.length];
		endAddress 		= new int[zones.length];
		device 			= new MachineBus[zones.length];
		dataBuffer 		= new int[zones.length][];
		mask 			= new int[zones.length];
		baseOffset 		= new int[zones.length];
		canWrite		= new boolean[zones.length];

		lastFetchIndex = 0;

		// one first-zone hint per 4K block of the 64K address space
		precalcEntries = new int[1048576>>16];
	}

	//-----------------------------------------------------------------------
	public final void addZone(MemoryZone zone)
	//-----------------------------------------------------------------------
	{
		// Lookups return the earliest matching zone at or after the block hint, so where ranges
		// overlap, the zone added first wins.
		zones[freeIndex] = zone;
		startAddress[freeIndex] = zone.startAddress;
		endAddress[freeIndex] = zone.endAddress;
		device[freeIndex] = zone.device;
		dataBuffer[freeIndex] = zone.dataBuffer;
		mask[freeIndex] = zone.mask;
		baseOffset[freeIndex] = zone.baseOffset;
		canWrite[freeIndex] = zone.canWrite;
		freeIndex++;

		int match = 0;

		// The whole hint table is rebuilt on every add. Example: zones 0x0000-0x3FFF and
		// 0x4000-0xFFFF give blocks 0-3 hint 0 and blocks 4-15 hint 1.
		for (int i = 0; i < precalcEntries.length; i++)
		{
			int basei = (i<<12);
			match = 0;

			for (int j = 0; j < freeIndex; j++)
			{
				if(basei >= startAddress[j] && basei <= endAddress[j] && match == 0)
				{
					precalcEntries[i] = j;
					match = 1;
				}
			}
		}

	}

	//-----------------------------------------------------------------------
	public final void resetZones()
	//-----------------------------------------------------------------------
	{
		// Starts a fresh zone list and read cache; zones must be added again before any access.
		zones = new MemoryZone[(1<<size)/2];

		startAddress 	= new int[zones.length];
		endAddress 		= new int[zones.length];
		device 			= new MachineBus[zones.length];
		dataBuffer 		= new int[zones.length][];
		mask 			= new int[zones.length];
		baseOffset 		= new int[zones.length];
		canWrite		= new boolean[zones.length];
		freeIndex = 0;
		lastFetchIndex = 0;
	}

	//-----------------------------------------------------------------------
	private int readZone(int address)
	//-----------------------------------------------------------------------
	{
		// Tries the cached zone first and falls back to the hint search only when the address lies
		// outside it.
		address = address & bitMask;
		if ((address < startAddress[lastFetchIndex]) || (address > endAddress[lastFetchIndex]))
		{
			lastFetchIndex = findZoneIndex(address);
		}

		return zones[lastFetchIndex].read(address);
	}
	//-----------------------------------------------------------------------
	private final int findZoneIndex(int address) {

		// The block number comes from bits 12-15. Example: address 0x5123 starts the scan at
		// precalcEntries[5].
		for (int i = precalcEntries[((address>>12)&15)]; i < freeIndex; i++) {

			if ((address >= startAddress[i]) && (address <= endAddress[i])) {
				return i;
			}

		}

		// No zone matched, so the JVM exits; the return below is never reached.
		System.out.println("Unmapped address : 0x"+Integer.toHexString(address));
		System.exit(-1);
		return 0;
	}

	//-----------------------------------------------------------------------
	public final int read(int address)
	//-----------------------------------------------------------------------
	{
		// Each read and write searches afresh from the block hint, without using the
		// lastFetchIndex cache.
		int a = address & this.bitMask;
		int index = findZoneIndex(a);
		return zones[index].read(a);
	}

	//-----------------------------------------------------------------------
	public final void write(int address, int value)
	//-----------------------------------------------------------------------
	{
		int a = address & this.bitMask;
		int index = findZoneIndex(a);
		zones[index].write(a,value);
	}

}
