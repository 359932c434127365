package com.nttdocomo.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for DoJa's AudioPresenter. It plays nothing: it keeps the bytes of each sound it is told
 * to play and, when the phone was started with --sound DIR, writes each to DIR as 0001.mld,
 * 0002.mld, ... in the order played.
 */
public class AudioPresenter {
	/** The phone's --sound folder, or null. */
	public static File soundDir;

	/** Every presenter's sounds in the order played; only the latest 64 are kept. */
	public static final List<byte[]> played = new ArrayList<byte[]>();
	/** How many sounds were played in all. */
	public static int count;

	/** This presenter's sounds, latest 64. */
	public final List<byte[]> sounds = new ArrayList<byte[]>();
	public final Map<Integer, Integer> attributes = new HashMap<Integer, Integer>();
	private MediaSound sound;

	public static AudioPresenter getAudioPresenter() {
		return new AudioPresenter();
	}

	public void setAttribute(int attr, int value) {
		attributes.put(attr, value);
	}

	public void setSound(MediaSound sound) {
		this.sound = sound;
	}

	public void play() {
		byte[] data = sound.data;
		synchronized (played) {
			keep(played, data);
			keep(sounds, data);
			count++;
			if (soundDir != null) {
				try (FileOutputStream out = new FileOutputStream(new File(soundDir, String.format("%04d.mld", count)))) {
					out.write(data);
				} catch (IOException e) {
					System.out.println(e);
				}
			}
		}
	}

	public void stop() {
	}

	private static void keep(List<byte[]> list, byte[] data) {
		list.add(data);
		if (list.size() > 64) {
			list.remove(0);
		}
	}
}
