package com.nttdocomo.ui;

/**
 * Stand-in for DoJa's MediaManager: makes a MediaSound of melody bytes.
 */
public class MediaManager {
	public static MediaSound getSound(byte[] data) {
		return new MediaSound(data);
	}
}
