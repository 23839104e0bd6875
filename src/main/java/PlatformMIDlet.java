import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet start class. It keeps the running instance and its Display for the rest of the game,
 * and builds and starts MainCanvas on the first startApp.
 */
public final class PlatformMIDlet extends MIDlet {
	public static PlatformMIDlet midlet;
	public static Display display;

	public PlatformMIDlet() {
		midlet = this;
	}

	/**
	 * The first call creates the canvas and starts its thread, which shows it. A later call
	 * (after pauseApp) shows the existing canvas again unless it is still current: setting the
	 * current canvas again makes the host send showNotify and then hideNotify, which would leave
	 * the game waiting in its pause.
	 */
	public void startApp() {
		display = Display.getDisplay(this);
		if (MainCanvas.instance == null) {
			new MainCanvas().startGame();
		} else if (display.getCurrent() != MainCanvas.instance) {
			display.setCurrent(MainCanvas.instance);
		}
	}

	/**
	 * Pausing is handled by the canvas through hideNotify and showNotify.
	 */
	public void pauseApp() {
	}

	/**
	 * Stops the game loop; the loop thread then calls notifyDestroyed.
	 */
	public void destroyApp(boolean unconditional) {
		MainCanvas.stopGame();
	}
}
