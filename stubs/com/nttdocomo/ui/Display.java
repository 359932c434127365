package com.nttdocomo.ui;

/**
 * Stand-in for DoJa's Display: the key codes, the current frame, and the screen that the phone
 * (stubs/Phone.java) sets up: its size and what repaints it.
 */
public class Display {
	public static final int KEY_0 = 0;
	public static final int KEY_1 = 1;
	public static final int KEY_2 = 2;
	public static final int KEY_3 = 3;
	public static final int KEY_4 = 4;
	public static final int KEY_5 = 5;
	public static final int KEY_6 = 6;
	public static final int KEY_7 = 7;
	public static final int KEY_8 = 8;
	public static final int KEY_9 = 9;
	public static final int KEY_ASTERISK = 10;
	public static final int KEY_POUND = 11;
	public static final int KEY_LEFT = 16;
	public static final int KEY_UP = 17;
	public static final int KEY_RIGHT = 18;
	public static final int KEY_DOWN = 19;
	public static final int KEY_SELECT = 20;
	public static final int KEY_SOFT1 = 21;
	public static final int KEY_SOFT2 = 22;
	public static final int KEY_PRESSED_EVENT = 0;
	public static final int KEY_RELEASED_EVENT = 1;

	/** Set by the phone: the screen's size and what repaints its window (null when headless). */
	public static int width = 320;
	public static int height = 240;
	public static Runnable screen;

	private static Frame current;

	public static void setCurrent(Frame frame) {
		current = frame;
		if (screen != null) {
			screen.run();
		}
	}

	public static Frame getCurrent() {
		return current;
	}

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}
}
