package potato.system.renderer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import org.lwjgl.opengl.awt.AWTGLCanvas;

import potato.system.filter.PotatoNullFilter;

/**
 * Draws the filtered picture with AWT, on the Graphics it is given.
 */
public final class PotatoAWTRenderer extends Renderer
{
	private int[] frameBuffer = null;
	private int width = 0;

	// The filter writes straight into the image's pixels
	private BufferedImage image = null;
	private int[] pixels = null;

	private Graphics graphics = null;

	//-----------------------------------------------------------------------
	public final void init(Container container, int[] frameBuffer, int width, int height)
	//-----------------------------------------------------------------------
	{
		// Without a filter, the picture is copied at scale 1.
		if (filter == null)
			filter = new PotatoNullFilter();
		this.frameBuffer = frameBuffer;
		this.width = width;
		// Sized for the whole frame at the filter's scale. A smaller area uses only the top-left
		// part.
		image = new BufferedImage(width * filter.scale, height * filter.scale, BufferedImage.TYPE_INT_RGB);
		// The image's own backing array, so apply writes into the picture with a stride of the
		// image width.
		pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

		// A canvas left by PotatoLWJGLRenderer would hide this picture: take it away, once it is
		// done with the frame it may be drawing
		synchronized (PotatoLWJGLRenderer.LOCK)
		{
			// Taken under the lock, so the canvas is not removed in the middle of a frame.
			for (Component component : container.getComponents())
			{
				if (component instanceof AWTGLCanvas)
					container.remove(component);
			}
		}
	}

	//-----------------------------------------------------------------------
	public final void setGraphics(Graphics graphics)
	//-----------------------------------------------------------------------
	{
		this.graphics = graphics;
	}

	//-----------------------------------------------------------------------
	public final void render(int x1, int y1, int x2, int y2)
	//-----------------------------------------------------------------------
	{
		// Nothing is drawn until setGraphics gives a target.
		if (graphics == null)
			return;
		filter.apply(frameBuffer, width, x1, y1, x2, y2, pixels, image.getWidth());
		int w = (x2 - x1) * filter.scale;
		int h = (y2 - y1) * filter.scale;
		// Copies just the filtered area: 256x224 at scale 2 draws 512x448 from the top-left
		// corner.
		graphics.drawImage(image, 0, 0, w, h, 0, 0, w, h, null);
	}
}
