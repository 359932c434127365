package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

/**
 * Stand-in for DoJa's Image: an off-screen picture held in a java.awt image.
 */
public class Image {
	/** The pixels, read by the phone's window. */
	public final BufferedImage buffer;

	private Image(int width, int height) {
		buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}

	public static Image createImage(int width, int height) {
		return new Image(width, height);
	}

	public Graphics getGraphics() {
		return new Graphics(buffer);
	}

	public int getWidth() {
		return buffer.getWidth();
	}

	public int getHeight() {
		return buffer.getHeight();
	}
}
