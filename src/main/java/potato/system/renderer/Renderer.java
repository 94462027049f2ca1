package potato.system.renderer;

import java.awt.Container;
import java.awt.Graphics;

import potato.system.filter.Filter;

/**
 * Draws the frame buffer on screen through a filter.
 */
public abstract class Renderer
{
	// Set before init
	public Filter filter;

	/**
	 * Prepares to draw frameBuffer (width*height 0x00RRGGBB ints) in container.
	 */
	public abstract void init(Container container, int[] frameBuffer, int width, int height);

	/**
	 * Gives the Graphics to draw on, for the renderers that use one.
	 */
	public abstract void setGraphics(Graphics graphics);

	/**
	 * Draws the area x1..x2-1, y1..y2-1 of the frame buffer.
	 */
	public abstract void render(int x1, int y1, int x2, int y2);
}
