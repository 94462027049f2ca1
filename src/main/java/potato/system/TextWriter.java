package potato.system;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Print lines of text on the screen
 */
public final class TextWriter
{
	Graphics g;
	Color c;
	Font f = null;
	FontMetrics fm = null;

	private final static int LINE_SPACING = 8;
	private final static int PADDING = 8;

	/**
	 * Set the Graphics context to draw with
	 */
	public final void setGraphics(final Graphics graphics)
	{
		g = graphics;
		f = g.getFont();
		fm = g.getFontMetrics();
	}

	/// Text area size
	private int width;
	private int height;

	public final void setBounds(final int w, final int h)
	{
		width = w;
		height = h;
		clear();
	}

	public final void setFontSize(final int size)
	{
		// deriveFont(int) would set the style: the size is a float
		f = f.deriveFont((float) size);
		g.setFont(f);
		fm = g.getFontMetrics();
	}

	private int cursorX;
	private int cursorY;

	public final void printLine(final String text, final Color color)
	{
		c = color;
		g.setColor(c);
		g.drawString(text, cursorX, cursorY);
		cursorX = 0;
		// Each line advances by the font height plus LINE_SPACING; overflowing the area clears it,
		// which puts the cursor back on the first line.
		cursorY += (fm.getHeight() + LINE_SPACING);

		if (cursorY > height)
		{
			clear();
		}
	}

	private void printText(final String text)
	{
		g.drawString(text, cursorX, cursorY);
		cursorX += fm.stringWidth(text);
		// Wrapping happens after drawing, so the text that crosses the right edge is still drawn
		// in full.
		if (cursorX > width)
		{
			cursorX = 0;
			cursorY += (fm.getHeight() + LINE_SPACING);
			if (cursorY > height)
			{
				clear();
			}
		}
	}

	public final void clear()
	{
		final Color oldColor = c;
		g.setColor(Color.black);
		g.fillRect(0, 0, width, height);
		g.setColor(oldColor);
		cursorX = 0;
		fm = g.getFontMetrics();
		// The cursor starts one font height down because drawString places text by its baseline.
		cursorY = fm.getHeight();
	}
}
