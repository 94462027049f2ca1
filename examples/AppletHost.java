import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import potato.system.PotatoMultiApplet;

/**
 * Example host for PotatoMultiApplet: does what a browser's plug-in did, and no more. It puts
 * the applet in a Frame, answers its parameters (driver, rom, filter, renderer, sound,
 * loadRomURL, actionURL, login, bios) from name=value arguments, then calls setStub, init and
 * start.
 *
 * Run: java -cp target/classes:DEPENDENCIES examples/AppletHost.java driver=PotatoArcade rom=minivadr.zip ...
 */
@SuppressWarnings("removal")
public final class AppletHost
{
	public static void main(String[] args)
	{
		final Map<String, String> params = new HashMap<>();
		// Each argument is split at its first '=', so a value may itself contain '='. An argument
		// without '=' throws StringIndexOutOfBoundsException, and a repeated name keeps its last
		// value.
		for (String arg : args)
			params.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));

		// init finds its frame from the applet, so the applet is in the shown frame first
		final PotatoMultiApplet applet = new PotatoMultiApplet();
		final Frame frame = new Frame("PotatoArcade applet")
		{
			// as a browser's frame does, the focus goes on to the applet
			public void requestFocus()
			{
				applet.requestFocus();
			}
		};
		frame.add(applet);
		frame.setSize(750, 550);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}
		});
		frame.setVisible(true);

		applet.setStub(new AppletStub()
		{
			// A parameter not given on the command line comes back as null.
			public String getParameter(String name) { return params.get(name); }
			public boolean isActive() { return true; }
			// The stub reports no document base, no code base and no applet context.
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		applet.init();
		applet.start();
	}
}
