package com.nttdocomo.ui;

/**
 * Stand-in for DoJa's Frame: a screen the size of the phone's display.
 */
public abstract class Frame {
	public int getWidth() {
		return Display.getWidth();
	}

	public int getHeight() {
		return Display.getHeight();
	}
}
