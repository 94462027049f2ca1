package potato.system.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FilterTest
{
	private static final int W = 0xFFFFFF, K = 0x000000;

	// Filters the area x1..x2-1, y1..y2-1 of src into a compact output
	private static int[] apply(Filter f, int[] src, int width, int x1, int y1, int x2, int y2)
	{
		// The output width is the area's width times the scale, with no margin.
		int stride = (x2 - x1) * f.scale;
		int[] dst = new int[stride * (y2 - y1) * f.scale];
		f.apply(src, width, x1, y1, x2, y2, dst, stride);
		return dst;
	}

	// The 2x2 output block of source pixel (x, y), in a 2x output of stride pixels
	private static int[] block(int[] out, int stride, int x, int y)
	{
		// For example, pixel (1, 1) at stride 4 gives o = 2*4 + 2 = 10, so the block is out[10],
		// out[11], out[14], out[15].
		int o = 2 * y * stride + 2 * x;
		return new int[] { out[o], out[o + 1], out[o + stride], out[o + stride + 1] };
	}

	@Test
	public void neighboursAreClampedToVisibleArea()
	{
		// Gives the up-left and down-right neighbours, then the pixel itself twice
		Filter probe = new Filter(2)
		{
			protected void filter(int x, int y, int[] out)
			{
				out[0] = pixel(x - 1, y - 1);
				out[1] = pixel(x + 1, y + 1);
				out[2] = out[3] = pixel(x, y);
			}
		};
		int[] src = new int[16];
		for (int i = 0; i < 16; i++)
			src[i] = i;
		// The area is (1,1)-(2,2) of a 4x4 grid in which each value is its own index.
		int[] out = apply(probe, src, 4, 1, 1, 3, 3);
		// pixel() takes source coordinates clamped to the area. For pixel 5, the up-left 0 becomes
		// 5; for pixel 10, the down-right 15 becomes 10.
		assertArrayEquals(new int[] { 5, 10, 5, 5 }, block(out, 4, 0, 0));
		assertArrayEquals(new int[] { 5, 10, 10, 10 }, block(out, 4, 1, 1));
	}

	@Test
	public void nullCopiesVisibleArea()
	{
		int[] src = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		// The area from (1,1) of a 3x3 grid is 5, 6 over 8, 9.
		assertArrayEquals(new int[] { 5, 6, 8, 9 }, apply(new PotatoNullFilter(), src, 3, 1, 1, 3, 3));
	}

	@Test
	public void doubleMakesBlocks()
	{
		int[] src = { 1, 2, 3, 4 };
		assertArrayEquals(new int[] {
				1, 1, 2, 2,
				1, 1, 2, 2,
				3, 3, 4, 4,
				3, 3, 4, 4 }, apply(new PotatoDoubleFilter(), src, 2, 0, 0, 2, 2));
	}

	@Test
	public void scale2xFollowsDiagonalEdge()
	{
		int[] src = {
				W, W, W,
				W, W, K,
				W, K, K };
		int[] out = apply(new PotatoScale2xFilter(), src, 3, 0, 0, 3, 3);
		// E3 takes F where H == F across the edge, E0 takes D where D == B
		assertArrayEquals(new int[] { W, W, W, K }, block(out, 6, 1, 1));
		assertArrayEquals(new int[] { W, K, K, K }, block(out, 6, 2, 1));
		// Flat areas, with clamped edges, stay flat
		assertArrayEquals(new int[] { W, W, W, W }, block(out, 6, 0, 0));
		assertArrayEquals(new int[] { K, K, K, K }, block(out, 6, 2, 2));

		// A lone dot has no edge: it stays a 2x2 block
		int[] dot = { W, W, W, W, K, W, W, W, W };
		assertArrayEquals(new int[] { K, K, K, K }, block(apply(new PotatoScale2xFilter(), dot, 3, 0, 0, 3, 3), 6, 1, 1));
	}

	@Test
	public void tvDarkensEverySecondLine()
	{
		int[] src = { 0x81C3E5, 0x204060 };
		assertArrayEquals(new int[] {
				0x81C3E5, 0x81C3E5,
				0x406172, 0x406172,
				0x204060, 0x204060,
				0x102030, 0x102030 }, apply(new PotatoTVFilter(), src, 1, 0, 0, 1, 2));
	}

	@Test
	public void saiKeepsSourceAndBlends()
	{
		// Source pixels stay at even positions, x1/y1 offset respected
		int[] src = new int[16];
		for (int i = 0; i < 16; i++)
			src[i] = i * 0x0F0F0F + 0x010203;
		int[] out = apply(new Potato2xSAIFilter(), src, 4, 1, 1, 4, 4);
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 3; x++)
				assertEquals(src[(y + 1) * 4 + x + 1], out[2 * y * 6 + 2 * x]);

		// Between red and blue: the right and diagonal outputs blend them
		int[] edge = apply(new Potato2xSAIFilter(), new int[] { 0xFF0000, 0x0000FF }, 2, 0, 0, 2, 1);
		// Each channel is (0xFF + 0) / 2 = 0x7F, rounded down. The left column keeps red.
		assertArrayEquals(new int[] { 0xFF0000, 0x7F007F, 0xFF0000, 0x7F007F }, block(edge, 4, 0, 0));

		// A flat area stays flat
		int[] flat = { 7, 7, 7, 7, 7, 7, 7, 7, 7 };
		for (int p : apply(new Potato2xSAIFilter(), flat, 3, 0, 0, 3, 3))
			assertEquals(7, p);
	}
}
