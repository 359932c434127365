/**
 * ゲームボーイの音源ハードウェアのエミュレータ。
 */
public class GBApu {

	/** 源振動数 */

	private static final int BASEFREQ = 1048576 >> 3;
	/**
	 * Half of BASEFREQ (131072 >> 1 = 65536); ch3freq uses it, so for the same divider the wave
	 * channel sounds an octave below channels 1 and 2.
	 */
	private static final int BASEFREQ2 = BASEFREQ >> 1;

	/** 指定音源 */

	// 1ch : PSGiのch0
	// 2ch : PSGiのch1
	// 3ch : PSGiのch2
	// noise : PSGiのch3

	/** 関連クラス */

	private final PSGi psgi;

	/** 音表バンク番号 */

	private static final int[] CH1_BANKNUM = {0, 1, 2, 1};
	/**
	 * Indexed by the 2-bit duty (0..3) to pick a PSGi tone bank; channel 2 shares the same table.
	 */
	private static final int[] CH2_BANKNUM = CH1_BANKNUM;
	private static final int CH3_BANKNUM = 0;
	/**
	 * Only element 0 is read, once, in the constructor.
	 */
	private static final int[] CH4_BANKNUM = {4, 4};

	/** チャンネル別音量 */

	private static final int[] CH1_VOL = {0, 7, 10, 14, 19, 22, 25, 28, 32, 34, 36, 38, 40, 42, 44, 46};
	/**
	 * Volume tables are indexed by the frame level ch*lv: 0..15 from the envelope for channels 1,
	 * 2 and 4, and 0..3 from the output level for channel 3, where 1 is the loudest.
	 */
	private static final int[] CH2_VOL = CH1_VOL;
	private static final int[] CH3_VOL = {0, 40, 20, 10};
	private static final int[] CH4_VOL = {0, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22};

	/** チャンネル別パン */

	private static final int[] CH_PAN = {0, 63, 1, 32};

	/** APUのワークメモリ */

	private final int ram_hi[]; // 音源レジスタ 0xff10-0xff3f

	/**
	 * Mirror of writes to 0x30-0x3f: each of the 16 bytes holds two 4-bit samples, high nibble
	 * first, read by mixPCM.
	 */
	private final int ch3_wave[]; // 3chの波形を保持

	/** システムデータ */

	private int ch1_swplen, ch1_swpdir, ch1_swpdep, ch1_duty, ch1_len, ch1_envvol, ch1_envlen, ch1_envdir; // for ch1 (ff10-ff14)
	/**
	 * cntflag is nonzero when bit 0x40 of the trigger register was set, and only then does the
	 * length counter stop the channel; outflag (0 or 1) says whether the channel sounds, and
	 * doFrame copies it into the low bits of 0x26.
	 */
	private int ch1_cntflag, ch1_outflag, ch1_cnt, ch1_envcnt, ch1_swpcnt;
	private int ch1_freq;
	/**
	 * 11-bit divider from the low 3 bits of 0x14 and all of 0x13, kept by ch1freq and changed by
	 * the sweep in doFrame.
	 */
	private int ch1_divclock;

	/**
	 * Pan 0..3 from writeReg 0x25; 0 silences the channel in doFrame and the rest index CH_PAN.
	 */
	private int ch1_pan;

	private int ch2_duty, ch2_len, ch2_envvol, ch2_envlen, ch2_envdir; // for ch2 (ff16-ff19)
	private int ch2_cntflag, ch2_outflag, ch2_cnt, ch2_envcnt;
	private int ch2_freq;
	
	private int ch2_pan;

	private int ch3_len; // for ch3 (ff1a-ff1e)
	private int ch3_cntflag, ch3_outflag, ch3_cnt;
	/**
	 * Bits 5-6 of 0x1c: 0 mutes, and 1, 2 and 3 give full, half and quarter volume.
	 */
	private int ch3_outlvl;
	private int ch3_freq;
	
	private int ch3_pan;

	private int ch4_len, ch4_envvol, ch4_envlen, ch4_envdir; // for ch4 (ff20-ff23)
	/**
	 * Noise settings from 0x22: shift clock (high nibble), 7-bit mode (bit 3) and divide ratio
	 * (low 3 bits).
	 */
	private int ch4_siftclock, ch4_seqmode, ch4_divratio;
	private int ch4_cntflag, ch4_outflag, ch4_cnt, ch4_envcnt;
	private int ch4_freq;

	private int ch4_pan;

	/** 各チャンネルの今のフレームの音量 (doFrame が決め, PCM でも使う) */
	private int ch1lv, ch2lv, ch3lv, ch4lv;

	/** PCM 合成用 */
	private static final int[] DUTY_STEPS = {1, 2, 4, 6}; // 8段のうち高い段の数
	/**
	 * 16-bit phase accumulators: the top 3 bits pick one of 8 duty steps for channels 1 and 2, and
	 * the top 5 bits pick one of 32 wave samples for channel 3.
	 */
	private int ch1_phase, ch2_phase, ch3_phase; // 1周期 = 0x10000
	private int ch4_clock, ch4_lfsr = 0x7fff;
	/**
	 * Remainder of hz / 60 carried between frames; with hz 8000 the frames write 133, 133 and then
	 * 134 samples (rest 20, 40, 0), averaging hz per second.
	 */
	private int pcm_rest;

	/** チャンネル発音開始時の初期化 */

	private void ch1init() {
		ch1_envvol = ram_hi[0x12] >> 4;
		ch1_envdir = (ram_hi[0x12] >> 3) & 1;
		// Turns the direction bit into a step: 1 | 0 gives +1, and 0 | -1 gives -1.
		ch1_envdir |= ch1_envdir - 1;
		ch1_envlen = ram_hi[0x12] & 0x07;
		// Triggering always starts the channel, whether or not the length counter is enabled.
		ch1_outflag = 1;
		// Counters run in units of 60 per step, and doFrame subtracts 256 per frame for the length
		// (256 Hz), 64 for the envelope (64 Hz) and 128 for the sweep (128 Hz).
		ch1_cnt = ch1_len * 60;
		ch1_envcnt = ch1_envlen * 60;
		ch1_swpcnt = ch1_swplen * 60;
	}

	/**
	 * Same steps as ch1init, reading 0x17, without a sweep counter.
	 */
	private void ch2init() {
		ch2_envvol = ram_hi[0x17] >> 4;
		ch2_envdir = (ram_hi[0x17] >> 3) & 1;
		ch2_envdir |= ch2_envdir - 1;
		ch2_envlen = ram_hi[0x17] & 0x07;
		ch2_outflag = 1;
		ch2_cnt = ch2_len * 60;
		ch2_envcnt = ch2_envlen * 60;
	}

	private void ch3init() {
		// The channel starts only if bit 7 of 0x1a is set; otherwise the trigger leaves it silent.
		ch3_outflag = ram_hi[0x1a] >> 7;
		// Channel 3 length runs up to 256 steps, against 64 for the other channels.
		ch3_cnt = ch3_len * 60;
	}

	private void ch4init() {
		ch4_envvol = ram_hi[0x21] >> 4;
		ch4_envdir = (ram_hi[0x21] >> 3) & 1;
		ch4_envdir |= ch4_envdir - 1;
		ch4_envlen = ram_hi[0x21] & 0x07;
		ch4_outflag = 1;
		ch4_cnt = ch4_len * 60;
		ch4_envcnt = ch4_envlen * 60;
	}

	private void ch1freq() {
		// Also refreshes ch1_divclock, so a sweep after any write to 0x13 or 0x14 starts from the
		// new divider.
		ch1_divclock = ((ram_hi[0x14] & 0x07) << 8) + ram_hi[0x13];
		final int f = 2048 - ch1_divclock;
		// Hz = BASEFREQ / (2048 - divider), rounded by adding half of f; divider 1750 gives f 298
		// and (131072 + 149) / 298 = 440. The divider is at most 2047, so f is at least 1.
		ch1_freq = (BASEFREQ + (f >> 1)) / f;
	}

	private void ch2freq() {
		final int f = 2048 - (((ram_hi[0x19] & 0x07) << 8) + ram_hi[0x18]);
		ch2_freq = (BASEFREQ + (f >> 1)) / f;
	}

	private void ch3freq() {
		final int f = 2048 - (((ram_hi[0x1e] & 0x07) << 8) + ram_hi[0x1d]);
		// Same formula on the half base: divider 1750 gives (65536 + 149) / 298 = 220.
		ch3_freq = (BASEFREQ2 + (f >> 1)) / f;
	}

	private void ch4freq() {
		// Only PSGi uses this product; mixPCM works out its own noise rate from the raw fields.
		ch4_freq = ch4_siftclock * ch4_divratio;
	}

	/**
	 * Clears state, stores the power-up register values straight into ram_hi, then sound_dirty
	 * rebuilds the envelope, frequency and pan fields from them. Leaves 0x26 at 0xf1, so bit 7
	 * opens the writeReg gate.
	 */
	void init() { // システムリセット時
		reset();
		ram_hi[0x10] = 0x80;
		ram_hi[0x11] = 0xbf;
		ram_hi[0x12] = 0xf3;
		ram_hi[0x14] = 0xbf;
		ram_hi[0x16] = 0x3f;
		ram_hi[0x17] = 0x00;
		ram_hi[0x19] = 0xbf;
		ram_hi[0x1a] = 0x7f;
		ram_hi[0x1b] = 0xff;
		ram_hi[0x1c] = 0x9f;
		ram_hi[0x1d] = 0xbf;
		ram_hi[0x20] = 0xff;
		ram_hi[0x21] = 0x00;
		ram_hi[0x22] = 0x00;
		ram_hi[0x23] = 0xbf;
		ram_hi[0x24] = 0x77;
		ram_hi[0x25] = 0xf3;
		ram_hi[0x26] = 0xf1;
		sound_dirty();
	}

	/**
	 * Zeroes output flags, counters, lengths, frequencies and envelopes, but leaves ram_hi, duty,
	 * pan, sweep settings, the channel 3 level and the noise settings as they were.
	 */
	private void reset() { // リセットコマンド
		ch4_outflag = 0;
		ch3_outflag = 0;
		ch2_outflag = 0;
		ch1_outflag = 0;

		ch4_envcnt = 0;
		ch4_cntflag = 0;
		ch4_cnt = 0;
		ch3_cntflag = 0;
		ch3_cnt = 0;
		ch2_envcnt = 0;
		ch2_cntflag = 0;
		ch2_cnt = 0;
		ch1_swpcnt = 0;
		ch1_envcnt = 0;
		ch1_cntflag = 0;
		ch1_cnt = 0;

		ch4_envlen = 0;
		ch4_len = 0;
		ch3_len = 0;
		ch2_envlen = 0;
		ch2_len = 0;
		ch1_swplen = 0;
		ch1_envlen = 0;
		ch1_len = 0;

		ch4_freq = 0;
		ch3_freq = 0;
		ch2_freq = 0;
		ch1_freq = 0;

		ch4_envvol = 0;
		ch4_envdir = 0;
		ch2_envvol = 0;
		ch2_envdir = 0;
		ch1_envvol = 0;
		ch1_envdir = 0;
	}

	private void sound_dirty() { // レジスタ値から音源の状態を再計算
		ch1_envvol = ram_hi[0x12] >> 4;
		ch1_envdir = (ram_hi[0x12] >> 3) & 1;
		ch1_envdir |= ch1_envdir - 1;
		ch1_envlen = ram_hi[0x12] & 0x07;
		ch1freq();
		ch2_envvol = ram_hi[0x17] >> 4;
		ch2_envdir = (ram_hi[0x17] >> 3) & 1;
		ch2_envdir |= ch2_envdir - 1;
		ch2_envlen = ram_hi[0x17] & 0x07;
		ch2freq();
		ch3freq();
		ch4_envvol = ram_hi[0x21] >> 4;
		ch4_envdir = (ram_hi[0x21] >> 3) & 1;
		ch4_envdir |= ch4_envdir - 1;
		ch4_envlen = ram_hi[0x21] & 0x07;
		ch4freq();
		// パンも 0x25 の値から (init が 0x26 のビット7 を先に立てるので書き込みは通る)
		writeReg(0x25, ram_hi[0x25]);
	}

	/**
	 * Called once per frame: it steps length, envelope and sweep, sets each channel's level ch*lv,
	 * updates the status bits of 0x26, sends volume and pitch to PSGi and then runs psgi.doFrame.
	 * mixPCM reads the levels set here, so it must run after this.
	 */
	void doFrame() {
		if (ch1_outflag != 0) {
			// The level is taken before this frame's envelope step, so a change is heard one frame
			// later.
			ch1lv = ch1_envvol;
			// ch1_len 64 gives 3840, which reaches 0 after 15 frames; with cntflag clear the count
			// goes on below 0 and nothing happens.
			ch1_cnt -= 256;
			if ((ch1_cntflag != 0) && (ch1_cnt <= 0)) {
				ch1_outflag = 0;
			}
			ch1_envcnt -= 64;
			if (ch1_envlen != 0) {
				// With envlen 1 the reload is 60 against 64 taken per frame, so the loop steps
				// once a frame and twice when the count hits exactly 0: 16 steps in 15 frames.
				// envlen 0 freezes the volume.
				while (ch1_envcnt <= 0) {
					ch1_envcnt += ch1_envlen * 60;
					ch1_envvol += ch1_envdir;
				}
				// Clamping keeps the volume a valid index 0..15 into CH1_VOL.
				if (ch1_envvol < 0) {
					ch1_envvol = 0;
				}
				if (ch1_envvol > 15) {
					ch1_envvol = 15;
				}
			}
			ch1_swpcnt -= 128;
			if (ch1_swplen != 0) {
				// Each sweep step moves the divider by divider >> depth: 1024 upward at depth 1
				// gives 1536, then 2304, which passes 2047 and stops the channel. Downward steps
				// never pass 2047.
				while (ch1_swpcnt <= 0) {
					ch1_swpcnt += ch1_swplen * 60;
					int f = ch1_divclock;
					// ch1_swpdir holds bit 0x08 of 0x10; nonzero means the pitch goes down.
					if(ch1_swpdir != 0) {
						f = f - (f >> ch1_swpdep);
					}
					else {
						f = f + (f >> ch1_swpdep);
					}
					if (f > 2047) {
						ch1_outflag = 0;
					}
					else {
						// Writing the new divider back into 0x13/0x14 keeps readReg and later
						// ch1freq calls in line with the sweep.
						ram_hi[0x13] = f & 0x00ff;
						ram_hi[0x14] = ram_hi[0x14] & 0x00f8 | (f >> 8);
						ch1freq();
					}
				}
			}
			// A channel panned to neither side is muted, but its counters keep running.
			if(ch1_pan == 0) {
				ch1lv = 0;
			}
		}
		else {
			ch1lv = 0;
		}

		if (ch2_outflag != 0) {
			ch2lv = ch2_envvol;
			ch2_cnt -= 256;
			if ((ch2_cntflag != 0) && (ch2_cnt <= 0)) {
				ch2_outflag = 0;
			}
			ch2_envcnt -= 64;
			if (ch2_envlen != 0) {
				while (ch2_envcnt <= 0) {
					ch2_envcnt += ch2_envlen * 60;
					ch2_envvol += ch2_envdir;
				}
				if (ch2_envvol < 0) {
					ch2_envvol = 0;
				}
				if (ch2_envvol > 15) {
					ch2_envvol = 15;
				}
			}
			if(ch2_pan == 0) {
				ch2lv = 0;
			}
		}
		else {
			ch2lv = 0;
		}

		if (ch3_outflag != 0) {
			// No envelope on this channel: the level is the 0..3 output level, used both for
			// CH3_VOL and as a shift in mixPCM.
			ch3lv = ch3_outlvl;
			ch3_cnt -= 256;
			if ((ch3_cntflag != 0) && (ch3_cnt <= 0)) {
				ch3_outflag = 0;
			}
			if(ch3_pan == 0) {
				ch3lv = 0;
			}
		}
		else {
			ch3lv = 0;
		}

		if (ch4_outflag != 0) {
			ch4lv = ch4_envvol;
			ch4_cnt -= 256;
			if ((ch4_cntflag != 0) && (ch4_cnt <= 0)) {
				ch4_outflag = 0;
			}
			ch4_envcnt -= 64;
			if (ch4_envlen != 0) {
				while (ch4_envcnt <= 0) {
					ch4_envcnt += ch4_envlen * 60;
					ch4_envvol += ch4_envdir;
				}
				if (ch4_envvol < 0) {
					ch4_envvol = 0;
				}
				if (ch4_envvol > 15) {
					ch4_envvol = 15;
				}
			}
			if(ch4_pan == 0) {
				ch4lv = 0;
			}
		}
		else {
			ch4lv = 0;
		}

		// Bit 7 (power) and the other high bits are kept; each outflag is 0 or 1, so each shift
		// sets a single status bit.
		ram_hi[0x26] = ram_hi[0x26] & 0xf0 | (ch4_outflag << 3) | (ch3_outflag << 2) | (ch2_outflag << 1) | ch1_outflag;

		// Volumes go out every frame, but frequency, tone and pan only while the level is nonzero,
		// so a silent channel's PSGi pitch is not updated.
		psgi.setChVolume(0, CH1_VOL[ch1lv]);
		psgi.setChVolume(1, CH2_VOL[ch2lv]);
		psgi.setChVolume(2, CH3_VOL[ch3lv]);
		psgi.setChVolume(3, CH4_VOL[ch4lv]);

		if (ch1lv != 0) {
			psgi.setChFreq(0, ch1_freq);
			psgi.setChTone(0, CH1_BANKNUM[ch1_duty]);
			psgi.setChPan(0, CH_PAN[ch1_pan]);
		}

		if (ch2lv != 0) {
			psgi.setChFreq(1, ch2_freq);
			psgi.setChTone(1, CH2_BANKNUM[ch2_duty]);
			psgi.setChPan(1, CH_PAN[ch2_pan]);
		}

		if (ch3lv != 0) {
			psgi.setChFreq(2, ch3_freq);
			psgi.setChPan(2, CH_PAN[ch3_pan]);
		}

		if (ch4lv != 0) {
			psgi.setChFreq(3, ch4_freq);
			psgi.setChPan(3, CH_PAN[ch4_pan]);
		}

		psgi.doFrame();
	}

	/**
	 * While bit 7 of 0x26 is clear, writes to any other register are dropped. Each case stores the
	 * raw value and then updates the derived fields; bit 7 of 0x14, 0x19, 0x1e or 0x23 restarts
	 * the channel after its frequency and length flag are updated.
	 */
	void writeReg(final int addr, final int value) {
		if(((ram_hi[0x26] & 0x80) != 0) || (addr == 0x26)) {
			switch (addr) {
			case 0x10: // NR10
				ram_hi[0x10] = value;
				ch1_swplen = (ram_hi[0x10] >> 4) & 0x07;
				ch1_swpdir = ram_hi[0x10] & 0x08;
				ch1_swpdep = ram_hi[0x10] & 0x07;
				ch1_divclock = ((ram_hi[0x14] & 0x07) << 8) + ram_hi[0x13];
				break;
			case 0x11: // NR11
				ram_hi[0x11] = value;
				ch1_duty =  ram_hi[0x11] >> 6;
				// 0x3f gives 1 step and 0 gives 64.
				ch1_len  =  64 - (ram_hi[0x11] & 0x3f);
				break;
			case 0x12: // NR12
				ram_hi[0x12] = value;
				ch1_envvol =  ram_hi[0x12] >> 4;
				ch1_envdir = (ram_hi[0x12] >> 3) & 1;
				ch1_envdir |= ch1_envdir - 1;
				ch1_envlen = ram_hi[0x12] & 0x07;
				break;
			case 0x13: // NR13
				ram_hi[0x13] = value;
				ch1freq();
				break;
			case 0x14: // NR14
				ram_hi[0x14] = value;
				ch1_cntflag =  ram_hi[0x14] & 0x40;
				ch1freq();
				if ((value & 0x80) != 0) {
					ch1init();
				}
				break;
			case 0x16: // NR21
				ram_hi[0x16] = value;
				ch2_duty =  ram_hi[0x16] >> 6;
				ch2_len  =  64 - (ram_hi[0x16] & 0x3f);
				break;
			case 0x17: // NR22
				ram_hi[0x17] = value;
				ch2_envvol =  ram_hi[0x17] >> 4;
				ch2_envdir = (ram_hi[0x17] >> 3) & 1;
				ch2_envdir |= ch2_envdir - 1;
				ch2_envlen =  ram_hi[0x17] & 0x07;
				break;
			case 0x18: // NR23
				ram_hi[0x18] = value;
				ch2freq();
				break;
			case 0x19: // NR24
				ram_hi[0x19] = value;
				ch2_cntflag =  ram_hi[0x19] & 0x40;
				ch2freq();
				if ((value & 0x80) != 0) {
					ch2init();
				}
				break;
			case 0x1a: // NR30
				ram_hi[0x1a] = value;
				// Clearing the DAC bit stops channel 3 at once; setting it does not start it,
				// which takes a trigger through 0x1e.
				if((value & 0x80) == 0) {
					ch3_outflag = 0;
				}
				break;
			case 0x1b: // NR31
				ram_hi[0x1b] = value;
				// 0 gives 256 steps and 0xff gives 1.
				ch3_len =  256 - ram_hi[0x1b];
				break;
			case 0x1c: // NR32
				ram_hi[0x1c] = value;
				ch3_outlvl = (ram_hi[0x1c] >> 5) & 3;
				break;
			case 0x1d: // NR33
				ram_hi[0x1d] = value;
				ch3freq();
				break;
			case 0x1e: // NR34
				ram_hi[0x1e] = value;
				ch3_cntflag =  ram_hi[0x1e] & 0x40;
				ch3freq();
				if ((value & 0x80) != 0) {
					ch3init();
				}
				break;
			case 0x20: // NR41
				ram_hi[0x20] = value;
				ch4_len  =  64 - (ram_hi[0x20] & 0x3f);
				break;
			case 0x21: // NR42
				ram_hi[0x21] = value;
				ch4_envvol =  ram_hi[0x21] >> 4;
				ch4_envdir = (ram_hi[0x21] >> 3) & 1;
				ch4_envdir |= ch4_envdir - 1;
				ch4_envlen = ram_hi[0x21] & 0x07;
				break;
			case 0x22: // NR43
				ram_hi[0x22] = value;
				ch4_siftclock =  ram_hi[0x22] >> 4;
				ch4_seqmode   = (ram_hi[0x22] >> 3) & 1;
				ch4_divratio  =  ram_hi[0x22] & 0x07;
				ch4freq();
				break;
			case 0x23: // NR44
				ram_hi[0x23] = value;
				ch4_cntflag = ram_hi[0x23] & 0x40;
				ch4freq();
				if ((value & 0x80) != 0) {
					ch4init();
				}
				break;
			case 0x24: // NR50
				ram_hi[0x24] = value;
				break;
			case 0x25: // NR51
				ram_hi[0x25] = value;
				// Bit 4 goes to pan bit 1 and bit 0 to pan bit 0: 0x11 gives 3, 0x01 gives 1, 0x10
				// gives 2.
				ch1_pan = ((value >> 3) & 0x02) + (value & 0x01);
				ch2_pan = ((value >> 4) & 0x02) + ((value >> 1) & 0x01);
				ch3_pan = ((value >> 5) & 0x02) + ((value >> 2) & 0x01);
				ch4_pan = ((value >> 6) & 0x02) + ((value >> 3) & 0x01);
				break;
			case 0x26: // NR52
				// Clearing bit 7 resets every channel through init.
				if ((value & 0x80) == 0) {
					init();
				}
				// init の後に書くので, ビット7 が 0 なら電源は切れたまま
				ram_hi[0x26] = value;
				break;
			default:
				// 0x30-0x3f: 波形メモリ
				if (addr >= 0x30 && addr <= 0x3f) {
					// Stored in ram_hi too, so readReg returns what was written.
					ram_hi[addr] = value;
					ch3_wave[addr - 0x30] = value;
				}
				break;
			}
		}
	}

	/**
	 * PCM モード: doFrame の後, このフレームの分 (hz / 60, 余りは持ち越し) の 16ビット mono の
	 * 標本を書き, 溜まったら鳴らす。
	 */
	void mixPCM(final GBPCM pcm) {
		final int hz = pcm.hz;
		pcm_rest += hz;
		final int count = pcm_rest / 60;
		pcm_rest %= 60;
		// Phase step = freq * 65536 / hz, worked out as (freq << 12) / hz << 4 to stay inside int:
		// 440 Hz at 8000 gives 225 << 4 = 3600.
		final int step1 = ((ch1_freq << 12) / hz) << 4;
		final int step2 = ((ch2_freq << 12) / hz) << 4;
		final int step3 = ((ch3_freq << 12) / hz) << 4;
		// ノイズのシフトレジスタは 524288 / r / 2^(s+1) Hz (r = 0 は 0.5 とする)
		final int noise = ch4_divratio == 0 ? 524288 >> ch4_siftclock : (524288 / ch4_divratio) >> (ch4_siftclock + 1);
		for (int i = 0; i < count; i++) {
			ch1_phase = (ch1_phase + step1) & 0xffff;
			ch2_phase = (ch2_phase + step2) & 0xffff;
			ch3_phase = (ch3_phase + step3) & 0xffff;
			// Duty 2 keeps 4 of the 8 steps high, so 50%; each square channel adds ±level << 9, at
			// most ±7680, and four of them fit in 16 bits.
			int sample = ((ch1_phase >> 13) < DUTY_STEPS[ch1_duty] ? ch1lv : -ch1lv) << 9;
			sample += ((ch2_phase >> 13) < DUTY_STEPS[ch2_duty] ? ch2lv : -ch2lv) << 9;
			if (ch3lv != 0) {
				// 32段の4ビット波形, 出力レベル 1: 100%, 2: 50%, 3: 25%
				final int pos = ch3_phase >> 11;
				final int wave = (pos & 1) == 0 ? ch3_wave[pos >> 1] >> 4 : ch3_wave[pos >> 1] & 0x0f;
				// wave * 2 - 15 maps 0..15 onto -15..15; ch3lv is nonzero here, so the shift is 0,
				// 1 or 2.
				sample += ((wave * 2 - 15) << 9) >> (ch3lv - 1);
			}
			ch4_clock += noise;
			// The register shifts once each time the summed rate passes hz: a rate of 16384 at hz
			// 8000 shifts it about twice per sample.
			while (ch4_clock >= hz) {
				ch4_clock -= hz;
				// XOR of bits 0 and 1 feeds bit 14, and in 7-bit mode bit 6 too, which shortens
				// the cycle.
				final int bit = (ch4_lfsr ^ (ch4_lfsr >> 1)) & 1;
				ch4_lfsr = (ch4_lfsr >> 1) | (bit << 14);
				if (ch4_seqmode != 0) { // 7ビット
					ch4_lfsr = (ch4_lfsr & ~0x40) | (bit << 6);
				}
			}
			sample += ((ch4_lfsr & 1) == 0 ? ch4lv : -ch4lv) << 9;
			pcm.write(sample);
		}
		// Samples build up in the handler until GBPCM says enough are queued since the last play.
		if (pcm.submit()) {
			pcm.play();
		}
	}

	/**
	 * Returns stored values; the low nibble of 0x26 holds the flags that doFrame last set.
	 */
	int readReg(final int addr) {
		return ram_hi[addr];
	}

	/**
	 * Registers start at zero, so bit 7 of 0x26 is clear and writeReg drops everything but 0x26
	 * until init runs. Channel 4 is put in noise mode, and channels 3 and 4 get fixed tone banks.
	 */
	GBApu(final PSGi psgi) {
		this.psgi = psgi;
		ram_hi = new int[0xff];
		ch3_wave = new int[16];
		psgi.setChNoiseMode(3, true);
		psgi.setChTone(2, CH3_BANKNUM);
		psgi.setChTone(3, CH4_BANKNUM[0]);
	}

}
