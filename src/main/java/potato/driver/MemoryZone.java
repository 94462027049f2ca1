/*
 * Describes one mapped address range and serves accesses to it, either from an int array or by
 * forwarding to a MachineBus device. Both paths turn an address into (address & mask) +
 * baseOffset, so a zone can mirror a smaller area or point into the middle of a buffer. Reads
 * return a value from 0 to 255.
 */
package potato.driver;

import java.io.Serializable;

//=========================================================================
public final class MemoryZone implements Serializable
//=========================================================================
{
	/**
	 * Inclusive bounds that MemoryMapper uses to pick the zone.
	 */
	public final int 				startAddress;
	public final int				endAddress;
	public final int				mask;
	public final int				baseOffset;

	public		 int[] 				dataBuffer;
	public 		 MachineBus 		device;
	public 		 boolean 			canWrite;

	//-----------------------------------------------------------------------
	public MemoryZone(int start_address, int end_address, int mask, int base_offset, int[] data_buffer, MachineBus device, boolean can_write)
	//-----------------------------------------------------------------------
	{
		this.startAddress	= start_address;
		this.endAddress		= end_address;
		this.mask			= mask;
		this.dataBuffer 	= data_buffer;
		this.device			= device;
		this.canWrite		= can_write;
		this.baseOffset		= base_offset;

	}

	//-----------------------------------------------------------------------
	public final void configure(int[] data_buffer, MachineBus device, boolean can_write)
	//-----------------------------------------------------------------------
	{
		// Swaps the backing store in place; later accesses through this zone use the new values at
		// once.
		this.dataBuffer 	= data_buffer;
		this.device			= device;
		this.canWrite		= can_write;
	}

	//-----------------------------------------------------------------------
	public final int read(int address)
	//-----------------------------------------------------------------------
	{
		// Example: mask 0x3FFF, baseOffset 0x4000 and address 0x8123 read index 0x4123. A buffer
		// takes precedence over the device.
		if(dataBuffer != null) return dataBuffer[((address & mask) + baseOffset)]&255;
		return device.read(((address & mask) + baseOffset))&255;

	}
	//-----------------------------------------------------------------------
	public final void write(int address, int value)
	//-----------------------------------------------------------------------
	{
		// Unlike read, write goes to both the buffer and the device when both are set; canWrite is
		// not checked here.
		if(dataBuffer != null) dataBuffer[((address & mask) + baseOffset )] = value&255;
		if(device != null) device.write(((address & mask) + baseOffset), value&255);
	}
}
