package com.nttdocomo.ui;

/**
 * Stand-in for DoJa's MediaSound: the bytes of one sound (melody data).
 */
public class MediaSound {
	final byte[] data;

	MediaSound(byte[] data) {
		this.data = data;
	}

	public void use() {
	}
}
