package potato.soundchip;

//=========================================================================
public final class Sn76489
//=========================================================================
{
	// 10-bit tone of channels 0-2; tone[3] is the noise control.
	public final int[] tone = new int[4];
	// 4-bit attenuation of each channel.
	public final int[] volume = new int[4];
	/**
	 * Latch bytes set these, and they stay set, so later data bytes go to the same channel and
	 * kind.
	 */
	private int channel;
	private boolean volumeLatched;

	//-----------------------------------------------------------------------
	public final void write(int data)
	//-----------------------------------------------------------------------
	{
		if((data&128)!=0)
		{
			// Latch byte: channel in bits 6-5, volume if bit 4, low 4 bits of data.
			channel = (data>>5)&3;
			volumeLatched = (data&16)!=0;
			// A tone latch replaces only the low 4 bits and keeps the high 6 (mask 1008): tone
			// 0x155 with data 0xA gives 0x15A.
			if(volumeLatched) volume[channel] = data&15;
			else tone[channel] = (tone[channel]&1008)|(data&15);
		}
		// Data byte: a new volume, the noise control, or the high 6 bits of a tone.
		else if(volumeLatched) volume[channel] = data&15;
		else if(channel==3) tone[3] = data&15;
		else tone[channel] = (tone[channel]&15)|((data&63)<<4);
	}
}
