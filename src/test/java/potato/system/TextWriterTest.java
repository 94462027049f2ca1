package potato.system;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class TextWriterTest
{
	@Test
	public void fontSizeIsApplied()
	{
		// the same text at size 24 is far wider than at the Graphics' own size (12)
		assertTrue(inkWidth(24) > inkWidth(0) * 3 / 2);
	}

	@Test
	public void lineAfterOverflowIsInsideTheArea()
	{
		// room for two lines: the third clears the area and starts on its first line again
		final int h = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics().getHeight();
		// 2 * h + 12 holds two lines but not three.
		final BufferedImage image = new BufferedImage(200, 2 * h + 12, BufferedImage.TYPE_INT_RGB);
		final TextWriter writer = new TextWriter();
		writer.setGraphics(image.createGraphics());
		writer.setBounds(image.getWidth(), image.getHeight());
		writer.printLine("HHH", Color.white);
		writer.printLine("HHH", Color.white);
		writer.printLine("HHH", Color.white);
		// Any ink at all means the third line was drawn inside the image after the clear.
		assertTrue(inkWidth(image) > 0);
	}

	//-----------------------------------------------------------------------
	private static int inkWidth(int size)
	//-----------------------------------------------------------------------
	{
		final BufferedImage image = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
		final TextWriter writer = new TextWriter();
		writer.setGraphics(image.createGraphics());
		if (size > 0)
			writer.setFontSize(size);
		writer.setBounds(image.getWidth(), image.getHeight());
		writer.printLine("HHH", Color.white);
		return inkWidth(image);
	}

	// columns from the left edge to the last one with a lit pixel
	//-----------------------------------------------------------------------
	private static int inkWidth(BufferedImage image)
	//-----------------------------------------------------------------------
	{
		// TYPE_INT_RGB starts black, so an image with no text gives 0.
		int width = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xFFFFFF) != 0)
					width = Math.max(width, x + 1);
		return width;
	}
}
