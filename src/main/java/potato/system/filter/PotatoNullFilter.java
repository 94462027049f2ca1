/*
 * With scale 1, apply writes each source pixel to exactly one output pixel, so the visible area
 * lands unchanged at dst[0], its lines stride pixels apart.
 */
package potato.system.filter;

/**
 * Copies the picture as it is.
 */
public final class PotatoNullFilter extends Filter
{
	//-----------------------------------------------------------------------
	public PotatoNullFilter()
	//-----------------------------------------------------------------------
	{
		super(1);
	}

	//-----------------------------------------------------------------------
	protected final void filter(int x, int y, int[] out)
	//-----------------------------------------------------------------------
	{
		// apply only passes points inside the area, so the clamping in pixel leaves them as they
		// are.
		out[0] = pixel(x, y);
	}
}
