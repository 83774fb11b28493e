/*
 * Builds the canvas only on first start, shows it again on every start, and closes its store when
 * the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Colors extends MIDlet {
	ColorsCanvas canvas;

	public void startApp() {
		if (canvas == null)
			canvas = new ColorsCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		canvas.store.closeSt();
	}
}
