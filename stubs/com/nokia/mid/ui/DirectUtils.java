package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Small working replacement for the Nokia UI API's DirectUtils, which no package registry serves:
 * only the member the game calls.
 */
public final class DirectUtils {
	/**
	 * Wraps g in a new object on every call; on Nokia devices the platform supplies this object.
	 */
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
