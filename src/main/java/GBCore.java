/*
 * Emulates a monochrome Game Boy one frame at a time. runFrame alternates step, which serves a
 * pending interrupt or runs one instruction through exec or cb, with tick, which advances the
 * timer and the LCD line state by the same number of clocks. Memory accesses go through read and
 * write, which map addresses onto the banks chosen by the cartridge controller, onto the I/O
 * registers, and, for registers 0x10 to 0x3f, onto the GBApu. The ifr flags link the parts: tick,
 * checkStat and setKey raise bits, and step clears the one it serves. Each visible line is drawn
 * into frame as its transfer mode ends.
 */
import com.nttdocomo.ui.Graphics;

/**
 * ゲームボーイ本体 (初代の白黒機): CPU, メモリとバンク切り替え, タイマー, ジョイパッド, 画面。
 * 音のレジスタは GBApu に渡す。
 */
public class GBCore {
	static final int KEY_RIGHT = 0x01;
	static final int KEY_LEFT = 0x02;
	static final int KEY_UP = 0x04;
	static final int KEY_DOWN = 0x08;
	static final int KEY_A = 0x10;
	static final int KEY_B = 0x20;
	static final int KEY_SELECT = 0x40;
	static final int KEY_START = 0x80;

	/** 160x144 の画面 (端末の色) */
	final int[] frame = new int[160 * 144];

	/** 命令のクロック数 (CB は cb() が返す, 条件分岐は不成立の時) */
	private static final byte[] CYCLES = new byte[256];
	static {
		// Each digit is a length in machine cycles, multiplied by 4 to give clocks.
		final String s = "1322112152221121" + "1322112132221121" + "2322112122221121" + "2322333122221121"
				+ "1111112111111121" + "1111112111111121" + "1111112111111121" + "2222221211111121"
				+ "1111112111111121" + "1111112111111121" + "1111112111111121" + "1111112111111121"
				+ "2334342424303624" + "2331342424313124" + "3321142441411124" + "3321142432411124";
		for (int i = 0; i < 256; i++) {
			CYCLES[i] = (byte) ((s.charAt(i) - '0') * 4);
		}
	}
	/** TAC の周期 (1024, 16, 64, 256 クロック) のビット位置 */
	private static final int[] TIMER_SHIFT = {10, 4, 6, 8};

	private final GBApu apu;
	/**
	 * Phone colours for the grey levels, from white at 0 to black at 3.
	 */
	private final int[] shades = new int[4];

	/** CPU */
	private int a, f, b, c, d, e, h, l, sp, pc;
	/**
	 * eiNext holds an EI back until one more instruction has run. halted makes step return 4 idle
	 * clocks until an enabled interrupt is pending.
	 */
	private boolean ime, eiNext, halted;

	/** メモリ */
	private final byte[] rom, cram;
	private final byte[] vram = new byte[0x2000], wram = new byte[0x2000], oam = new byte[0xa0], hram = new byte[0x7f];
	private final int mbc, romBanks;
	/**
	 * read adds romOff0 and romOff1 to the CPU address, so romOff1 already has 0x4000 subtracted.
	 */
	private int romBank = 1, ramBank, bankMode, romOff0, romOff1;
	private boolean ramOn;

	/** I/O */
	private int p1 = 0x30, keys, div = 0xabcc, tima, tma, tac, ifr = 0x01, ie;
	private int lcdc = 0x91, stat, scy, scx, ly, lyc, bgp = 0xfc, obp0 = 0xff, obp1 = 0xff, wy, wx, dma = 0xff;
	/**
	 * mode is the LCD mode (0 HBlank, 1 VBlank, 2 OAM scan, 3 transfer), lineClk counts clocks
	 * into the 456-clock line, and winLine is the next window map row.
	 */
	private int mode = 2, lineClk, winLine;
	private boolean statLine, frameDone;

	/** 1ライン分の作業域 */
	private final int[] bgIdx = new int[160];
	private final boolean[] sprDone = new boolean[160];
	private final int[] sel = new int[10];

	GBCore(final byte[] rom, final GBApu apu) {
		this.rom = rom;
		this.apu = apu;
		final int t = rom[0x147] & 0xff;
		// Cartridge type bytes map to controller 1, 3 or 5; any other value runs as a plain ROM
		// with no banking.
		mbc = t >= 1 && t <= 3 ? 1 : t >= 0x0f && t <= 0x13 ? 3 : t >= 0x19 && t <= 0x1e ? 5 : 0;
		// The count of 16 KiB banks, used by mapRom to wrap bank numbers.
		romBanks = rom.length >> 14;
		final int rs = rom[0x149];
		// Every size maps to a power of two, which ramAddr needs when it masks with cram.length -
		// 1.
		cram = new byte[rs == 1 ? 0x800 : rs == 2 ? 0x2000 : rs == 3 ? 0x8000 : rs == 4 ? 0x20000 : rs == 5 ? 0x10000 : 0];
		// A cartridge with no controller needs no enable write for its RAM.
		ramOn = mbc == 0;
		mapRom();
		a = 0x01;
		f = 0xb0;
		c = 0x13;
		e = 0xd8;
		h = 0x01;
		l = 0x4d;
		sp = 0xfffe;
		// Execution starts at 0x100, the cartridge entry point, and B and D stay 0.
		pc = 0x100;
		for (int i = 0; i < 4; i++) {
			final int v = 255 - i * 85;
			shades[i] = Graphics.getColorOfRGB(v, v, v);
		}
	}

	/**
	 * 1フレーム (70224 クロック) 進める。画面が点いている間は VBlank の始まりで止めるので,
	 * frame には描き終えた画面が入る。
	 */
	void runFrame() {
		frameDone = false;
		for (int clk = 0; !frameDone && (clk < 70224 || (lcdc & 0x80) != 0); ) {
			final int cyc = step();
			clk += cyc;
			tick(cyc);
		}
	}

	void setKey(final int key, final boolean down) {
		if (down) {
			// The joypad request (bit 4) is raised only when a key goes from up to down; a held
			// key adds nothing.
			if ((keys & key) == 0) {
				ifr |= 0x10;
			}
			keys |= key;
		}
		else {
			keys &= ~key;
		}
	}

	/** 割り込みか1命令を実行し, そのクロック数を返す */
	private int step() {
		// Only requests enabled in ie count. Any of them wakes HALT even with ime off, but only
		// ime lets one be served.
		final int p = ie & ifr & 0x1f;
		if (p != 0) {
			halted = false;
			if (ime) {
				int n = 0;
				// The lowest set bit wins and gives vector 0x40 + 8n, so a timer request (bit 2)
				// jumps to 0x50 even while a joypad request waits.
				while ((p >> n & 1) == 0) {
					n++;
				}
				ifr &= ~(1 << n);
				ime = false;
				push(pc);
				pc = 0x40 + n * 8;
				// Dispatch costs 20 clocks and clears ime, so the handler runs uninterrupted until
				// RETI or EI.
				return 20;
			}
		}
		if (halted) {
			return 4;
		}
		// EI は次の命令の後から効く
		if (eiNext) {
			eiNext = false;
			ime = true;
		}
		return exec();
	}

	/** タイマーと画面を cyc クロック進める */
	private void tick(final int cyc) {
		final int old = div;
		div += cyc;
		if ((tac & 4) != 0) {
			final int sh = TIMER_SHIFT[tac & 3];
			// The count is taken before div is masked to 16 bits, so a wrap still counts. For
			// example, old 0xfff0 plus 16 gives 0x10000, and with shift 10 that is 64 - 63, one
			// tick.
			for (int n = (div >> sh) - (old >> sh); n > 0; n--) {
				// On overflow TIMA reloads from TMA and requests the timer interrupt.
				if (++tima > 0xff) {
					tima = tma;
					ifr |= 4;
				}
			}
		}
		div &= 0xffff;
		if ((lcdc & 0x80) == 0) {
			return;
		}
		// Each line lasts 456 clocks: mode 2 for the first 80, mode 3 until 252, then mode 0,
		// where the line is drawn once.
		lineClk += cyc;
		if (mode == 2) {
			if (lineClk >= 80) {
				mode = 3;
			}
		}
		else if (mode == 3 && lineClk >= 252) {
			mode = 0;
			drawLine();
			checkStat();
		}
		if (lineClk >= 456) {
			lineClk -= 456;
			ly++;
			if (ly == 144) {
				mode = 1;
				ifr |= 1;
				frameDone = true;
			}
			else if (ly == 154) {
				ly = 0;
				winLine = 0;
				mode = 2;
			}
			else if (ly < 144) {
				mode = 2;
			}
			checkStat();
		}
	}

	/** STAT 割り込みは条件の OR が立ち上がった時だけ */
	private void checkStat() {
		// Four sources share one request, all forced low while the LCD is off. Bit 1 is raised
		// only on a false-to-true change, so a condition that stays true does not repeat the
		// request.
		final boolean s = (lcdc & 0x80) != 0 && ((stat & 0x40) != 0 && ly == lyc || (stat & 0x08) != 0 && mode == 0
				|| (stat & 0x10) != 0 && mode == 1 || (stat & 0x20) != 0 && mode == 2);
		if (s && !statLine) {
			ifr |= 2;
		}
		statLine = s;
	}

	// ---- メモリ ----

	int read(final int adr) {
		// The top 4 address bits pick a 4 KiB region.
		switch (adr >> 12) {
		case 0: case 1: case 2: case 3:
			return rom[romOff0 + adr] & 0xff;
		case 4: case 5: case 6: case 7:
			// With bank 3 mapped, romOff1 is 0x8000, so address 0x4000 reads rom[0xc000], the
			// start of bank 3.
			return rom[romOff1 + adr] & 0xff;
		case 8: case 9:
			return vram[adr & 0x1fff] & 0xff;
		case 0xa: case 0xb: {
			final int i = ramAddr(adr);
			return i < 0 ? 0xff : cram[i] & 0xff;
		}
		case 0xc: case 0xd: case 0xe:
			return wram[adr & 0x1fff] & 0xff;
		default:
			// 0xe000 to 0xfdff mirror work RAM through the same 0x1fff mask.
			if (adr < 0xfe00) {
				return wram[adr & 0x1fff] & 0xff;
			}
			if (adr < 0xfea0) {
				return oam[adr - 0xfe00] & 0xff;
			}
			// 0xfea0 to 0xfeff read as 0xff; writes there fall through every branch and are
			// dropped.
			if (adr < 0xff00) {
				return 0xff;
			}
			if (adr >= 0xff80) {
				return adr == 0xffff ? ie : hram[adr - 0xff80] & 0xff;
			}
			return readIO(adr & 0xff);
		}
	}

	private void write(final int adr, final int v) {
		switch (adr >> 12) {
		case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
			// Writes to the ROM area never change ROM; they program the bank controller.
			mbcWrite(adr, v);
			break;
		case 8: case 9:
			vram[adr & 0x1fff] = (byte) v;
			break;
		case 0xa: case 0xb: {
			final int i = ramAddr(adr);
			if (i >= 0) {
				cram[i] = (byte) v;
			}
			break;
		}
		case 0xc: case 0xd: case 0xe:
			wram[adr & 0x1fff] = (byte) v;
			break;
		default:
			if (adr < 0xfe00) {
				wram[adr & 0x1fff] = (byte) v;
			}
			else if (adr < 0xfea0) {
				oam[adr - 0xfe00] = (byte) v;
			}
			else if (adr >= 0xff80) {
				if (adr == 0xffff) {
					ie = v;
				}
				else {
					hram[adr - 0xff80] = (byte) v;
				}
			}
			else if (adr >= 0xff00) {
				writeIO(adr & 0xff, v);
			}
			break;
		}
	}

	/** カートリッジ RAM の添字, 使えなければ -1 (MBC3 の時計は無い) */
	private int ramAddr(final int adr) {
		// Disabled RAM, a cartridge with no RAM, and MBC3 selections above 3 all read as 0xff and
		// ignore writes.
		if (!ramOn || cram.length == 0 || mbc == 3 && ramBank > 3) {
			return -1;
		}
		final int bank = mbc == 1 && bankMode == 0 ? 0 : ramBank;
		// The mask wraps addresses into small RAMs: with 2 KiB, 0xa900 maps to 0x100.
		return (bank << 13 | adr & 0x1fff) & (cram.length - 1);
	}

	private void mbcWrite(final int adr, final int v) {
		if (mbc == 0) {
			return;
		}
		// adr >> 13 splits 0x0000 to 0x7fff into four 8 KiB ranges: RAM enable, ROM bank, RAM bank
		// and banking mode.
		switch (adr >> 13) {
		case 0:
			ramOn = (v & 0x0f) == 0x0a;
			break;
		case 1:
			if (mbc == 5) {
				// MBC5 takes the low 8 bank bits below 0x3000 and bit 8 above, and it allows bank
				// 0.
				romBank = adr < 0x3000 ? romBank & 0x100 | v : romBank & 0xff | (v & 1) << 8;
			}
			else {
				romBank = v & (mbc == 1 ? 0x1f : 0x7f);
				// After masking, bank 0 becomes 1, so writing 0x20 to an MBC1 selects bank 1.
				if (romBank == 0) {
					romBank = 1;
				}
			}
			break;
		case 2:
			// For MBC1 these 2 bits also serve as ROM bank bits 5 and 6 in mapRom.
			ramBank = v & (mbc == 1 ? 3 : 0x0f);
			break;
		default:
			if (mbc == 1) {
				bankMode = v & 1;
			}
			break;
		}
		// Offsets are recomputed after every controller write, so the next read sees the new
		// banks.
		mapRom();
	}

	/** 0x0000 と 0x4000 から読むバンクを決める (MBC1 は RAM バンクのレジスタが上位2ビット) */
	private void mapRom() {
		int lo = 0, hi = romBank;
		if (mbc == 1) {
			hi |= ramBank << 5;
			if (bankMode != 0) {
				// In mode 1 the upper bits also move the 0x0000 window to bank 0x20, 0x40 or 0x60.
				lo = ramBank << 5;
			}
		}
		// The modulo wraps bank numbers past the end of the ROM: a 32-bank ROM given bank 0x21
		// reads bank 1.
		romOff0 = lo % romBanks << 14;
		romOff1 = (hi % romBanks << 14) - 0x4000;
	}

	private int readIO(final int r) {
		switch (r) {
		case 0x00: {
			// The low nibble starts fully released, and each selected group clears the bits of
			// held keys. With p1 at 0x20 and UP held, the read gives 0xeb.
			int v = 0x0f;
			if ((p1 & 0x10) == 0) {
				v &= ~keys;
			}
			if ((p1 & 0x20) == 0) {
				v &= ~(keys >> 4);
			}
			return 0xc0 | p1 | v & 0x0f;
		}
		// Returns the top byte of the 16-bit counter, so it steps every 256 clocks; writing any
		// value clears the whole counter.
		case 0x04: return div >> 8;
		case 0x05: return tima;
		case 0x06: return tma;
		case 0x07: return 0xf8 | tac;
		case 0x0f: return 0xe0 | ifr;
		case 0x40: return lcdc;
		// The coincidence bit and the mode are computed on every read; only the enable bits 3 to 6
		// are stored.
		case 0x41: return 0x80 | stat | (ly == lyc ? 4 : 0) | mode;
		case 0x42: return scy;
		case 0x43: return scx;
		case 0x44: return ly;
		case 0x45: return lyc;
		case 0x46: return dma;
		case 0x47: return bgp;
		case 0x48: return obp0;
		case 0x49: return obp1;
		case 0x4a: return wy;
		case 0x4b: return wx;
		default:
			return r >= 0x10 && r < 0x40 ? apu.readReg(r) : 0xff;
		}
	}

	private void writeIO(final int r, final int v) {
		switch (r) {
		case 0x00: p1 = v & 0x30; break;
		case 0x04: div = 0; break;
		case 0x05: tima = v; break;
		case 0x06: tma = v; break;
		case 0x07: tac = v & 7; break;
		case 0x0f: ifr = v & 0x1f; break;
		case 0x40:
			if (((lcdc ^ v) & 0x80) != 0) {
				// 点けても消しても 0 ライン目から
				ly = 0;
				lineClk = 0;
				winLine = 0;
				// Turning the LCD off leaves mode 0; turning it on starts with the OAM scan.
				mode = (v & 0x80) != 0 ? 2 : 0;
			}
			lcdc = v;
			checkStat();
			break;
		case 0x41: stat = v & 0x78; checkStat(); break;
		case 0x42: scy = v; break;
		case 0x43: scx = v; break;
		case 0x45: lyc = v; checkStat(); break;
		case 0x46:
			dma = v;
			// The 160-byte copy happens at once through read, so any mapped source page works,
			// banked ROM included.
			for (int i = 0; i < 0xa0; i++) {
				oam[i] = (byte) read(v << 8 | i);
			}
			break;
		case 0x47: bgp = v; break;
		case 0x48: obp0 = v; break;
		case 0x49: obp1 = v; break;
		case 0x4a: wy = v; break;
		case 0x4b: wx = v; break;
		default:
			if (r >= 0x10 && r < 0x40) {
				apu.writeReg(r, v);
			}
			break;
		}
	}

	// ---- 画面 ----

	/** ly のラインを frame に描く */
	private void drawLine() {
		final int y = ly, base = y * 160;
		final int[] fr = frame, idx = bgIdx;
		final byte[] vr = vram;
		// With the background off, every pixel is colour 0, which counts as transparent for sprite
		// priority.
		if ((lcdc & 1) == 0) {
			for (int x = 0; x < 160; x++) {
				idx[x] = 0;
				fr[base + x] = shades[0];
			}
		}
		else {
			int wxs = 160;
			// The window starts at screen x = wx - 7 on lines at or below wy. wx 7 covers the
			// whole line; wx 3 gives -4, so drawing starts at screen 0 from window x 4.
			if ((lcdc & 0x20) != 0 && wy <= y && wx < 167) {
				wxs = wx - 7;
			}
			tileLine(base, (lcdc & 8) != 0, y + scy & 0xff, 0, wxs, scx);
			if (wxs < 160) {
				// An offset of -wxs starts the window map at its left edge; winLine advances only
				// on lines where the window is drawn.
				tileLine(base, (lcdc & 0x40) != 0, winLine, wxs < 0 ? 0 : wxs, 160, -wxs);
				winLine++;
			}
		}
		if ((lcdc & 2) == 0) {
			return;
		}
		// そのラインに掛かる最初の10個を X の小さい順 (同じなら OAM 順) に並べる
		final int hgt = (lcdc & 4) != 0 ? 16 : 8;
		int n = 0;
		// OAM holds 40 four-byte entries; the scan stops at the tenth sprite on this line, and
		// later ones are not drawn.
		for (int i = 0; i < 0xa0 && n < 10; i += 4) {
			final int sy = (oam[i] & 0xff) - 16;
			if (y >= sy && y < sy + hgt) {
				final int sx = oam[i + 1] & 0xff;
				int j = n++;
				// An insertion sort with a strict comparison keeps OAM order among equal X values.
				while (j > 0 && (oam[sel[j - 1] + 1] & 0xff) > sx) {
					sel[j] = sel[j - 1];
					j--;
				}
				sel[j] = i;
			}
		}
		final boolean[] done = sprDone;
		for (int x = 0; x < 160; x++) {
			done[x] = false;
		}
		for (int k = 0; k < n; k++) {
			final int i = sel[k];
			final int sx = (oam[i + 1] & 0xff) - 8, at = oam[i + 3];
			// r is the row inside the sprite, reversed when attribute bit 6 flips it vertically.
			int r = y - ((oam[i] & 0xff) - 16);
			if ((at & 0x40) != 0) {
				r = hgt - 1 - r;
			}
			// A tile is 16 bytes, 2 per row; 8x16 sprites drop the low bit of the tile number, so
			// the pair starts at an even tile.
			final int t = ((hgt == 16 ? oam[i + 2] & 0xfe : oam[i + 2] & 0xff) << 4) + (r << 1);
			final int lo = vr[t], hi = vr[t + 1];
			final int pal = (at & 0x10) != 0 ? obp1 : obp0;
			for (int p = 0; p < 8; p++) {
				final int x = sx + p;
				if (x < 0 || x >= 160 || done[x]) {
					continue;
				}
				// Bit 7 of each plane is the leftmost pixel; attribute bit 5 mirrors the row.
				final int s = (at & 0x20) != 0 ? p : 7 - p;
				final int ci = (hi >> s & 1) << 1 | lo >> s & 1;
				if (ci == 0) {
					continue;
				}
				// 優先の高いスプライトの不透明な画素が, 背景の後ろでもその位置を取る
				done[x] = true;
				// Attribute bit 7 puts the pixel behind any background colour from 1 to 3.
				if ((at & 0x80) == 0 || bgIdx[x] == 0) {
					// The colour index picks a 2-bit field of the palette: index 3 reads bits 6
					// and 7.
					fr[base + x] = shades[pal >> (ci << 1) & 3];
				}
			}
		}
	}

	/** 背景かウィンドウの1ライン (マップの line 行目) を x0 から x1 の手前まで, マップ上の位置 x + off で描く */
	private void tileLine(final int base, final boolean map1, final int line, final int x0, final int x1, final int off) {
		final byte[] vr = vram;
		final int row = (map1 ? 0x1c00 : 0x1800) + (line >> 3 << 5), fine = (line & 7) << 1;
		int lo = 0, hi = 0;
		for (int x = x0; x < x1; x++) {
			final int p = x + off & 0xff;
			// Tile data is fetched at the first pixel and again whenever the map x starts a new
			// tile; & 0xff wraps the 256-pixel map.
			if (x == x0 || (p & 7) == 0) {
				final int t = tileAddr(vr[row + (p >> 3)]) + fine;
				lo = vr[t];
				hi = vr[t + 1];
			}
			final int s = 7 - (p & 7);
			final int ci = (hi >> s & 1) << 1 | lo >> s & 1;
			// bgIdx keeps the raw colour index, before the palette, for sprite priority.
			bgIdx[x] = ci;
			frame[base + x] = shades[bgp >> (ci << 1) & 3];
		}
	}

	/** 背景とウィンドウのタイル番号からタイルの位置 (0x8000 からは符号なし, 0x9000 からは符号付き) */
	private int tileAddr(final byte t) {
		// With LCDC bit 4 clear, the tile number is signed around 0x9000: tile 0xff reads from
		// 0x8ff0.
		return (lcdc & 0x10) != 0 ? (t & 0xff) << 4 : 0x1000 + (t << 4);
	}

	// ---- CPU ----

	private int imm() {
		final int v = read(pc);
		pc = pc + 1 & 0xffff;
		return v;
	}

	private int imm16() {
		final int lo = imm();
		// The first byte read is the low byte.
		return imm() << 8 | lo;
	}

	private void push(final int v) {
		// The high byte goes to the higher address, so pop reads the low byte first.
		sp = sp - 1 & 0xffff;
		write(sp, v >> 8);
		sp = sp - 1 & 0xffff;
		write(sp, v & 0xff);
	}

	private int pop() {
		final int v = read(sp);
		sp = sp + 1 & 0xffff;
		final int w = read(sp);
		sp = sp + 1 & 0xffff;
		return w << 8 | v;
	}

	/** B, C, D, E, H, L, (HL), A */
	private int getR(final int r) {
		switch (r) {
		case 0: return b;
		case 1: return c;
		case 2: return d;
		case 3: return e;
		case 4: return h;
		case 5: return l;
		// Index 6 works on memory at HL instead of a register, which exec uses for the (HL) forms.
		case 6: return read(h << 8 | l);
		default: return a;
		}
	}

	private void setR(final int r, final int v) {
		switch (r) {
		case 0: b = v; break;
		case 1: c = v; break;
		case 2: d = v; break;
		case 3: e = v; break;
		case 4: h = v; break;
		case 5: l = v; break;
		case 6: write(h << 8 | l, v); break;
		default: a = v; break;
		}
	}

	/** BC, DE, HL, SP */
	private int getRR(final int r) {
		switch (r) {
		case 0: return b << 8 | c;
		case 1: return d << 8 | e;
		case 2: return h << 8 | l;
		default: return sp;
		}
	}

	private void setRR(final int r, final int value) {
		final int v = value & 0xffff;
		switch (r) {
		case 0: b = v >> 8; c = v & 0xff; break;
		case 1: d = v >> 8; e = v & 0xff; break;
		case 2: h = v >> 8; l = v & 0xff; break;
		default: sp = v; break;
		}
	}

	/** NZ, Z, NC, C */
	private boolean cond(final int op) {
		switch (op >> 3 & 3) {
		case 0: return (f & 0x80) == 0;
		case 1: return (f & 0x80) != 0;
		case 2: return (f & 0x10) == 0;
		default: return (f & 0x10) != 0;
		}
	}

	/** ADD, ADC, SUB, SBC, AND, XOR, OR, CP */
	private void alu(final int k, final int v) {
		// The flags are Z 0x80, N 0x40, H 0x20 and C 0x10; the low nibble stays 0.
		switch (k) {
		case 0: case 1: {
			final int cy = k == 1 ? f >> 4 & 1 : 0;
			final int r = a + v + cy;
			// For example, ADD with A 0x0f and 0x01 gives 0x10; the low nibbles carry, so F
			// becomes 0x20.
			f = ((r & 0xff) == 0 ? 0x80 : 0) | ((a & 0xf) + (v & 0xf) + cy > 0xf ? 0x20 : 0) | (r > 0xff ? 0x10 : 0);
			a = r & 0xff;
			break;
		}
		case 4:
			a &= v;
			f = a == 0 ? 0xa0 : 0x20;
			break;
		case 5:
			a ^= v;
			f = a == 0 ? 0x80 : 0;
			break;
		case 6:
			a |= v;
			f = a == 0 ? 0x80 : 0;
			break;
		default: {
			final int cy = k == 3 ? f >> 4 & 1 : 0;
			final int r = a - v - cy;
			// SUB, SBC and CP set N; A 0x10 minus 1 borrows into the low nibble, giving F 0x60. CP
			// (k 7) keeps A.
			f = ((r & 0xff) == 0 ? 0xc0 : 0x40) | ((a & 0xf) - (v & 0xf) - cy < 0 ? 0x20 : 0) | (r < 0 ? 0x10 : 0);
			if (k != 7) {
				a = r & 0xff;
			}
			break;
		}
		}
	}

	/** ADD SP,e と LD HL,SP+e: H と C は下位バイトの足し算から */
	private int addSP() {
		final int o = (byte) imm();
		// Both carries come from the unsigned low bytes, even for a negative offset: SP 0xfff8
		// plus -1 sets H and C. Z and N are cleared.
		f = ((sp & 0xf) + (o & 0xf) > 0xf ? 0x20 : 0) | ((sp & 0xff) + (o & 0xff) > 0xff ? 0x10 : 0);
		return sp + o & 0xffff;
	}

	private int exec() {
		final int op = imm();
		// Conditional branches start from the not-taken count and add clocks when taken.
		int cyc = CYCLES[op];
		// In 0x40 to 0xbf, bits 3 to 5 give the destination or ALU operation and bits 0 to 2 the
		// source; 0x76, which would be LD (HL),(HL), is HALT.
		if (op >= 0x40 && op < 0xc0) {
			if (op >= 0x80) {
				alu(op >> 3 & 7, getR(op & 7));
			}
			else if (op == 0x76) {
				halted = true;
			}
			else {
				setR(op >> 3 & 7, getR(op & 7));
			}
			return cyc;
		}
		int t;
		switch (op) {
		case 0x01: case 0x11: case 0x21: case 0x31:
			setRR(op >> 4, imm16());
			break;
		case 0x02: write(b << 8 | c, a); break;
		case 0x12: write(d << 8 | e, a); break;
		case 0x22: case 0x32:
			t = h << 8 | l;
			write(t, a);
			setRR(2, op == 0x22 ? t + 1 : t - 1);
			break;
		case 0x0a: a = read(b << 8 | c); break;
		case 0x1a: a = read(d << 8 | e); break;
		case 0x2a: case 0x3a:
			t = h << 8 | l;
			a = read(t);
			setRR(2, op == 0x2a ? t + 1 : t - 1);
			break;
		case 0x03: case 0x13: case 0x23: case 0x33:
			setRR(op >> 4, getRR(op >> 4) + 1);
			break;
		case 0x0b: case 0x1b: case 0x2b: case 0x3b:
			setRR(op >> 4, getRR(op >> 4) - 1);
			break;
		case 0x04: case 0x0c: case 0x14: case 0x1c: case 0x24: case 0x2c: case 0x34: case 0x3c:
			t = getR(op >> 3) + 1 & 0xff;
			// INC and DEC keep C; H means the low nibble wrapped to 0 (INC) or to 0xf (DEC).
			f = f & 0x10 | (t == 0 ? 0x80 : 0) | ((t & 0xf) == 0 ? 0x20 : 0);
			setR(op >> 3, t);
			break;
		case 0x05: case 0x0d: case 0x15: case 0x1d: case 0x25: case 0x2d: case 0x35: case 0x3d:
			t = getR(op >> 3) - 1 & 0xff;
			f = f & 0x10 | 0x40 | (t == 0 ? 0x80 : 0) | ((t & 0xf) == 0xf ? 0x20 : 0);
			setR(op >> 3, t);
			break;
		case 0x06: case 0x0e: case 0x16: case 0x1e: case 0x26: case 0x2e: case 0x36: case 0x3e:
			setR(op >> 3, imm());
			break;
		case 0x07: // RLCA
			t = a >> 7;
			a = (a << 1 | t) & 0xff;
			f = t << 4;
			break;
		case 0x0f: // RRCA
			t = a & 1;
			a = a >> 1 | t << 7;
			f = t << 4;
			break;
		case 0x17: // RLA
			t = a >> 7;
			a = (a << 1 | f >> 4 & 1) & 0xff;
			f = t << 4;
			break;
		case 0x1f: // RRA
			t = a & 1;
			a = a >> 1 | (f & 0x10) << 3;
			f = t << 4;
			break;
		case 0x08:
			t = imm16();
			write(t, sp & 0xff);
			write(t + 1 & 0xffff, sp >> 8);
			break;
		case 0x09: case 0x19: case 0x29: case 0x39: {
			final int hl = h << 8 | l, v = getRR(op >> 4);
			// Z is kept, N cleared, H taken from bit 11 and C from bit 15.
			f = f & 0x80 | ((hl & 0xfff) + (v & 0xfff) > 0xfff ? 0x20 : 0) | (hl + v > 0xffff ? 0x10 : 0);
			setRR(2, hl + v);
			break;
		}
		case 0x10: // STOP は2バイトの NOP として扱う
			pc = pc + 1 & 0xffff;
			break;
		case 0x18:
			t = (byte) imm();
			pc = pc + t & 0xffff;
			break;
		case 0x20: case 0x28: case 0x30: case 0x38:
			t = (byte) imm();
			if (cond(op)) {
				pc = pc + t & 0xffff;
				cyc += 4;
			}
			break;
		case 0x27: // DAA
			// Adjusts A after a BCD add or subtract using N, H and C. For example, after 0x15 plus
			// 0x27, A 0x3c becomes 0x42.
			t = a;
			if ((f & 0x40) == 0) {
				if ((f & 0x10) != 0 || t > 0x99) {
					t += 0x60;
					f |= 0x10;
				}
				if ((f & 0x20) != 0 || (t & 0xf) > 9) {
					t += 6;
				}
			}
			else {
				if ((f & 0x10) != 0) {
					t -= 0x60;
				}
				if ((f & 0x20) != 0) {
					t -= 6;
				}
			}
			a = t & 0xff;
			// N and C are kept, H is cleared, and Z comes from the result.
			f = f & 0x50 | (a == 0 ? 0x80 : 0);
			break;
		case 0x2f: a ^= 0xff; f |= 0x60; break;
		case 0x37: f = f & 0x80 | 0x10; break;
		// Keeps Z, clears N and H, and inverts C.
		case 0x3f: f = f & 0x90 ^ 0x10; break;
		case 0xc0: case 0xc8: case 0xd0: case 0xd8:
			if (cond(op)) {
				pc = pop();
				cyc += 12;
			}
			break;
		case 0xc9: pc = pop(); break;
		// Interrupts are enabled at once, without EI's one-instruction delay.
		case 0xd9: pc = pop(); ime = true; break;
		case 0xc1: case 0xd1: case 0xe1: case 0xf1:
			t = pop();
			if (op == 0xf1) {
				a = t >> 8;
				// The low four bits of F always stay 0, so POP AF drops them.
				f = t & 0xf0;
			}
			else {
				setRR(op >> 4 & 3, t);
			}
			break;
		case 0xc5: case 0xd5: case 0xe5: case 0xf5:
			push(op == 0xf5 ? a << 8 | f : getRR(op >> 4 & 3));
			break;
		case 0xc2: case 0xca: case 0xd2: case 0xda:
			t = imm16();
			if (cond(op)) {
				pc = t;
				cyc += 4;
			}
			break;
		case 0xc3: pc = imm16(); break;
		case 0xc4: case 0xcc: case 0xd4: case 0xdc:
			t = imm16();
			if (cond(op)) {
				push(pc);
				pc = t;
				cyc += 12;
			}
			break;
		case 0xcd:
			t = imm16();
			push(pc);
			pc = t;
			break;
		case 0xc6: case 0xce: case 0xd6: case 0xde: case 0xe6: case 0xee: case 0xf6: case 0xfe:
			alu(op >> 3 & 7, imm());
			break;
		case 0xc7: case 0xcf: case 0xd7: case 0xdf: case 0xe7: case 0xef: case 0xf7: case 0xff:
			push(pc);
			// Jumps to the fixed address held in bits 3 to 5, 0x00 to 0x38.
			pc = op & 0x38;
			break;
		case 0xcb: cyc = cb(); break;
		case 0xe0: write(0xff00 | imm(), a); break;
		case 0xf0: a = read(0xff00 | imm()); break;
		case 0xe2: write(0xff00 | c, a); break;
		case 0xf2: a = read(0xff00 | c); break;
		case 0xea: write(imm16(), a); break;
		case 0xfa: a = read(imm16()); break;
		case 0xe8: sp = addSP(); break;
		case 0xf8: setRR(2, addSP()); break;
		case 0xe9: pc = h << 8 | l; break;
		case 0xf9: sp = h << 8 | l; break;
		// DI also cancels an EI that has not yet taken effect.
		case 0xf3: ime = false; eiNext = false; break;
		case 0xfb: eiNext = true; break;
		// An undefined opcode skips one byte and costs its clocks from CYCLES.
		default: break; // NOP と未定義命令
		}
		return cyc;
	}

	/** CB 付きの命令, クロック数を返す */
	private int cb() {
		// The low 3 bits pick the register, bits 3 to 5 the operation or bit number, and the top 2
		// bits the group.
		final int op = imm(), r = op & 7, k = op >> 3 & 7;
		int v = getR(r);
		switch (op >> 6) {
		case 0: {
			int cy;
			switch (k) {
			case 0: cy = v >> 7; v = (v << 1 | cy) & 0xff; break; // RLC
			case 1: cy = v & 1; v = v >> 1 | cy << 7; break; // RRC
			case 2: cy = v >> 7; v = (v << 1 | f >> 4 & 1) & 0xff; break; // RL
			case 3: cy = v & 1; v = v >> 1 | (f & 0x10) << 3; break; // RR
			case 4: cy = v >> 7; v = v << 1 & 0xff; break; // SLA
			case 5: cy = v & 1; v = v >> 1 | v & 0x80; break; // SRA
			case 6: cy = 0; v = (v >> 4 | v << 4) & 0xff; break; // SWAP
			default: cy = v & 1; v >>= 1; break; // SRL
			}
			// N and H are cleared, Z comes from the result, and C from the bit shifted out (0 for
			// SWAP).
			f = (v == 0 ? 0x80 : 0) | cy << 4;
			setR(r, v);
			break;
		}
		case 1: // BIT
			f = f & 0x10 | 0x20 | ((v >> k & 1) == 0 ? 0x80 : 0);
			// BIT only reads, so (HL) costs 12 clocks instead of 16, and C is kept.
			return r == 6 ? 12 : 8;
		// RES and SET leave the flags unchanged.
		case 2: setR(r, v & ~(1 << k)); break;
		default: setR(r, v | 1 << k); break;
		}
		return r == 6 ? 16 : 8;
	}
}
