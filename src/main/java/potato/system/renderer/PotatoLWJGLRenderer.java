package potato.system.renderer;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.GL_BGRA;
import static org.lwjgl.opengl.GL12.GL_UNSIGNED_INT_8_8_8_8_REV;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.awt.AWTGLCanvas;
import org.lwjgl.opengl.awt.GLData;

import potato.system.filter.PotatoNullFilter;

/**
 * Draws the filtered picture with OpenGL, in a canvas put in front of the applet. The canvas
 * is only ever drawn from the thread that calls render.
 */
public final class PotatoLWJGLRenderer extends Renderer
{
	// Held while a frame is drawn, and by PotatoAWTRenderer while it takes the canvas away
	static final Object LOCK = new Object();

	private int[] frameBuffer = null;
	private int width = 0;

	// Filtered picture, lines of textureWidth pixels, uploaded as the texture
	private int[] pixels = null;
	/**
	 * Fixed by init: the full frame at the filter's scale, whatever area each render draws.
	 */
	private int textureWidth = 0;
	private int textureHeight = 0;

	// Size of the picture being drawn
	private int pictureWidth = 0;
	private int pictureHeight = 0;

	private GLCanvas canvas = null;

	//-----------------------------------------------------------------------
	@SuppressWarnings("removal")
	public final void init(Container container, int[] frameBuffer, int width, int height)
	//-----------------------------------------------------------------------
	{
		if (filter == null)
			filter = new PotatoNullFilter();
		this.frameBuffer = frameBuffer;
		this.width = width;
		textureWidth = width * filter.scale;
		textureHeight = height * filter.scale;
		// Lines are textureWidth long even when a render fills fewer columns.
		pixels = new int[textureWidth * textureHeight];

		// The applet the canvas covers: the container itself in a browser, else its child
		Component applet = container;
		// If there are several Applet children, the last one is taken.
		for (Component component : container.getComponents())
		{
			if (component instanceof Applet)
				applet = component;
		}

		canvas = new GLCanvas(applet);
		// Not focusable, so keyboard focus stays with the components behind it.
		canvas.setFocusable(false);

		// Index 0 puts it in front of the applet. A BorderLayout would take it as its center:
		// give the center back, so the canvas keeps its own bounds
		LayoutManager layout = container.getLayout();
		// Read before the add, because adding with no constraint makes the canvas the new center
		// and replaces the old one.
		Component center = null;
		if (layout instanceof BorderLayout)
			center = ((BorderLayout) layout).getLayoutComponent(BorderLayout.CENTER);
		container.add(canvas, 0);
		if (layout instanceof BorderLayout)
		{
			// Removed from the layout only; the canvas stays in the container.
			layout.removeLayoutComponent(canvas);
			if (center != null)
				((BorderLayout) layout).addLayoutComponent(center, BorderLayout.CENTER);
		}
		container.validate();

		// Over the applet's top-left corner, where PotatoAWTRenderer draws too
		int x = (applet == container) ? 0 : applet.getX();
		int y = (applet == container) ? 0 : applet.getY();
		// The full scaled frame, not the applet's size.
		canvas.setBounds(x, y, textureWidth, textureHeight);
	}

	//-----------------------------------------------------------------------
	public final void setGraphics(Graphics graphics)
	//-----------------------------------------------------------------------
	{
		// Draws with OpenGL instead
	}

	//-----------------------------------------------------------------------
	public final void render(int x1, int y1, int x2, int y2)
	//-----------------------------------------------------------------------
	{
		// Shared with PotatoAWTRenderer.init, which removes the canvas under the same lock.
		synchronized (LOCK)
		{
			// Nothing to draw on before the canvas shows, or once it was taken away
			if (!canvas.isShowing())
				return;
			filter.apply(frameBuffer, width, x1, y1, x2, y2, pixels, textureWidth);
			pictureWidth = (x2 - x1) * filter.scale;
			pictureHeight = (y2 - y1) * filter.scale;
			// AWTGLCanvas.render runs initGL on its first call and then paintGL, on this thread.
			canvas.render();
		}
	}

	/**
	 * The OpenGL canvas; mouse events go on to the applet it covers.
	 */
	private final class GLCanvas extends AWTGLCanvas
	{
		private final Component applet;
		private int texture = 0;

		//-----------------------------------------------------------------------
		GLCanvas(Component applet)
		//-----------------------------------------------------------------------
		{
			// doubleBuffered is static because it runs before this instance exists.
			super(doubleBuffered());
			this.applet = applet;
			// Without this, AWT would not call processMouseEvent when no listener is registered.
			enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}

		//-----------------------------------------------------------------------
		public final void initGL()
		//-----------------------------------------------------------------------
		{
			GL.createCapabilities();
			// The texture is allocated once at full size with no data; paintGL only updates it.
			texture = glGenTextures();
			glBindTexture(GL_TEXTURE_2D, texture);
			// Without these the texture wants mipmaps and draws white
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
			// GL_RGB8 keeps no alpha, so the unused top byte of each int is ignored.
			glTexImage2D(GL_TEXTURE_2D, 0, GL_RGB8, textureWidth, textureHeight, 0, GL_BGRA,
					GL_UNSIGNED_INT_8_8_8_8_REV, (int[]) null);
			glEnable(GL_TEXTURE_2D);
			// Black fills the part of the canvas the quad does not cover.
			glClearColor(0, 0, 0, 1);
		}

		//-----------------------------------------------------------------------
		public final void paintGL()
		//-----------------------------------------------------------------------
		{
			// 0x00RRGGBB ints are BGRA bytes in little-endian order
			glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, textureWidth, pictureHeight, GL_BGRA,
					GL_UNSIGNED_INT_8_8_8_8_REV, pixels);

			// Pixel coordinates, y down
			glViewport(0, 0, getWidth(), getHeight());
			glMatrixMode(GL_PROJECTION);
			glLoadIdentity();
			// With top 0 and bottom at the height, y grows downward to match AWT.
			glOrtho(0, getWidth(), getHeight(), 0, -1, 1);
			glClear(GL_COLOR_BUFFER_BIT);

			// The fraction of the texture that holds this picture: 512 of 640 columns gives u =
			// 0.8.
			float u = pictureWidth / (float) textureWidth;
			float v = pictureHeight / (float) textureHeight;
			// Drawn at the picture's own size, so one texel maps to one pixel.
			glBegin(GL_QUADS);
			glTexCoord2f(0, 0);
			glVertex2f(0, 0);
			glTexCoord2f(u, 0);
			glVertex2f(pictureWidth, 0);
			glTexCoord2f(u, v);
			glVertex2f(pictureWidth, pictureHeight);
			glTexCoord2f(0, v);
			glVertex2f(0, pictureHeight);
			glEnd();
			// Needed because the context is double buffered; without it nothing shows.
			swapBuffers();
		}

		//-----------------------------------------------------------------------
		public final void paint(Graphics g)
		//-----------------------------------------------------------------------
		{
			// Drawn by render only
		}

		//-----------------------------------------------------------------------
		public final void update(Graphics g)
		//-----------------------------------------------------------------------
		{
		}

		//-----------------------------------------------------------------------
		protected final void processMouseEvent(MouseEvent e)
		//-----------------------------------------------------------------------
		{
			// Converted to the applet's coordinates, so the applet gets clicks as if the canvas
			// were not there.
			applet.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, applet));
		}

		//-----------------------------------------------------------------------
		protected final void processMouseMotionEvent(MouseEvent e)
		//-----------------------------------------------------------------------
		{
			// Movement and drags are passed on in the same way.
			applet.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, applet));
		}
	}

	//-----------------------------------------------------------------------
	private static GLData doubleBuffered()
	//-----------------------------------------------------------------------
	{
		GLData data = new GLData();
		// Each frame is drawn off-screen and shown whole at swapBuffers.
		data.doubleBuffer = true;
		return data;
	}
}
