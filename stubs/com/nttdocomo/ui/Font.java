/*
 * Measures text with a 12-point java.awt sans-serif font, not the handset's own font.
 */
package com.nttdocomo.ui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

/**
 * Stand-in for DoJa's Font: one default font, measured by java.awt.
 */
public class Font {
	private static final Font DEFAULT = new Font();

	final java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 12);

	private final FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(awt);

	public static Font getDefaultFont() {
		return DEFAULT;
	}

	public int getHeight() {
		return metrics.getHeight();
	}

	public int getAscent() {
		return metrics.getAscent();
	}

	public int stringWidth(String str) {
		return metrics.stringWidth(str);
	}
}
