import static org.junit.Assert.assertEquals;

import com.nttdocomo.ui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;

/**
 * Each test assembles a tiny game (code at 0x150, reached from 0x100), runs it for a few frames and
 * reads back what it stored in work RAM, or the pixels it drew.
 */
public class GBCoreTest {

	/** PSGi loads its headers through resource:///, as the phone (Phone.launch) provides it. */
	@BeforeClass
	public static void phone() {
		ImplFactory.registerGCF("resource", new Phone.Scheme(null));
	}

	/** A game of 0x8000 << size bytes with the hex code at 0x150. */
	private static byte[] rom(final int type, final int size, final int ram, final String code) {
		final byte[] r = new byte[0x8000 << size];
		r[0x147] = (byte) type;
		r[0x148] = (byte) size;
		r[0x149] = (byte) ram;
		put(r, 0x100, "00 c3 50 01");
		put(r, 0x150, code + " 18 fe");
		return r;
	}

	/** Hex bytes; spaces are only for reading. */
	private static void put(final byte[] r, final int at, final String hex) {
		final String s = hex.replaceAll("\\s+", "");
		for (int i = 0; i < s.length(); i += 2) {
			r[at + i / 2] = (byte) Integer.parseInt(s.substring(i, i + 2), 16);
		}
	}

	/** Little-endian operand. */
	private static String w(final int v) {
		return hx(v & 0xff) + " " + hx(v >> 8);
	}

	private static String hx(final int v) {
		return Integer.toHexString(0x100 | v).substring(1);
	}

	/** Stores A at adr and F at adr + 1 (uses BC). */
	private static String saveAF(final int adr) {
		return " ea " + w(adr) + " f5 c1 79 ea " + w(adr + 1) + " ";
	}

	private static GBCore run(final byte[] rom, final int frames) {
		final GBApu apu = new GBApu(new PSGi());
		apu.init();
		final GBCore gb = new GBCore(rom, apu);
		for (int i = 0; i < frames; i++) {
			gb.runFrame();
		}
		return gb;
	}

	private static void expect(final GBCore gb, final int adr, final int... values) {
		for (int i = 0; i < values.length; i++) {
			assertEquals("at " + Integer.toHexString(adr + i), values[i], gb.read(adr + i));
		}
	}

	private static int shade(final int i) {
		final int v = 255 - i * 85;
		return Graphics.getColorOfRGB(v, v, v);
	}

	@Test
	public void daaAndCarries() {
		final String code = "3e 45 c6 38 27" + saveAF(0xc000) // 45+38 = 83
				+ "3e 09 c6 08 27" + saveAF(0xc002) // half carry: 09+08 = 17
				+ "3e 99 c6 01 27" + saveAF(0xc004) // 99+1 = 00, C
				+ "3e 90 c6 90 27" + saveAF(0xc006) // carry: 90+90 = 180
				+ "3e 10 d6 01 27" + saveAF(0xc008) // 10-1 = 09
				+ "3e 00 d6 01 27" + saveAF(0xc00a) // 0-1 = 99, C
				+ "37 3e 0f ce 00" + saveAF(0xc00c) // ADC half carry from the carry in
				+ "37 3e ff ce 00" + saveAF(0xc00e) // ADC: ff+0+1 = 00, Z H C
				+ "37 3e 10 de 0f" + saveAF(0xc010) // SBC: 10-0f-1 = 00, Z N H
				+ "37 3e 00 06 00 98" + saveAF(0xc012); // SBC A,B: 0-0-1 = ff, N H C
		final GBCore gb = run(rom(0, 0, 0, code), 1);
		expect(gb, 0xc000, 0x83, 0x00, 0x17, 0x00, 0x00, 0x90, 0x80, 0x10, 0x09, 0x40, 0x99, 0x50,
				0x10, 0x20, 0x00, 0xb0, 0x00, 0xe0, 0xff, 0x70);
	}

	@Test
	public void stackPointerOffsets() {
		final String sp = " 31 fe ff";
		final String code = "31 ff 00 e8 01 08 00 c0" + sp + saveAF(0xc002) // 00ff+1: H C
				+ "31 f8 ff e8 f8 08 04 c0" + sp + saveAF(0xc006) // fff8-8: H C
				+ "af 31 00 10 f8 ff" + sp + "7c ea 08 c0 7d ea 09 c0" + saveAF(0xc00a) // 1000-1: none, Z cleared
				+ "31 0f 00 f8 01" + sp + "7c ea 0c c0 7d ea 0d c0" + saveAF(0xc00e); // 000f+1: H only
		final GBCore gb = run(rom(0, 0, 0, code), 1);
		expect(gb, 0xc000, 0x00, 0x01);
		expect(gb, 0xc003, 0x30, 0xf0, 0xff);
		expect(gb, 0xc007, 0x30, 0x0f, 0xff);
		expect(gb, 0xc00b, 0x00, 0x00, 0x10);
		expect(gb, 0xc00f, 0x20);
	}

	@Test
	public void rotatesAndPopAF() {
		final String code = "3e 85 07" + saveAF(0xc000) // RLCA: 0b, C
				+ "af 07" + saveAF(0xc002) // RLCA of 0 leaves Z clear
				+ "37 3e 01 1f" + saveAF(0xc004) // RRA: carry in and out
				+ "b7 3e 80 17" + saveAF(0xc006) // RLA: 00 with C, Z clear
				+ "b7 06 80 cb 10 78" + saveAF(0xc008) // RL B: 00, Z C
				+ "0e 81 cb 29 79 ea 0a c0" // SRA C: c0, C
				+ "16 f0 cb 32 7a" + saveAF(0xc00c) // SWAP D
				+ "21 80 c0 36 01 b7 cb 1e 7e" + saveAF(0xc00e) // RR (HL): 00, Z C
				+ "01 ff 12 c5 f1" + saveAF(0xc010); // POP AF drops F's low nibble
		final GBCore gb = run(rom(0, 0, 0, code), 1);
		expect(gb, 0xc000, 0x0b, 0x10, 0x00, 0x00, 0x80, 0x10, 0x00, 0x10, 0x00, 0x90, 0xc0, 0x00,
				0x0f, 0x00, 0x00, 0x90, 0x12, 0xf0);
	}

	/** Handler: PUSH HL, LD HL,adr, INC (HL), POP HL, RETI. */
	private static void handler(final byte[] r, final int vector, final int adr) {
		put(r, vector, "e5 21 " + w(adr) + " 34 e1 d9");
	}

	@Test
	public void haltAndInterrupts() {
		final String code = "f3 3e 01 e0 ff af e0 0f ea 00 c0" // DI, IE = VBlank, IF = 0
				+ "76 00 3e 77 ea 02 c0 fa 00 c0 ea 03 c0" // HALT wakes without the vector
				+ "fb fa 00 c0 ea 05 c0" // EI takes effect after the next instruction
				+ "fa 00 c0 ea 04 c0"
				+ "3e 55 ea 06 c0 76 18 fd"; // HALT waits for each VBlank
		final byte[] r = rom(0, 0, 0, code);
		handler(r, 0x40, 0xc000);
		GBCore gb = run(r, 1);
		expect(gb, 0xc000, 0, 0, 0, 0, 0, 0, 0);
		gb.runFrame();
		expect(gb, 0xc000, 1, 0, 0x77, 0, 1, 0, 0x55);
		gb.runFrame();
		gb.runFrame();
		expect(gb, 0xc000, 3);
	}

	/** LCD off, TMA = TIMA = tma, the timer interrupt on, frames of 70224 clocks. */
	private static GBCore timer(final int tac, final int tma, final int frames) {
		final byte[] r = rom(0, 0, 0, "af e0 40 3e " + hx(tma) + " e0 06 e0 05 3e " + hx(tac)
				+ " e0 07 3e 04 e0 ff af e0 0f fb 76 18 fd");
		handler(r, 0x50, 0xc010);
		return run(r, frames);
	}

	@Test
	public void timer() {
		// 1024 clocks a step: 3 frames are 205 or 206 steps, overflowing at 64, 128 and 192.
		GBCore gb = timer(4, 0xc0, 3);
		expect(gb, 0xc010, 3);
		int tima = gb.read(0xff05);
		assertEquals(true, tima >= 0xcc && tima <= 0xce);
		assertEquals(0, gb.read(0xff44));
		// 16 clocks a step: 4389 steps less 88 clocks of setup, 17 overflows.
		gb = timer(5, 0, 1);
		expect(gb, 0xc010, 17);
		tima = gb.read(0xff05);
		assertEquals(true, tima >= 0x1f && tima <= 0x21);
	}

	/**
	 * TIMA at 16 clocks a step counts 128 clocks of LD r,n (8 each) and of RLCA/RLA/DAA (4 each). It starts at 1:
	 * DIV is cleared first, and the 24 clocks of the two clearing LDH take it past 16.
	 */
	@Test
	public void instructionClocks() {
		final String clear = "3e 05 e0 07 af e0 04 e0 05 ";
		final String ld = "06 00 16 00 26 00 06 00 ";
		final String rot = "07 17 27 07 ";
		final GBCore gb = run(rom(0, 0, 0, clear + ld + ld + ld + ld + "f0 05 ea 00 c0 "
				+ clear + rot + rot + rot + rot + rot + rot + rot + rot + "f0 05 ea 01 c0"), 1);
		expect(gb, 0xc000, 9, 9);
	}

	@Test
	public void bankSwitching() {
		// MBC1, 1 MB: bank n holds n at 0x4000.
		String code = "3e 05 ea 00 20 fa 00 40 ea 00 c0" // bank 5
				+ "af ea 00 20 fa 00 40 ea 01 c0" // bank 0 is bank 1
				+ "3e 01 ea 00 40 3e 02 ea 00 20 fa 00 40 ea 02 c0" // upper bits: 22
				+ "3e 20 ea 00 20 fa 00 40 ea 03 c0"; // 20 is 21
		byte[] r = rom(0x01, 5, 0, code);
		for (int n = 1; n < 64; n++) {
			r[n * 0x4000] = (byte) n;
		}
		expect(run(r, 1), 0xc000, 5, 1, 0x22, 0x21);

		// MBC5 + RAM, 8 MB: bank 0 at 0x4000, bit 8, RAM banks and RAM enable.
		code = "af ea 00 20 fa 00 40 ea 00 c0" // bank 0
				+ "3e 05 ea 00 20 3e 01 ea 00 30 fa 00 40 ea 01 c0 fa 01 40 ea 02 c0" // bank 105
				+ "3e 0a ea 00 00 3e 02 ea 00 40 3e 5a ea 00 a0" // RAM bank 2 = 5a
				+ "af ea 00 40 3e 11 ea 00 a0 3e 02 ea 00 40 fa 00 a0 ea 03 c0" // bank 0 = 11
				+ "af ea 00 00 fa 00 a0 ea 04 c0"; // disabled: ff
		r = rom(0x1b, 8, 3, code);
		for (int n = 1; n < 512; n++) {
			r[n * 0x4000] = (byte) n;
			r[n * 0x4000 + 1] = (byte) (n >> 8);
		}
		expect(run(r, 1), 0xc000, 0x00, 0x05, 0x01, 0x5a, 0xff);
	}

	/** Turns the LCD off, runs setup, sets LCDC and loops. */
	private static byte[] screen(final int lcdc, final String setup) {
		return rom(0, 0, 0, "af e0 40 3e e4 e0 47 e0 48 3e d8 e0 49 " + setup + " 3e " + hx(lcdc) + " e0 40");
	}

	/** LD HL,adr then LD (HL+),v for each byte. */
	private static String fill(final int adr, final String bytes) {
		return " 21 " + w(adr) + " 3e " + bytes.trim().replaceAll("\\s+", " 22 3e ") + " 22 ";
	}

	private static void pixels(final GBCore gb, final int... xys) {
		for (int i = 0; i < xys.length; i += 3) {
			assertEquals("(" + xys[i] + "," + xys[i + 1] + ")", shade(xys[i + 2]), gb.frame[xys[i + 1] * 160 + xys[i]]);
		}
	}

	@Test
	public void background() {
		// Tile 1: left column colour 3, the rest 1; at map (2, 1); SCX 3, SCY 2.
		final GBCore gb = run(screen(0x91, fill(0x8010, "ff 80 ff 80 ff 80 ff 80 ff 80 ff 80 ff 80 ff 80")
				+ "3e 01 ea 22 98 3e 03 e0 43 3e 02 e0 42"), 2);
		pixels(gb, 13, 6, 3, 14, 6, 1, 20, 13, 1, 12, 6, 0, 13, 5, 0, 20, 14, 0, 21, 13, 0);
	}

	@Test
	public void window() {
		// Signed tile data: window map 9c00 row 0 tile ff (colour 2), row 1 tile fe (colour 3),
		// WX 47, WY 100. 8x16 sprites from tiles 2/3: plain at (10, 20), y-flipped at (30, 20).
		final String setup = fill(0x8fe0, "ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff 00 ff 00 ff 00 ff 00 ff 00 ff 00 ff 00 ff 00 ff")
				+ "21 00 9c 3e ff 0e 20 22 0d 20 fc 3e fe 0e 20 22 0d 20 fc 3e 64 e0 4a 3e 2f e0 4b"
				+ fill(0x8030, "c0 80") + fill(0xfe00, "24 12 03 00 24 26 03 40");
		final GBCore gb = run(screen(0xe7, setup), 2);
		pixels(gb, 50, 99, 0, 39, 100, 0, 40, 100, 2, 50, 107, 2, 50, 108, 3, 159, 115, 3, 0, 143, 0);
		pixels(gb, 10, 28, 3, 11, 28, 1, 10, 20, 0, 30, 27, 3, 30, 28, 0);
	}

	@Test
	public void sprites() {
		// Tile 1 row 0: pixel 0 colour 3, pixel 1 colour 1. BG tile 2 (all colour 1) at map col 4.
		// OBP0 e4, OBP1 d8.
		String oam = "10 10 01 00" // A (8, 0)
				+ " 1a 1c 01 70" // B (20, 10): both flips, OBP1
				+ " 10 28 01 80 10 38 01 80" // behind BG: over colour 1 at 32, over colour 0 at 48
				+ " 10 45 01 10 10 44 01 00"; // overlap: the lower X (60) wins over 61
		for (int k = 0; k < 11; k++) {
			oam += " 2e " + hx(78 + k * 8) + " 01 00"; // 11 on line 30
		}
		final String setup = fill(0x8010, "c0 80") + fill(0x8020, "ff 00 ff 00 ff 00 ff 00 ff 00 ff 00 ff 00 ff 00")
				+ "3e 02 ea 04 98" + fill(0xc100, oam) + "3e c1 e0 46";
		final GBCore gb = run(screen(0x93, setup), 2);
		pixels(gb, 8, 0, 3, 9, 0, 1, 10, 0, 0, 27, 17, 3, 26, 17, 2, 27, 10, 0, 20, 17, 0);
		pixels(gb, 32, 0, 1, 33, 0, 1, 48, 0, 3, 60, 0, 3, 61, 0, 1, 62, 0, 2);
		pixels(gb, 142, 30, 3, 150, 30, 0);
	}

	@Test
	public void joypad() {
		final String code = "3e 20 e0 00 f0 00 ea 00 c0 3e 10 e0 00 f0 00 ea 01 c0 3e 30 e0 00 f0 00 ea 02 c0 18 e3";
		final GBCore gb = run(rom(0, 0, 0, code), 1);
		gb.setKey(GBCore.KEY_LEFT, true);
		gb.setKey(GBCore.KEY_START, true);
		gb.runFrame();
		expect(gb, 0xc000, 0xed, 0xd7, 0xff);
		assertEquals(0x10, gb.read(0xff0f) & 0x10);
	}
}
