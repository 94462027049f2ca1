package potato.system.filter;

/**
 * Doubles each pixel, with every second output line at half brightness, like scanlines.
 */
public final class PotatoTVFilter extends Filter
{
	//-----------------------------------------------------------------------
	public PotatoTVFilter()
	//-----------------------------------------------------------------------
	{
		super(2);
	}

	//-----------------------------------------------------------------------
	protected final void filter(int x, int y, int[] out)
	//-----------------------------------------------------------------------
	{
		// The bottom row is masked to drop bits shifted from the channel above: 0xFF8040 becomes
		// 0x7F4020.
		int p = pixel(x, y);
		out[0] = out[1] = p;
		// Each channel halved
		out[2] = out[3] = (p >> 1) & 0x7F7F7F;
	}
}
