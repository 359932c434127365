/*
 * Loads a ROM image from the scratchpad, runs it on its own thread at 60 frames a second, and
 * shows it through a Disp picked by screen size. The thread calls step, which advances GBCore and
 * the sound by one frame and copies core.frame into fb2, enlarged by 3/2 when smoothing applies,
 * then asks for a repaint. paint calls the Disp method for the chosen layout and draws the menu
 * over it. step and processEvent are both synchronized on the canvas, so key and menu changes
 * never land in the middle of a frame.
 */
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;

/**
 * The screen App shows: loads the game from the scratchpad, runs it at 60 frames a second, draws it
 * with the chosen Disp layout and holds the settings menu.
 */
public class GBCanvas extends Canvas implements Runnable {

	/** Disp が読むフレーム (160x144, 補間時は 240x216) */
	Image fb2;
	/** 画面の大きさ */
	int width;
	int height;

	private final Disp disp;
	private final GBCore core;
	private final PSGi psgi;
	private final GBApu apu;
	private final GBPCM pcm;
	private final Graphics fb2G;
	/**
	 * Holds the 160x144 frame scaled by 3/2 on each axis, which is 240x216, the same size as fb2.
	 */
	private final int[] smoothed = new int[240 * 216];

	/** メニュー */
	private static final int DISP = 0, BAR = 1, SMOOTH = 2, FREE_X = 3, FREE_Y = 4, FREE_W = 5, FREE_H = 6;
	private static final int SOUND = 7, PSG = 8, STEREO = 9, PCM = 10, RATE = 11, VOLUME = 12;
	private static final String[] NAMES = {"DISP", "BAR", "SMOOTH", "FREE X", "FREE Y", "FREE W", "FREE H", "SOUND", "PSG", "STEREO", "PCM", "RATE", "VOLUME"};
	private static final String[] LAYOUTS = {"vrt", "vrt_large", "vrt_wide", "vrt_full", "vrt_free", "hrz", "hrz_large", "hrz_wide", "hrz_full", "hrz_free"};
	private static final String[] OFF_ON = {"off", "on"};
	private static final String[] SOUNDS = {"off", "PSG", "PCM"};
	private static final String[] PSG_MODES = {"PRESET", "YAMAHA", "ROHM", "FUETREK"};
	private static final String[] PHONES = {"N505i", "SH252i", "SA702i"};
	private static final int[] RATES = {8000, 16000, 32000};
	/**
	 * Highest choice index for each item, indexed like NAMES; change replaces the FREE bounds, and
	 * VOLUME moves in steps of 10.
	 */
	private static final int[] MAX = {9, 3, 1, 0, 0, 0, 0, 2, 3, 1, 2, 2, 100};
	private static final String SOFT_KEY = "MENU";

	/** 設定値 (FREE は画素, VOLUME は 0..100, 他は選択肢の番号) */
	private final int[] val = {5, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 100};
	/**
	 * While this is true, step returns at once, so the game and its sound stop until SOFT1 closes
	 * the menu.
	 */
	private boolean menu;
	private int item;

	/** 音色バンクの MFi プリセット (下位6ビット: 音色, ビット6: バンク) */
	private static final int TONE_PULSE = 0x51;
	private static final int TONE_SQUARE = 0x50;
	private static final int TONE_NOISE = 0x76;
	/** PSG は 6 フレーム (0.1秒) ずつ, PCM は 1/10 秒ずつ鳴らす */
	private static final int PSG_FRAMES = 6;
	private static final int PCM_DELAY = 10;

	GBCanvas() {
		width = getWidth();
		height = getHeight();
		fb2 = Image.createImage(240, 216);
		fb2G = fb2.getGraphics();
		psgi = new PSGi();
		apu = new GBApu(psgi);
		apu.init();
		pcm = new GBPCM();
		// A null ROM leaves core null, so no emulation thread is started and paint shows only the
		// no-game message.
		byte[] rom = loadGame();
		core = rom == null ? null : new GBCore(rom, apu);
		// Screens of at least 640x480 get the 640x480 layouts; any smaller screen gets the 320x240
		// ones.
		if (width >= 640 && height >= 480) {
			disp = new Disp640x480(this, core);
		}
		else {
			disp = new Disp320x240(this, core);
		}
		disp.init();
		// FREE の初期値は free レイアウトが描く範囲全体
		val[FREE_W] = width;
		val[FREE_H] = height;
		setupSound();
		if (core != null) {
			new Thread(this).start();
		}
	}

	/** スクラッチパッドからゲームを読む。ゲームがなければ null */
	private static byte[] loadGame() {
		try {
			DataInputStream in = Connector.openDataInputStream("scratchpad:///0");
			// The header runs to 0x14f and holds the checksum at 0x14d and the size byte at 0x148,
			// so it is read first to learn the size before allocating.
			byte[] head = new byte[0x150];
			in.readFully(head);
			// ヘッダのチェックサムが合わなければゲームではない
			int sum = 0;
			// Each header byte from 0x134 to 0x14c is subtracted along with 1; only the low 8 bits
			// are compared, so a negative int sum does no harm.
			for (int i = 0x134; i < 0x14d; i++) {
				sum = sum - head[i] - 1;
			}
			byte[] rom = null;
			if ((sum & 0xff) == (head[0x14d] & 0xff)) {
				// The size is 32 KiB shifted by the header size byte: a value of 2 gives 0x20000
				// bytes. If the pad is shorter, readFully throws and the method returns null.
				rom = new byte[0x8000 << head[0x148]];
				System.arraycopy(head, 0, rom, 0, head.length);
				in.readFully(rom, head.length, rom.length - head.length);
			}
			in.close();
			return rom;
		} catch (IOException e) {
			return null;
		}
	}

	public void run() {
		long start = System.currentTimeMillis();
		for (int n = 1; ; n++) {
			step();
			repaint();
			// Deadline n is n*1000/60 ms after the thread starts (frame 3 at 50 ms), so rounding
			// never drifts. After a late frame, the next frames run without sleeping until the
			// schedule catches up.
			long wait = start + n * 1000L / 60 - System.currentTimeMillis();
			try {
				if (wait > 0) {
					Thread.sleep(wait);
				}
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** 1フレーム進める (メニュー表示中は止まる) */
	synchronized void step() {
		if (menu) {
			return;
		}
		core.runFrame();
		apu.doFrame();
		if (val[SOUND] == 2) {
			apu.mixPCM(pcm);
		}
		// Without smoothing, only the top-left 160x144 of fb2 is rewritten.
		if (smooth()) {
			enlarge(core.frame);
			fb2G.setRGBPixels(0, 0, 240, 216, smoothed, 0);
		}
		else {
			fb2G.setRGBPixels(0, 0, 160, 144, core.frame, 0);
		}
	}

	/** vrt と hrz は補間なしの 160x144 を読む */
	private boolean smooth() {
		return val[SMOOTH] == 1 && val[DISP] % 5 != 0;
	}

	/** 2x2 を 3x3 に拡大し, 新しい画素は隣の画素の平均にする */
	private void enlarge(int[] src) {
		// Each of the 80x72 source 2x2 blocks becomes one 3x3 block. The corners keep the source
		// pixels, the edge midpoints average two of them, and the centre averages the two row
		// midpoints.
		for (int y = 0; y < 72; y++) {
			for (int x = 0; x < 80; x++) {
				int s = y * 2 * 160 + x * 2;
				int d = y * 3 * 240 + x * 3;
				int a = src[s], b = src[s + 1], c = src[s + 160], e = src[s + 161];
				int ab = mix(a, b), ce = mix(c, e);
				smoothed[d] = a;
				smoothed[d + 1] = ab;
				smoothed[d + 2] = b;
				smoothed[d + 240] = mix(a, c);
				smoothed[d + 241] = mix(ab, ce);
				smoothed[d + 242] = mix(b, e);
				smoothed[d + 480] = c;
				smoothed[d + 481] = ce;
				smoothed[d + 482] = e;
			}
		}
	}

	/** 8ビットずつの各色の平均 */
	private static int mix(int p, int q) {
		// Masking off each byte's low bit before halving keeps carries out of the next colour
		// byte: mix(0xffffff, 0) gives 0x7f7f7f.
		return ((p & 0xfefefefe) >>> 1) + ((q & 0xfefefefe) >>> 1);
	}

	public void paint(Graphics g) {
		int black = Graphics.getColorOfName(Graphics.BLACK);
		int white = Graphics.getColorOfName(Graphics.WHITE);
		g.setFlipMode(Graphics.FLIP_NONE);
		g.setColor(black);
		g.fillRect(0, 0, width, height);
		// With no ROM, nothing else is drawn, and processEvent ignores every key.
		if (core == null) {
			disp.drawString(g, black, white, "No game in the scratchpad", 8, 8);
			return;
		}
		int bar = val[BAR];
		boolean hi = val[SMOOTH] == 1;
		switch (val[DISP]) {
		case 0: disp.vrt(g, SOFT_KEY, bar); break;
		case 1: disp.vrt_large(g, SOFT_KEY, bar, hi); break;
		case 2: disp.vrt_wide(g, SOFT_KEY, bar, hi); break;
		case 3: disp.vrt_full(g, SOFT_KEY, bar, hi); break;
		case 4: disp.vrt_free(g, val[FREE_X], val[FREE_Y], val[FREE_W], val[FREE_H], SOFT_KEY, bar, hi); break;
		case 5: disp.hrz(g, SOFT_KEY, bar); break;
		case 6: disp.hrz_large(g, SOFT_KEY, bar, hi); break;
		case 7: disp.hrz_wide(g, SOFT_KEY, bar, hi); break;
		case 8: disp.hrz_full(g, SOFT_KEY, bar, hi); break;
		default: disp.hrz_free(g, val[FREE_X], val[FREE_Y], val[FREE_W], val[FREE_H], SOFT_KEY, bar, hi); break;
		}
		if (!menu) {
			return;
		}
		Font font = Font.getDefaultFont();
		int line = font.getHeight() + 2;
		for (int i = 0; i < NAMES.length; i++) {
			String str = NAMES[i] + ": " + label(i);
			int bc = i == item ? white : black;
			int fc = i == item ? black : white;
			if (vertical()) {
				// 左に1/4回した画面の (8, 8 + i * line) に置く
				disp.drawString2(g, bc, fc, str, height - 8 - font.stringWidth(str), 8 + i * line);
			}
			else {
				disp.drawString(g, bc, fc, str, 8, 8 + i * line);
			}
		}
	}

	/**
	 * Layouts 0 to 4 are the vrt ones, drawn turned a quarter to the left.
	 */
	private boolean vertical() {
		return val[DISP] < 5;
	}

	/**
	 * Items with no choice table, such as BAR, the FREE values and VOLUME, show their raw number.
	 */
	private String label(int i) {
		int v = val[i];
		switch (i) {
		case DISP: return LAYOUTS[v];
		case SMOOTH:
		case STEREO: return OFF_ON[v];
		case SOUND: return SOUNDS[v];
		case PSG: return PSG_MODES[v];
		case PCM: return PHONES[v];
		case RATE: return String.valueOf(RATES[v]);
		default: return String.valueOf(v);
		}
	}

	/** 選んだ項目の値を d 段変える */
	private void change(int d) {
		// free の範囲は画面の向き (vrt は縦横が入れ替わる) の中に収める
		int areaW = vertical() ? height : width;
		// For example, a vrt layout on a 320x240 screen gives areaW 240 and areaH 320.
		int areaH = vertical() ? width : height;
		// Each FREE bound depends on its partner, so X + W never exceeds areaW and Y + H never
		// exceeds areaH. Widths and heights stay at 16 or more, in steps of 8.
		int min = 0, max = MAX[item], step = 1;
		switch (item) {
		case FREE_X: max = areaW - val[FREE_W]; step = 8; break;
		case FREE_Y: max = areaH - val[FREE_H]; step = 8; break;
		case FREE_W: min = 16; max = areaW - val[FREE_X]; step = 8; break;
		case FREE_H: min = 16; max = areaH - val[FREE_Y]; step = 8; break;
		case VOLUME: step = 10; break;
		}
		int v = val[item] + d * step;
		// A step that would leave the range is dropped, not clamped: with FREE_X at 0, LEFT keeps
		// it at 0.
		if (v < min || v > max) {
			return;
		}
		boolean wasVertical = vertical();
		val[item] = v;
		// Moving between vrt and hrz swaps the FREE axes so the rectangle stays inside the turned
		// area. For example, going from the default hrz 320x240 to DISP 4 makes W 240 and H 320.
		if (wasVertical != vertical()) {
			int t = val[FREE_X]; val[FREE_X] = val[FREE_Y]; val[FREE_Y] = t;
			t = val[FREE_W]; val[FREE_W] = val[FREE_H]; val[FREE_H] = t;
		}
		// Only items from SOUND onward reconfigure sound; layout items do not.
		if (item >= SOUND) {
			setupSound();
		}
	}

	/**
	 * Reapplies every sound setting from val, so it can follow a change to any single item. PSG
	 * output is on only for SOUND 1, and PCM only for SOUND 2.
	 */
	private void setupSound() {
		psgi.setMode(val[PSG]);
		psgi.setSoundStereo(val[STEREO] == 1);
		psgi.setMasterVolume(val[VOLUME]);
		for (int ch = 0; ch < 4; ch++) {
			psgi.setChEnable(ch, true);
		}
		// GBApu のバンク: 0, 1, 2 は矩形波のデューティと波形メモリ, 4 はノイズ
		psgi.setToneBank(0, TONE_PULSE);
		psgi.setToneBank(1, TONE_PULSE);
		psgi.setToneBank(2, TONE_SQUARE);
		psgi.setToneBank(4, TONE_NOISE);
		psgi.setFrameBufCount(PSG_FRAMES);
		psgi.setSoundEnable(val[SOUND] == 1);
		pcm.setSoundMode(val[PCM]);
		pcm.setSampleRate(RATES[val[RATE]]);
		pcm.setVolume(val[VOLUME]);
		pcm.setDelay(PCM_DELAY);
		pcm.init();
		pcm.setSoundEnable(val[SOUND] == 2);
	}

	public synchronized void processEvent(int type, int param) {
		if (core == null) {
			return;
		}
		boolean pressed = type == Display.KEY_PRESSED_EVENT;
		// SOFT1 toggles the menu on press; its release is swallowed and never reaches the game.
		if (param == Display.KEY_SOFT1) {
			if (pressed) {
				menu = !menu;
				repaint();
			}
			return;
		}
		if (menu) {
			if (pressed) {
				switch (param) {
				// Up and down wrap around: up from the first item selects VOLUME.
				case Display.KEY_UP: item = (item + NAMES.length - 1) % NAMES.length; break;
				case Display.KEY_DOWN: item = (item + 1) % NAMES.length; break;
				case Display.KEY_LEFT: change(-1); break;
				case Display.KEY_RIGHT: change(1); break;
				}
				repaint();
			}
			return;
		}
		// This relies on the direction constants being consecutive in the order LEFT, UP, RIGHT,
		// DOWN. So in vrt the phone's UP becomes the pad's right, and LEFT becomes its up.
		if (vertical() && param >= Display.KEY_LEFT && param <= Display.KEY_DOWN) {
			// 画面が左に1/4回っているので方向キーも回す: LEFT->UP->RIGHT->DOWN->LEFT
			param = Display.KEY_LEFT + (param - Display.KEY_LEFT + 1) % 4;
		}
		int key = 0;
		switch (param) {
		case Display.KEY_LEFT: key = GBCore.KEY_LEFT; break;
		case Display.KEY_UP: key = GBCore.KEY_UP; break;
		case Display.KEY_RIGHT: key = GBCore.KEY_RIGHT; break;
		case Display.KEY_DOWN: key = GBCore.KEY_DOWN; break;
		case Display.KEY_SELECT: key = GBCore.KEY_A; break;
		case Display.KEY_0: key = GBCore.KEY_B; break;
		case Display.KEY_POUND: key = GBCore.KEY_START; break;
		case Display.KEY_ASTERISK: key = GBCore.KEY_SELECT; break;
		}
		// Keys with no pad mapping are ignored.
		if (key != 0) {
			core.setKey(key, pressed);
		}
	}
}
