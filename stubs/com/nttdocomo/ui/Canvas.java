package com.nttdocomo.ui;

/**
 * Stand-in for DoJa's Canvas: repaint() asks the phone to call paint() on its screen.
 */
public abstract class Canvas extends Frame {
	public abstract void paint(Graphics g);

	public void processEvent(int type, int param) {
	}

	public void repaint() {
		if (Display.screen != null) {
			Display.screen.run();
		}
	}
}
