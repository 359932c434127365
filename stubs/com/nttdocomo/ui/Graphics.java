package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Stand-in for DoJa's Graphics: draws with java.awt on an image. Colours are 0xAARRGGBB; an alpha
 * below 255 blends. Flip mode 4 draws images turned a quarter to the left.
 */
public class Graphics {
	public static final int BLACK = 0;
	public static final int WHITE = 7;
	public static final int FLIP_NONE = 0;
	public static final int FLIP_ROTATE_LEFT = 4;

	private final BufferedImage target;
	private final Graphics2D g;
	private int flipMode = FLIP_NONE;

	Graphics(BufferedImage target) {
		this.target = target;
		g = target.createGraphics();
		g.setFont(Font.getDefaultFont().awt);
	}

	/** Only the two names the application uses. */
	public static int getColorOfName(int name) {
		return name == WHITE ? 0xffffffff : 0xff000000;
	}

	public static int getColorOfRGB(int r, int g, int b) {
		return getColorOfRGB(r, g, b, 255);
	}

	public static int getColorOfRGB(int r, int g, int b, int a) {
		return a << 24 | r << 16 | g << 8 | b;
	}

	public void setColor(int color) {
		g.setColor(new Color(color, true));
	}

	public void setFont(Font font) {
		g.setFont(font.awt);
	}

	public void setFlipMode(int mode) {
		flipMode = mode;
	}

	public void fillRect(int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	public void drawString(String str, int x, int y) {
		g.drawString(str, x, y);
	}

	public void drawImage(Image image, int x, int y) {
		drawImage(image, x, y, 0, 0, image.getWidth(), image.getHeight());
	}

	public void drawImage(Image image, int x, int y, int sx, int sy, int width, int height) {
		if (flipMode != FLIP_ROTATE_LEFT) {
			drawScaledImage(image, x, y, width, height, sx, sy, width, height);
			return;
		}
		// The turned box is height wide and width tall; the image's top edge becomes its left.
		AffineTransform saved = g.getTransform();
		g.translate(x, y + width);
		g.rotate(-Math.PI / 2);
		drawScaledImage(image, 0, 0, width, height, sx, sy, width, height);
		g.setTransform(saved);
	}

	public void drawScaledImage(Image image, int dx, int dy, int dw, int dh, int sx, int sy, int sw, int sh) {
		g.drawImage(image.buffer, dx, dy, dx + dw, dy + dh, sx, sy, sx + sw, sy + sh, null);
	}

	public void setRGBPixels(int x, int y, int width, int height, int[] pixels, int off) {
		target.setRGB(x, y, width, height, pixels, off, width);
	}

	public int getRGBPixel(int x, int y) {
		return target.getRGB(x, y);
	}
}
