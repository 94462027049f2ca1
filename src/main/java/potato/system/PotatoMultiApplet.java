package potato.system;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import potato.driver.PotatoDriver;
import potato.system.loader.LoadTask;

/**
 * Main applet class, responsible of system loading, init and start
 */
public final class PotatoMultiApplet extends Applet 
	implements FocusListener, ActionListener, MouseListener,
			   WindowListener, Runnable
{
	// media tracker
	MediaTracker tracker;
	
	// current system
	protected EmulatorRunner system = null;
	// hashtable for init
	protected Hashtable hashParams = new Hashtable(); 
	// hashtable for key mappings
	protected Hashtable hashKeys = new Hashtable();
	// current running thread
	protected Thread _thread = null;
	
	// inititialisation flag
	public boolean isInited = false;
	
	// toolkit, used to create the logo images
	Toolkit toolkit = Toolkit.getDefaultToolkit();
	// urls for the logo images
	public URL imgURL = this.getClass().getClassLoader().getResource("potato/resources/potato.gif");
	public URL img2URL = this.getClass().getClassLoader().getResource("potato/resources/potatoarcade.jpg");
	
	// status text
	String statusText = null;
	// images
	Image logo;
	Image logo2;
	
	// frame containing the applet
	public Frame f = null;
	
	// popup menu
	PopupMenu menu = null;
	MenuItem itemLoad; 			// load a state 
	MenuItem itemSave; 			// save a state
	MenuItem itemChangeControls;// change controller keys
	MenuItem itemReset;			// reset the emulator
	MenuItem itemScreenshot; // take a screenshot
	MenuItem itemToggleSound;	// toggle global sound
	MenuItem itemTogglePaused;
	MenuItem itemCheats;
	MenuItem itemCopyright; 	// show copyright notice
	
	// applet ? or swing containee ?
	protected boolean isApplet = true;
	
	private boolean priorPauseStatus = false;
	
	Graphics graphics = getGraphics();
	
	// text output at init
	Vector consoleOutput = new Vector();
	
	// text output at runtime
	TextWriter console = new TextWriter();
	
	
	static final String[] paramsStrings = new String[]
	                                                 {
			"driver", 
			"bios", "rom",
			"renderer",
			"sound",
			"loadRomURL",
			"actionURL", 
			"login",
			"filter",
	                                                 };
		
	public boolean hasFocus = false;
	
	public final Object getSelf()
	{
		return this;
	}
	
	/**
	 * Main constructor, initializes applet's ROM loading descriptor
	 */
	public PotatoMultiApplet()
	{
		// this is an applet
		isApplet = true;
		
		// emulator runner that will run in a thread
		system = new EmulatorRunner(this);
	}
	
	/**
	 * Main constructor for Swing-ness
	 * 
	 * @param frame
	 */
	public PotatoMultiApplet(Frame frame)
	{
		// this is a JFrame
		isApplet = false;
		
		// create a new frame
		f = new Frame();
		
		// emulator runner that will run in a thread
		system = new EmulatorRunner(this);
	}

	private void drawConsole(int w, int h)
	{	
		try
		{
			if(console != null)
			{
				// The console is redrawn from scratch on every paint, so lines added to
				// consoleOutput since the last paint appear without separate bookkeeping.
				console.setFontSize(24);
				console.setBounds(w, h);
				console.clear();
				
				// a copy, since the loader thread adds lines while this paints
				for(Object o : consoleOutput.toArray())
				{
					// Entries are added only as Strings; the null check lets a cleared or sparse
					// vector draw nothing instead of throwing.
					final String text = (o != null) ? (String)o : null;
					if(text != null)
					{
						console.printLine(text, Color.red);
					}
				}
			}
		}
		catch(Exception e)
		{
			// console errors are ignored
		}
	}
	
	/**
	 * Paint method for AWT's stuff, called by frame's state
	 */
	@Override
	public final void paint(final Graphics g)
	{
		// need to paint something on the backbuffer
		if(g == null || system == null)
			return;
		
		final Dimension d = getSize();
		final int w = (int)d.getWidth();
		final int h = (int)d.getHeight();
		final Graphics2D g2 = (Graphics2D)g;
		
		// draw console on the back buffer
		drawConsole(w, h - 10);
		
		// State values used in this class: 0 before init, 1 after init (loading), 3 running, 4
		// paused. Any other value paints nothing here.
		switch(system.state)
		{
			case EmulatorRunner.STATE_NONE: // no system yet
			{
				g2.setColor(Color.black);
				g2.fillRect(0, 0, w, h);
			}
			break;
			
			case 1: // initialized
			{
				g2.setColor(Color.black);
				// Only the bottom 10-pixel strip is cleared, so the console text above it stays
				// visible while loading.
				g2.fillRect(0, h - 10, w, h);
				
				// draw PotatoArcade logo
				if(logo != null)
					g2.drawImage(logo, w - logo.getWidth(null), h - logo.getHeight(null) - 10, null);
			}
			break;

			case EmulatorRunner.STATE_PAUSED: // paused
			{
				g2.setColor(Color.red);
	        	// With a 700-pixel-wide window the text starts at x = 350, so it begins at the
	        	// centre rather than being centred on it.
	        	g2.setFont(g2.getFont().deriveFont(36f));
                g2.drawString("PAUSED", w / 2 , h / 2);
			}
			break;
		}// [end-switch]
	}// [end-paint]

	/**
	 * Update method for AWT's stuff, autodirected to paint
	 */
	@Override
	public final void update(final Graphics g)
	{
		// just call paint()
		paint(g);
	}

	/**
	 * Method used to get a parameter from the applet or from the given hashtable
	 */
	private static String getParam(
			final PotatoMultiApplet applet, 
			final Hashtable hash,
			final String key)
	{
		// Inside a browser the parameters always come from the applet tags, and the hashtable is
		// ignored.
		if(applet.isApplet)
		{
			return applet.getParameter(key);
		}
		else
		{
			// check if there's something in the given hashtable
			if(hash != null)
			{
				// A missing key and a key with no hashtable both give null, so callers only ever
				// test for null.
				if(hash.get(key) != null) 
					return (String)hash.get(key);
					
				// error case
				return null;
			}// end if [hash exists]
		}// [end-else]
		
		// defaut parameter
		return null;
	}
		
	/**
	 * Method used to insert a parameter from the applet or the hashtable 
	 * into the hashtable
	 */
	private static void copyParam(
			final PotatoMultiApplet applet, 
			final Hashtable hash,
			final String key)
	{
		// try to retrieve the parameter
		String value = getParam(applet, hash, key); 
		
		// check if it's not null
		if(value != null)
		{
			// In standalone mode this re-puts a value read from the same table; in applet mode it
			// copies the tag value into hashParams so later code can read one place.
			hash.put(key, value);
		}// [end-if]
	}
	
	/**
	 * Insert a couple key / value in a hashtable, if the value is not null
	 */
	final static void putParam(
			final Hashtable hash,
			final String key,
			final String value)
	{
		if(value != null)
			hash.put(key, value);
	}
	
	/**
	 * Applet initialization method, does NOT start the main thread
	 */
	@Override
	public final void init()
	{
		// check if this is an applet
		if(isApplet)
		{
			// find the frame containing this applet
			f = SystemHelper.findFrame(this);
		}
		else 
		{
			// frame has already been created here
			f.addWindowListener(this);
			// The standalone path builds its own frame, sized and centred here before the applet
			// is added to it.
			f.setTitle("PotatoArcade - Version 0.0.4 - Running....");
			f.setSize(750, 550);
			f.setLocationRelativeTo(null);
			f.add(this);
		}
			
		// Create a tracker
		tracker = new MediaTracker (this);
	
		// Create the images and added them to the tracker
		logo = toolkit.createImage(imgURL);
		tracker.addImage (logo, 1);
		
		logo2 = toolkit.createImage(img2URL);
		tracker.addImage (logo2, 2);
		
		// wait the images to become ready
		try 
	     { 
			// Waiting on each ID and then on all makes init block until both logos load or fail.
			// An interrupt skips the remaining waits but init carries on.
			tracker.waitForID (1); 
	    	tracker.waitForID (2);
			tracker.waitForAll ();
			
			// add debugging output
			consoleOutput.addElement(
					"Applet initialization, waiting for resources to become ready...");
	     }// end try 
	    catch (java.lang.InterruptedException error) 
	     { 
	    	consoleOutput.addElement(
	    		"Unable to load resources, system init will continue however...");
	     }
	     
		// The frame is shown only after the images are ready, so the first paint can already draw
		// the logo.
		if(!isApplet)
		{
			f.setVisible(true);
		}
		
		// get graphics for standalone app
		if(graphics == null)
			graphics = this.getGraphics();
		
		// set console graphics from graphics
		if(console != null)
			console.setGraphics(graphics);
		
		// set frame for helper methods
		final Frame frm = f;
		// This must run before the loading thread starts, because the helper methods use the main
		// frame as their parent window.
		SystemHelper.setMainFrame(frm);
	    
	    // request focus
	    if(frm != null)
	    {
	    	consoleOutput.addElement("Requesting focus...");
	    	frm.requestFocus();
	    }
	    
	    // add components
	    this.setLayout(new BorderLayout());
			    
	    // system ready to work
	    system.state = 1;
	    
	    // debugging output
	    consoleOutput.addElement("System initialized succesfully !");
	    consoleOutput.addElement("ROM Loading process starting...");
	}

	/**
	 * Applet start method
	 */
	@Override
	public final void start()
	{
		(new Thread(this)).start();
	} // end start ()
	
	/**
	 * The menu is built after the parameters are copied, because the login parameter decides which
	 * entries it shows.
	 */
	private void buildMenu()
	{
	    menu = new PopupMenu();
	    itemLoad = new MenuItem("Load State");
	    itemSave = new MenuItem("Save State");
	    itemChangeControls = new MenuItem("Change Controls");
	    itemReset = new MenuItem("Reset");
	    itemScreenshot = new MenuItem("Take screenshot");	    
	    itemToggleSound = new MenuItem("Toggle Sound");
	    itemTogglePaused = new MenuItem("Toggle Pause");
	    itemCheats = new MenuItem("Cheats");
	    itemCopyright = new MenuItem("Copyright Info");
	    
		// show or not 'save' and 'load' depending on login availability
		final String loginInfo = 
			getParam(this, hashParams, "login");
		
		// A non-empty login shows the state items, and an empty login hides them. With no login at
		// all they are shown only outside a browser.
		if(loginInfo != null)
		{
			if(!(loginInfo.equalsIgnoreCase("")))
			{
				// add state functions to the menu
			    menu.add(itemLoad);
			    menu.add(itemSave);
			    menu.addSeparator();
			}// end if
		}// end if 
		else
		{
			// without login, only show them when not running as an applet
			if(!isApplet)
			{
			    menu.add(itemLoad);
			    menu.add(itemSave);
			    menu.addSeparator();
			}
		}
			
		// add options and copyright, always available
	    menu.add(itemChangeControls);
	    menu.add(itemReset);
	    menu.add(itemScreenshot);
	    menu.add(itemToggleSound);
	    menu.addSeparator();
	    menu.add(itemCopyright);
	    
	    // add listener
	    menu.addActionListener(this);
		}
	
		/**
		 * The bar width is proportional to bytes read. For example, w = 700, loaded = 50, total =
		 * 200 gives a 175-pixel bar. Returning early when total is 0 prevents division by zero.
		 */
		private void drawProgress(int loaded, int total)
		{
			if(total == 0)
				return;
				
			// be sure graphics is not null
			if(graphics == null)
				graphics = getGraphics();
				
			// non-locking test
			if(graphics == null)
				return;
				
			final Dimension d = getSize();
			final int w = (int)d.getWidth();
			final int h = (int)d.getHeight();
				
			graphics.setColor(Color.red);		
			graphics.fillRect(0, h - 10, ((w * loaded) / total), 10);
		}
	
		/**
		 * Called when the Applet is started, in a separate thread; loads the
		 * ROMs and starts the emulator thread
		 */
		public final void run()
		{		    
			System.out.println("PotatoMultiApplet start");
			
			// in any case, run Garbage Collector
	    System.gc();
		    
		    // A second start() while a previous emulator thread is alive waits for it to finish,
		    // so two runners never share the same system object.
		    if(_thread != null)
		    {
		    	consoleOutput.addElement(
		    			"Previous applet still active detected, killing it !");
		    	
		    	// wait for the previous thread to end
				try 
				{ 
					_thread.join();
				} 
				catch(Exception e) { }
				
				_thread = null;		    // force GC 
				System.gc();
		    }// end if(thread != null) 
		    
		    // fill hashtable for parameters
		    for(String key : paramsStrings)
		    	copyParam(this, hashParams, key);
	    
		    // put default key mappings into the parameters
		    SystemHelper.putDefaultKeyMap(hashParams);
		    
		    // fill hashtable for key mappings, with default config
			for(String key : EmulatorRunner.BUTTON_NAMES)
			{
				// retrieve the value of parameters...
				if(isApplet)
				{
					// try to retrieve value
					final String getKeyParam = getParameter(key); 
					
					// An applet tag for a button overrides the default mapping put in just above.
					if(getKeyParam != null)
						hashParams.put(key, getParameter(key)); 
				}
							
				final String value = ((String)hashParams.get(key)); 
				if(value != null)
				{
					final Integer keyCode = SystemHelper.getKeyCode(value);
					// A mapping whose name has no key code is skipped rather than stored as null,
					// because a Hashtable cannot hold a null value.
					if(keyCode != null)
					{
						System.out.println("Init put : " + key + " = " + keyCode);
						hashKeys.put(key, keyCode);
					}
				}
			}
	    
			// set emulator system for auxiliary utilities
			SystemHelper.setEmulator(system);
			
			// A missing or unrecognised "sound" value parses as false, and the normalised string
			// is written back so the menu toggle reads "true" or "false".
			final boolean soundIsOn = 
					Boolean.valueOf(getParam(this, hashParams, "sound")).booleanValue();
			
			// add global sound flag
			hashParams.put("sound", String.valueOf(soundIsOn));
			
			// configure the system with parameters
			system.configure(hashParams, hashKeys);
			
			// build menu just a few instants before actually launching the emulator
			buildMenu();
			add(menu);
		
			// get frame for listeners...
			Frame frm = (isApplet) ? SystemHelper.findFrame(this) : f;
			
			if(frm != null)
			{
				// add focus listener
				frm.addFocusListener(this);
				frm.requestFocus();
			}
			
			// add key listener to register key events
			if(isApplet)
			{
				addKeyListener(system);
			}// end if [applet]
			else 
			{
				// In standalone mode frm is f, which is set in the constructor. Keys go to the
				// frame rather than to the applet component.
				frm.addKeyListener(system);
			}
			
			// mouse listener
			addMouseListener(this);
			
			// mouse position and buttons go to the running driver
			final MouseInputHandler mouseHandler = new MouseInputHandler(system.driver);
			addMouseListener(mouseHandler);
			addMouseMotionListener(mouseHandler);
			
			// set visible flag
			setVisible(true);
	    
			// load system params
			String driverName = getParam(this, hashParams, "driver");
			String biosFile = getParam(this, hashParams, "bios");
			String gameFile = getParam(this, hashParams, "rom");
			String loadRomURL = getParam(this, hashParams, "loadRomURL");
			String parentRom = system.romPath;

			// put in console output
			consoleOutput.addElement("Parameters read successfully...");
			
			// load BIOS
			LoadTask loadBiosTask = null;
			// Load order is BIOS, then parent ROM, then main game. Each stage busy-waits on its
			// task's done flag while redrawing the progress bar, and any failure ends the process.
			if(biosFile != null)
			{				
				consoleOutput.addElement("Loading BIOS...");
				
				consoleOutput.addElement("Loading BIOS...");
				loadBiosTask = new potato.system.loader.RomLoadTask(
						system, loadRomURL, driverName, biosFile);
				
				// mark this task as the BIOS load
				loadBiosTask.isBios = true;
				
				// wait loading to finish to count it
				while(!loadBiosTask.done)
				{
					drawProgress(SystemHelper.getBytesRead(), EmulatorRunner.getRomBufferSize());
					Thread.yield();
				}

				if(loadBiosTask.success)
				{
					consoleOutput.addElement("BIOS " + biosFile + " successfully loaded");
				}				
				else 
				{
					consoleOutput.addElement("FATAL ERROR : BIOS " + biosFile + " failed");
					System.exit(-1);
				}
			}// end if(biosFile != null)

			// try to load parent ROM (if this game is a clone of another)
			LoadTask loadParentTask = null;
			if(parentRom != null)
			{
				consoleOutput.addElement("Loading ROM (parent game)...");
				
				loadParentTask = new potato.system.loader.RomLoadTask(
						system, loadRomURL, driverName, parentRom);
				
				// use the loadTask as a status indicator
				while(!loadParentTask.done)
				{
					drawProgress(SystemHelper.getBytesRead(), EmulatorRunner.getRomBufferSize());
					Thread.yield();
				}
				
				if(loadParentTask.success)
				{
					consoleOutput.addElement("Parent ROM " + parentRom + " successfully loaded");
				}// end if(loadParentTask.success)				
				else 
				{
					consoleOutput.addElement("Parent ROM " + parentRom + " failed, exiting");
					System.exit(-1);
				}
			}// end if(parentRom != null)

			// load the game we want
			final potato.system.loader.LoadTask loadTask 
				= new potato.system.loader.RomLoadTask(system, loadRomURL, driverName, gameFile);
			
			// put in console output
			consoleOutput.addElement("Loading ROM (main game)...");

			while(!loadTask.done)
			{
				drawProgress(SystemHelper.getBytesRead(), EmulatorRunner.getRomBufferSize());
				Thread.yield();
			}

			if(loadTask.success)
			{
				consoleOutput.addElement("Main ROM " + gameFile + " successfully loaded");
			}// end if(loadTask.success)				
			else 
			{
				consoleOutput.addElement("Main ROM " + gameFile + " failed, exiting");
				System.exit(-1);
			}
			
			// RESET emulation system
			system.reset();
			
			// putting emulator in running state
			consoleOutput.addElement("Starting emulation !");
			// State 3 is set before the runner thread starts, so the thread sees a running system
			// from its first frame.
			system.state = 3;
	    
			// reset the console
			consoleOutput.clear();
			
			// start a new thread to launch it 
			_thread = new Thread(system);
			_thread.start();
			
		}// [end-run]
 
	/**
	 * Called when all thread should be stopped (Applet Stop)
	 */
	@Override
	public final void stop()
	{
		// stop the emulator
		system.running = false; 
		// A fresh runner takes the old one's place, so focus, window and menu callbacks that
		// arrive afterwards, and the next start(), find one.
		isInited = false;
		
		_thread = null;  	// force GC
		system = new EmulatorRunner(this);
		System.gc ();
	}

	/**
	 * Called for menu actions
	 */
	public final void actionPerformed(final ActionEvent event)
	{
		// Only events from the popup menu are handled; anything else returns before the emulator
		// state is touched.
		Object arg = event.getSource();
		
		// called if the user has chosen something from the menu
		if(arg != menu)
			return;
		
		String command = event.getActionCommand();
	 
	   	// debugging output
	   	System.out.println ("Command asked : "+command);
	   	
	   	// process input
		if (command.equalsIgnoreCase("Change Controls")) 
		{
			changeControls();
	    }
		else if(command.equalsIgnoreCase("Load State"))
		{
			System.out.println("Load State = " + system.loadState());
	    }
		else if(command.equalsIgnoreCase("Save State"))
		{
			System.out.println("Save State = " + system.saveState());
	    }
		else if(command.equalsIgnoreCase("Take screenshot"))
		{
			System.out.println("Take Screenshot = " + system.saveScreenshot());
	    }
		else if (command.equalsIgnoreCase("Reset")) 
		{
			system.reset();
		} 
		else if(command.equalsIgnoreCase("Toggle Sound"))
		{
			// This flips the flag stored in the parameter table. That flag was normalised to
			// "true" or "false" in run(), so the hardware and the table stay in step.
			final boolean val = 
				!(Boolean.valueOf((String)hashParams.get("sound")).booleanValue());
			hashParams.put("sound", String.valueOf(val));

			// set global hardware sound
			system.driver.setSoundEmulate(val);
		}
		else if(command.equalsIgnoreCase("Cheats"))
		{
			final boolean arSupport = PotatoDriver.supportsCheats();
			System.out.println("Action Replay cheat requested, supported="
					+ arSupport);
			
			if(!arSupport)
			{
				// display support info
				final Dialog dlg = new Dialog(f, "Action Replay codes", true);
				dlg.setLayout(new FlowLayout());
				dlg.add(new Label("This system does NOT support Action Replay, sorry !"));
				
				// show dialog
				dlg.pack();
				dlg.setLocation(100, 100);
				dlg.setVisible(true);
			}
			else
			{
				final Dialog dlg = new Dialog(f, "Action Replay codes", false);
				dlg.setLayout(new FlowLayout());
				dlg.add(new Label("Action Replay cheats"));
				
				// show dialog
				dlg.pack();
				dlg.setLocation(100, 100);
				dlg.setVisible(true);
			}
			
			// test
			system.driver.addActionReplayCheat("00DE-0199", true);
			
			final boolean ggSupport = PotatoDriver.supportsCheats();
			System.out.println("Game Genie cheat requested, supported=" + ggSupport);
			
			final boolean cSupport = PotatoDriver.supportsCheats();
			System.out.println("Custom cheat requested, supported=" + cSupport);
		} 
		else if(command.equalsIgnoreCase("Copyright info"))
		{
			System.out.println ("This applet is property of Alex Carter, Sam Novak,"
	              +" and Lee Morgan (2002 - 2005).");
	    }
		
		// back to running state
		system.switchingFilter = false;
		// Every menu action, including one that is ignored, ends by resuming emulation, matching
		// the pause set when the menu was opened.
		system.state = 3;
	} // end actionPerformed ()
	
	//-----------------------------------------------------------------------
	private void changeControls()
	//-----------------------------------------------------------------------
	{
		// one field per button with its key's name, e.g. VK_LEFT
		final Dialog dlg = new Dialog(f, "Change Controls", true);
		final Panel fields = new Panel(new GridLayout(0, 4));
		final TextField[] keys = new TextField[EmulatorRunner.BUTTON_NAMES.length];
		for(int i = 0; i < keys.length; i++)
		{
			final Object key = hashParams.get(EmulatorRunner.BUTTON_NAMES[i]);
			keys[i] = new TextField((key != null) ? (String)key : "", 14);
			fields.add(new Label(EmulatorRunner.BUTTON_NAMES[i]));
			fields.add(keys[i]);
		}
		
		// OK keeps the names that are keys and maps the driver's buttons again
		final Button ok = new Button("OK");
		ok.addActionListener(e -> {
			for(int i = 0; i < keys.length; i++)
			{
				final String name = keys[i].getText().trim();
				final Integer keyCode = SystemHelper.getKeyCode(name);
				if(keyCode != null)
				{
					hashParams.put(EmulatorRunner.BUTTON_NAMES[i], name);
					hashKeys.put(EmulatorRunner.BUTTON_NAMES[i], keyCode);
				}
			}
			system.driver.mapButtons(hashKeys);
			dlg.dispose();
		});
		
		// closing the window changes nothing
		dlg.addWindowListener(new WindowAdapter()
		{
			public final void windowClosing(WindowEvent e)
			{
				dlg.dispose();
			}
		});
		dlg.add(fields, BorderLayout.CENTER);
		dlg.add(ok, BorderLayout.SOUTH);
		dlg.pack();
		dlg.setLocation(100, 100);
		dlg.setVisible(true);
	}
 
	/**
	 * Called when a mouse button is clicked
	 */
	public final void mouseClicked (final MouseEvent e)
	{
		/*
		 * Right button launches the menu,
		 * left button resumes a paused game
		 */			
	    switch (e.getButton ())
	    {
	    // Right click sets switchingFilter and pauses (state 4) before showing the menu;
	    // actionPerformed later undoes both.
	    case MouseEvent.BUTTON3 :
	    	if(menu != null)	// double check 
	    	{
	    		// pause the game while the menu is shown
	    	    system.switchingFilter = true;
	    	    system.state = EmulatorRunner.STATE_PAUSED;
	    	    
	    	    repaint();
	    	    
	    		// show menu
	    		menu.show(e.getComponent(), e.getX (), e.getY ());
	    	}
	    	break;
	    	
	    case MouseEvent.BUTTON1 :
	    	
	    	// check if we are in paused state
	    	switch(system.state)
	    	{
	    	// Left click only resumes a paused game; in any other state it does nothing.
	    	case EmulatorRunner.STATE_PAUSED:
	    		// set system's internal state to running
	    		system.switchingFilter = false;
	    		system.state = 3;
	    		break;
	    		}// [end-switch]
	    	
	    	break;
	    default :
	      // do nothing
	      break;
	    }// switch [end]
	} // end mouseClicked ()

	public final void mousePressed(MouseEvent e)
	{
		// do nothing
	}
	
	public final void mouseReleased(MouseEvent e)
	{
		// do nothing
	}
	
	public final void mouseEntered(MouseEvent e)
	{
		// do nothing
	}
	
	public final void mouseExited(MouseEvent e) 
	{
		// do nothing
	}

	/**
	 * Only a running system (3) is paused, so a click during loading (state 1) is not turned into
	 * a pause.
	 */
	private void pauseOnDeactivate()
	{
		// pause the system if it is running
		system.state = (system.state == 3) ? 
				EmulatorRunner.STATE_PAUSED : 
					system.state;
	}

	private void resumeOnActivate()
	{
		// resume the system if it is paused
		system.state = (system.state == EmulatorRunner.STATE_PAUSED) ? 
				3 : 
					system.state;
	}
		
	/**
	 * A focus change moves only between states 3 and 4, the same rule as the window handlers.
	 */
	public final void focusGained(FocusEvent e)
	{
		// setting internal focus flags
	    hasFocus = true;

	    // resume the system if it is paused
	    if(system.state == EmulatorRunner.STATE_PAUSED)
	    {
	    	system.state = 3;
	    }
	}

	public final void focusLost(FocusEvent e)
	{
		// setting internal focus flags
	    hasFocus = false;
	    
	    // only pause if system is fully running
	    if(system.state == 3)
	    {
	    	system.state = EmulatorRunner.STATE_PAUSED;
	    }
	}

	private void idleHook()
	{
    }
    
    /**
     * The running flag is cleared before join(), so the runner loop can exit and the join can
     * return.
     */
    private void shutdownThread()
    {
		// stop the emulator
    	system.running = false; 
    	
    	// kill the thread running if any - FOR SWING
    	if(_thread != null)
    	{
			try 
			{ 
				_thread.join(); 
			}
			catch(Exception e) { }
			_thread = null;		//force GC 
			System.gc();
    	}
    }
    
	public final void windowDeactivated(WindowEvent e)
	{
		// force pause
		repaint();
		
		// pause if possible
		pauseOnDeactivate();
	}
	
	public final void windowActivated(WindowEvent e)
	{
		// force view
		repaint();
		
		// continue if possible
	    resumeOnActivate();
	}
	
	public final void windowDeiconified(WindowEvent e)
	{
		repaint();
	}
	
	public final void windowIconified(WindowEvent e)
	{
		repaint();
	}
	
	public final void windowOpened(WindowEvent e)
	{
		// force view
		repaint();
		
		// continue if possible
	    resumeOnActivate();
	}
	
	public final void windowClosed(WindowEvent e)
	{
		// force view
		repaint();
		
		// pause if possible
		pauseOnDeactivate();
	}
	
	public final void windowClosing(WindowEvent e)
	{
	    // The emulator thread is stopped and joined before the frame is disposed, so the runner
	    // does not keep drawing into a released window.
	    shutdownThread();
		
		// hide window
		repaint();
		setVisible(false);
		f.dispose();
		
		destroy();
	}
}// [end-class]
