import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad service's manager, which is not rebuilt here: it shows no ad. showAtStart
 * hands straight over to the game and showAtEnd ends the MIDlet, as GameMidlet expects of it.
 */
public final class VservManager {
	private final MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public final void showAtStart() {
		GameMidlet game = (GameMidlet) midlet;
		game.constructorMainApp();
		game.startMainApp();
	}

	public final void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
