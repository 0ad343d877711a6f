import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SpaceTaxi extends MIDlet {

	/** Zeiger auf das eigentliche Spiel Canvas */
	private GameCanvas canvas;

	/** Konstruktor */
	public SpaceTaxi() {
		canvas = new GameCanvas(this);

	}

	/**
	 * Wird vom System aufgerufen, wenn das Canvas in den Vordergrund soll.
	 * Setzt das Canvas als aktuelle Anzeige und startet den Spiel-Thread.
	 */

	public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
		// The system may call startApp again after pauseApp, so startThread can run several times
		// on the same canvas.
		canvas.startThread();

	}

	/** Beim Pausieren passiert nichts */
	public void pauseApp() {
	}

	/** Spiel beenden */
	public void destroyApp(boolean unconditional) {
		this.notifyDestroyed();
	}

}
