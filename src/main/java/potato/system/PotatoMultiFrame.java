package potato.system;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

/**
 * Potato (standalone) launch class : only one GUI is used for all systems.
 * Initializes a 'PotatoArcade' object and makes it a Swing containee
 */
public class PotatoMultiFrame extends JFrame 
	implements ActionListener, WindowListener
{
	// Potato Arcade : main system
	static PotatoMultiApplet app = null;
	
	// GUI controls
	JButton btnOk = null;
	JButton btnConfigControls = null;
	
	// Swing Lists
	JList rendererList = null;
	JList filterList = null;
	JList driverList = null;
	
	protected JCheckBox chkSound = null;
	
	// static init flag
	private static boolean btnOkPushed = false;
	
	public final void windowDeactivated(WindowEvent e)
	{
		repaint();
	}
	
	public final void windowActivated(WindowEvent e)
	{
		// force view
		repaint();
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
	}
	
	public final void windowClosed(WindowEvent e)
	{
		// force view
		repaint();
	}
	
	public final void windowClosing(WindowEvent e)
	{
		// force view
		repaint();
		
		setVisible(false);
		// Closing the launcher ends the whole process, including any emulator frames it opened.
		System.exit(0);
	}
	
	public final void actionPerformed(final ActionEvent e)
	{
		// have a ref on invoker...
		Object source = e.getSource();
		
		// A new applet is created on every OK press, and each one opens its own frame.
		if(source == btnOk)
		{
			// for case where standalone derivative is just as applet wrapper
			app = new PotatoMultiApplet(this);
			
			// Without a filter selection the press is ignored, although the applet object has
			// already been created.
			if(filterList.getSelectedIndex() == -1)
				return;
						
			// put stuff in the applet
			PotatoMultiApplet.putParam(app.hashParams, "driver", 
					"PotatoArcade");
			
			// The filter comes from the list selection. The driver and renderer names are fixed
			// for the standalone launcher.
			PotatoMultiApplet.putParam(app.hashParams, "filter", (String)
					filterList.getSelectedValue());
			
			PotatoMultiApplet.putParam(app.hashParams, "renderer", 
					"PotatoLWJGLRenderer");
			
			// get file where to read
			PotatoMultiApplet.putParam(app.hashParams, "rom", 
					SystemHelper.openLoadDialog(this, "Load ROM file"));
			// a cancelled dialog gives no ROM, and nothing is started
			if(app.hashParams.get("rom") == null)
				return;
			
			// get sound
			PotatoMultiApplet.putParam(app.hashParams, "sound", 
							String.valueOf(chkSound.isSelected()));
			
			// load the game we want
			app.init();
			// start() launches run() on a new thread, so loading does not block the Swing event
			// thread.
			app.start();
		}
	}
		
	// PotatoArcade launch window
	public final void buildLayout()
	{
	    addWindowListener(this);
	    // CENTER ONLY
	    // Add new panels with layouts
	    JPanel panelMain = new JPanel();
	    JPanel panelButtons = new JPanel();

	    // Lists
	    filterList = new JList(EmulatorRunner.FILTER_NAMES);
	    // Single selection keeps getSelectedValue unambiguous for the filter parameter.
	    filterList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    panelMain.add(filterList);
	    
	    // SOUTH
	    btnOk = new JButton("OK !");
	    btnOk.addActionListener(this);
	    
	    chkSound = new JCheckBox("Enable sound", true);
	    panelButtons.add(chkSound);
	    
	    btnConfigControls = new JButton("Configure controls");
	    btnConfigControls.addActionListener(this);
	    // Only OK is added to the panel; the controls button has a listener but is never placed in
	    // the layout.
	    panelButtons.add(btnOk);

	    // NORTH
	    JPanel panelCopyright = new JPanel();
	    panelCopyright.setLayout(new BoxLayout(panelCopyright, BoxLayout.Y_AXIS));
	    
	    panelCopyright.add(new JLabel("Copyright (2002 - 2005) Alex Carter,"
	          + " Sam Novak and Lee Morgan"));
	    panelCopyright.add(new JLabel(
	      "All Rights Reserved. Any modification is strictly prohibited."));
	    
	    getContentPane().add(panelCopyright, BorderLayout.NORTH);
	    
	    // Add to panes - frame
	    getContentPane().add(panelMain, BorderLayout.CENTER);
	    getContentPane().add(panelButtons, BorderLayout.SOUTH);

	    // Finish building the layout
	    requestFocus();
	    pack();
	   } // end layout

	// MAIN EXEC
	public final static void main (final String[] args) 
	{
		// Create the JFrame window first.
		final PotatoMultiFrame frame = new PotatoMultiFrame();
		
		frame.setTitle("PotatoArcade - Version 0.0.4");
		frame.setSize (700, 550);
		frame.setLocationRelativeTo(null);
		
		// Build the layout graphic here, top of the tower
		frame.buildLayout ();
		frame.setVisible (true);
	} // end main
 
}
