/*
 * On its first startApp, the midlet passes a start-time config table to a new manager object
 * instead of showing the canvas; later startApp calls show the canvas. display and gameCanvas are
 * set only by constructorMainApp, so it must run before startMainApp.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	public Display display;

	public GameCanvas gameCanvas;

	static Hashtable configHashTable;

	static boolean isStartInstanceRunning;

	protected final void startMainApp() {
		display.setCurrent(gameCanvas);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean b) {
		display.setCurrent(null);
	}

	/**
	 * Clears the display first, then passes an end-time config table to a new manager object.
	 */
	public final void showEndAd() {
		destroyApp(true);
		configHashTable = new Hashtable();
		configHashTable.put("showAt", "both");
		configHashTable.put("appId_end", "1255");
		configHashTable.put("categoryId", "18");
		configHashTable.put("viewMandatory_end", "true");
		new VservManager(this, configHashTable).showAtEnd();
	}

	public void constructorMainApp() {
		display = Display.getDisplay(this);
		gameCanvas = new GameCanvas(this);
	}

	protected void startApp() {
		if (isStartInstanceRunning) {
			startMainApp();
		} else {
			isStartInstanceRunning = true;
			configHashTable = new Hashtable();
			configHashTable.put("showAt", "both");
			configHashTable.put("appId_start", "1255");
			configHashTable.put("categoryId", "18");
			configHashTable.put("viewMandatory_start", "true");
			new VservManager(this, configHashTable).showAtStart();
		}
	}
}
