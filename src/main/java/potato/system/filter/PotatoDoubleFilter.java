/*
 * Each source pixel's colour, read through Filter.pixel, fills all four entries of out;
 * Filter.apply then writes them as two output rows of two pixels.
 */
package potato.system.filter;

/**
 * Doubles each pixel into a 2x2 block.
 */
public final class PotatoDoubleFilter extends Filter
{
	//-----------------------------------------------------------------------
	public PotatoDoubleFilter()
	//-----------------------------------------------------------------------
	{
		super(2);
	}

	//-----------------------------------------------------------------------
	protected final void filter(int x, int y, int[] out)
	//-----------------------------------------------------------------------
	{
		// The four entries of out are the two rows of two pixels, so one colour covers the whole
		// block.
		out[0] = out[1] = out[2] = out[3] = pixel(x, y);
	}
}
