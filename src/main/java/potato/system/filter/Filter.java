package potato.system.filter;

/**
 * Turns the visible area of the frame buffer (0x00RRGGBB ints) into output pixels at the
 * filter's scale. Each subclass gives the scale*scale output pixels of one source pixel.
 */
public abstract class Filter
{
	// Output pixels per source pixel, along each side
	public final int scale;

	// Output of the current source pixel, row by row
	private final int[] out;

	// Source and its visible area (inclusive), set by apply
	private int[] src;
	/**
	 * right and bottom are inclusive, so pixel() clamps to the last visible column and line.
	 */
	private int width, left, top, right, bottom;

	//-----------------------------------------------------------------------
	protected Filter(int scale)
	//-----------------------------------------------------------------------
	{
		this.scale = scale;
		// One buffer is reused for every source pixel, so filter must write all scale*scale
		// entries on each call.
		this.out = new int[scale * scale];
	}

	/**
	 * Filters the area x1..x2-1, y1..y2-1 of src (width pixels a line) into dst, whose lines are
	 * stride pixels long; the area's top-left pixel lands at dst[0].
	 */
	//-----------------------------------------------------------------------
	public final void apply(int[] src, int width, int x1, int y1, int x2, int y2, int[] dst, int stride)
	//-----------------------------------------------------------------------
	{
		// pixel() reads these fields while filter runs, so an instance serves one apply at a time.
		this.src = src;
		this.width = width;
		left = x1;
		top = y1;
		right = x2 - 1;
		bottom = y2 - 1;

		// An empty area (x2 <= x1 or y2 <= y1) writes nothing to dst.
		for (int y = y1; y < y2; y++)
		{
			for (int x = x1; x < x2; x++)
			{
				filter(x, y, out);
				// Top-left of this pixel's block: with scale 2, stride 640 and offset (3, 1), o =
				// 1*2*640 + 3*2 = 1286.
				int o = (y - y1) * scale * stride + (x - x1) * scale;
				// Entry i goes to row i/scale and column i%scale of the block. With scale 2, i = 3
				// lands at row 1, column 1.
				for (int i = 0; i < out.length; i++)
					dst[o + (i / scale) * stride + i % scale] = out[i];
			}
		}
	}

	/**
	 * Writes the output pixels of source pixel (x, y) into out, row by row.
	 */
	protected abstract void filter(int x, int y, int[] out);

	/**
	 * Source pixel at (x, y), clamped to the visible area.
	 */
	//-----------------------------------------------------------------------
	protected final int pixel(int x, int y)
	//-----------------------------------------------------------------------
	{
		x = (x < left) ? left : (x > right) ? right : x;
		y = (y < top) ? top : (y > bottom) ? bottom : y;
		return src[y * width + x];
	}
}
