package potato.system.filter;

/**
 * 2xSaI: the top-left output is the source pixel A, the three others follow the lines found in
 * the 4x4 neighbourhood, or else blend their neighbours.
 * <pre>
 *   I E F J
 *   G A B K    A     right
 *   H C D L    below diagonal
 *   M N O P
 * </pre>
 */
public final class Potato2xSAIFilter extends Filter
{
	//-----------------------------------------------------------------------
	public Potato2xSAIFilter()
	//-----------------------------------------------------------------------
	{
		super(2);
	}

	//-----------------------------------------------------------------------
	protected final void filter(int x, int y, int[] out)
	//-----------------------------------------------------------------------
	{
		// Neighbours outside the visible area repeat its edge pixels, so border pixels need no
		// special case.
		int i = pixel(x - 1, y - 1), e = pixel(x, y - 1), f = pixel(x + 1, y - 1), j = pixel(x + 2, y - 1);
		int g = pixel(x - 1, y),     a = pixel(x, y),     b = pixel(x + 1, y),     k = pixel(x + 2, y);
		int h = pixel(x - 1, y + 1), c = pixel(x, y + 1), d = pixel(x + 1, y + 1), l = pixel(x + 2, y + 1);
		int m = pixel(x - 1, y + 2), n = pixel(x, y + 2), o = pixel(x + 1, y + 2);
		int right, below, diagonal;

		// Colours are compared as whole ints, so only exact matches count as a line.
		if (a == d && b != c)
		{
			// A line along A-D
			right = ((a == e && b == l) || (a == c && a == f && b != e && b == j)) ? a : blend(a, b);
			below = ((a == g && c == o) || (a == b && a == h && g != c && c == m)) ? a : blend(a, c);
			diagonal = a;
		}
		else if (b == c && a != d)
		{
			// A line along B-C
			right = ((b == f && a == h) || (b == e && b == d && a != f && a == i)) ? b : blend(a, b);
			below = ((c == h && a == f) || (c == g && c == d && a != h && a == i)) ? c : blend(a, c);
			diagonal = b;
		}
		else if (a == d)
		{
			// Both diagonals (or a flat square, where all of this gives A): the pairs around vote
			// for the colour that is rarer there, taken as the line
			right = blend(a, b);
			below = blend(a, c);
			// Pairs that are all B score +1 and pairs that are all A score -1. Three pairs of B
			// and one of A give r = 2, so A is taken as the line.
			int r = vote(a, b, g, e) + vote(a, b, k, f) + vote(a, b, h, n) + vote(a, b, l, o);
			// A tie gives no line, so the four pixels are blended.
			diagonal = (r > 0) ? a : (r < 0) ? b : blend(a, b, c, d);
		}
		else
		{
			// No diagonal line
			right = (a == c && a == f && b != e && b == j) ? a
					: (b == e && b == d && a != f && a == i) ? b : blend(a, b);
			below = (a == b && a == h && g != c && c == m) ? a
					: (c == g && c == d && a != h && a == i) ? c : blend(a, c);
			diagonal = blend(a, b, c, d);
		}
		// The top-left output is always the source pixel itself.
		out[0] = a;
		out[1] = right;
		out[2] = below;
		out[3] = diagonal;
	}

	/**
	 * 1 when the pair p, q is all b, -1 when it is all a, else 0.
	 */
	//-----------------------------------------------------------------------
	private static int vote(int a, int b, int p, int q)
	//-----------------------------------------------------------------------
	{
		return ((p == b && q == b) ? 1 : 0) - ((p == a && q == a) ? 1 : 0);
	}

	//-----------------------------------------------------------------------
	private static int blend(int a, int b)
	//-----------------------------------------------------------------------
	{
		// Halves each channel after clearing its low bit, so no bit shifts into the channel below.
		// The last term adds 1 back when both low bits are set: 3 and 1 give 2.
		return ((a & 0xFEFEFE) >> 1) + ((b & 0xFEFEFE) >> 1) + (a & b & 0x010101);
	}

	//-----------------------------------------------------------------------
	private static int blend(int a, int b, int c, int d)
	//-----------------------------------------------------------------------
	{
		// Each channel's top 6 bits are quartered separately. Four times 63 is 252, so the sum
		// cannot carry into the next channel.
		int high = ((a & 0xFCFCFC) >> 2) + ((b & 0xFCFCFC) >> 2) + ((c & 0xFCFCFC) >> 2) + ((d & 0xFCFCFC) >> 2);
		// The low 2 bits are summed (at most 12 per channel) before dividing, so 3, 3, 3, 2
		// averages down to 2.
		int low = ((a & 0x030303) + (b & 0x030303) + (c & 0x030303) + (d & 0x030303)) >> 2;
		// The mask drops bits shifted down from the channel above.
		return high + (low & 0x030303);
	}
}
