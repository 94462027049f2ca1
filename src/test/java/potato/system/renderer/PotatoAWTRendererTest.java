package potato.system.renderer;

import static org.junit.Assert.assertEquals;

import java.awt.Panel;
import java.awt.image.BufferedImage;

import org.junit.Test;

import potato.system.filter.PotatoDoubleFilter;

public class PotatoAWTRendererTest
{
	@Test
	public void drawsFilteredPixels()
	{
		int[] frameBuffer = new int[4 * 3];
		// 12 * 0x102030 = 0xC18240 still fits 24 bits, so every pixel is distinct.
		for (int i = 0; i < frameBuffer.length; i++)
			frameBuffer[i] = 0x102030 * (i + 1);

		PotatoAWTRenderer renderer = new PotatoAWTRenderer();
		renderer.filter = new PotatoDoubleFilter();
		renderer.init(new Panel(), frameBuffer, 4, 3);
		// A first full frame fills the whole image
		renderer.setGraphics(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB).createGraphics());
		renderer.render(0, 0, 4, 3);

		BufferedImage screen = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
		renderer.setGraphics(screen.createGraphics());
		// The area x 1..3 is 3 source columns, or 6 output columns, so columns 6 and 7 stay black.
		renderer.render(1, 0, 4, 3);

		// The visible area starts at source x 1, each pixel a 2x2 block
		assertEquals(frameBuffer[1 * 4 + 1], screen.getRGB(0, 2) & 0xFFFFFF);
		assertEquals(frameBuffer[1 * 4 + 2], screen.getRGB(3, 3) & 0xFFFFFF);
		// Nothing drawn past the visible area's width, even what the image still holds
		assertEquals(0, screen.getRGB(6, 0) & 0xFFFFFF);
	}
}
