/*
 * Copies AWT mouse events into the driver's public mouse fields. Press and release set and clear
 * mouseBtnPressed, a click records which button was used, and click, press, release and move all
 * update mouseX and mouseY. Entered, exited and dragged events are ignored. Each handled event is
 * consumed, even when no driver is attached.
 */
package potato.system;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import potato.driver.PotatoDriver;

public final class MouseInputHandler implements MouseListener, MouseMotionListener {
	PotatoDriver driver = null;

	/**
	 * driver may be null; each handler checks it before writing any field.
	 */
	MouseInputHandler(PotatoDriver driver) {
		this.driver = driver;
	}

	public final void mouseClicked(MouseEvent e) {

		if (driver != null) {
			driver.mouseLastButton = e.getButton();
			driver.mouseX             = (int) e.getPoint().getX();
			driver.mouseY             = (int) e.getPoint().getY();
		}
		e.consume();
	}
   
	public final void mousePressed(MouseEvent e) {

		if (driver != null) {
			driver.mouseBtnPressed = true;
			driver.mouseX           = (int) e.getPoint().getX();
			driver.mouseY           = (int) e.getPoint().getY();
		}
		e.consume();
	}
	
	public final void mouseReleased(MouseEvent e) {
	
		if (driver != null) {
			// Release clears the flag that press set
			driver.mouseBtnPressed = false;
			driver.mouseX           = (int) e.getPoint().getX();
			driver.mouseY           = (int) e.getPoint().getY();
		}
		e.consume();
	}
	
	public final void mouseMoved(MouseEvent e) {
		if (driver != null) {
			driver.mouseX = (int) e.getPoint().getX();
			driver.mouseY = (int) e.getPoint().getY();
		}
		e.consume();
	}

	public final void mouseEntered(MouseEvent e) {}

	public final void mouseExited(MouseEvent e) {}

	public final void mouseDragged(MouseEvent e) {}
}
