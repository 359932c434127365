import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** Starts the phone with a game built in the test and works its keys and screen. */
class PhoneKit {
	final GBCanvas canvas;
	private int item;
	/** The game threads of the last phone started: stopped when the next starts. */
	private static Set<Thread> games = new HashSet<Thread>();

	/** Starts App on a screen of the given size with the game (null: no scratchpad). */
	PhoneKit(String screen, byte[] game) throws Exception {
		for (Thread t : games) {
			t.interrupt();
			t.join(1000);
		}
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		if (game == null) {
			Phone.launch(new String[] {"--screen", screen, "App"});
		} else {
			Phone.launch(new String[] {"--screen", screen, "--scratchpad", file(game), "App"});
		}
		canvas = (GBCanvas) Display.getCurrent();
		games = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		games.removeAll(before);
		for (Thread t : new HashSet<Thread>(games)) {
			if (t.isDaemon()) {
				games.remove(t);
			}
		}
	}

	/** A ROM-only game: NOP, JP 0x150 at 0x100, the code at 0x150, a valid header checksum. */
	static byte[] rom(int... code) {
		byte[] rom = new byte[0x8000];
		rom[0x101] = (byte) 0xc3;
		rom[0x102] = 0x50;
		rom[0x103] = 0x01;
		for (int i = 0; i < code.length; i++) {
			rom[0x150 + i] = (byte) code[i];
		}
		int sum = 0;
		for (int i = 0x134; i < 0x14d; i++) {
			sum = sum - rom[i] - 1;
		}
		rom[0x14d] = (byte) sum;
		return rom;
	}

	static String file(byte[] data) throws IOException {
		File f = File.createTempFile("scratchpad", ".gb");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f.getPath();
	}

	void press(int key) {
		canvas.processEvent(Display.KEY_PRESSED_EVENT, key);
		canvas.processEvent(Display.KEY_RELEASED_EVENT, key);
	}

	/** Opens the menu, moves to the item, presses RIGHT (or LEFT if steps < 0) and closes it. */
	void set(int target, int steps) {
		press(Display.KEY_SOFT1);
		for (; item < target; item++) {
			press(Display.KEY_DOWN);
		}
		for (; item > target; item--) {
			press(Display.KEY_UP);
		}
		for (int i = 0; i < Math.abs(steps); i++) {
			press(steps > 0 ? Display.KEY_RIGHT : Display.KEY_LEFT);
		}
		press(Display.KEY_SOFT1);
	}

	Image screen() {
		Image screen = Image.createImage(canvas.width, canvas.height);
		canvas.paint(screen.getGraphics());
		return screen;
	}

	static int blue(Image image, int x, int y) {
		return image.getGraphics().getRGBPixel(x, y) & 0xff;
	}

	/** Waits for the game to make the screen's pixel bright (or dark). */
	void waitFor(int x, int y, boolean bright) throws InterruptedException {
		for (int i = 0; i < 200 && blue(screen(), x, y) > 128 != bright; i++) {
			Thread.sleep(10);
		}
		assertTrue("pixel " + x + "," + y + " bright: " + bright, blue(screen(), x, y) > 128 == bright);
	}

	/** Waits for a sound played after `before` sounds were, and gives the latest. */
	static byte[] nextSound(int before) throws InterruptedException {
		for (int i = 0; i < 200 && played() <= before; i++) {
			Thread.sleep(10);
		}
		synchronized (AudioPresenter.played) {
			assertTrue("a sound was played", AudioPresenter.count > before);
			return AudioPresenter.played.get(AudioPresenter.played.size() - 1);
		}
	}

	static int played() {
		synchronized (AudioPresenter.played) {
			return AudioPresenter.count;
		}
	}
}
