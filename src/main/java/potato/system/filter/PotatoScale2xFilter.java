package potato.system.filter;

/**
 * Scale2x: each pixel E becomes four, taking a neighbour's colour where two neighbours meet
 * along an edge.
 * <pre>
 *   A B C
 *   D E F    E0 E1
 *   G H I    E2 E3
 * </pre>
 */
public final class PotatoScale2xFilter extends Filter
{
	//-----------------------------------------------------------------------
	public PotatoScale2xFilter()
	//-----------------------------------------------------------------------
	{
		super(2);
	}

	//-----------------------------------------------------------------------
	protected final void filter(int x, int y, int[] out)
	//-----------------------------------------------------------------------
	{
		// The corner neighbours are not needed. Edges beyond the visible area repeat through
		// pixel().
		int b = pixel(x, y - 1);
		int d = pixel(x - 1, y);
		int e = pixel(x, y);
		int f = pixel(x + 1, y);
		int h = pixel(x, y + 1);

		// A corner takes a neighbour's colour only when the two edge neighbours match and the
		// opposite ones differ, so a flat area stays E.
		out[0] = (d == b && b != f && d != h) ? d : e;
		out[1] = (b == f && b != d && f != h) ? f : e;
		out[2] = (d == h && d != b && h != f) ? d : e;
		out[3] = (h == f && d != h && b != f) ? f : e;
	}
}
