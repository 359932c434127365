import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;

public class SoundTest {
	static final int SOUND = 7, PCM = 10, RATE = 11;

	/** Sounds channel 1 at 440 Hz (divider 1750), 50% duty, volume 15, both sides. */
	static final byte[] SOUND_GAME = PhoneKit.rom(
			0x3e, 0x77, 0xe0, 0x24, // NR50
			0x3e, 0xff, 0xe0, 0x25, // NR51
			0x3e, 0x80, 0xe0, 0x11, // NR11
			0x3e, 0xf0, 0xe0, 0x12, // NR12
			0x3e, 0xd6, 0xe0, 0x13, // NR13
			0x3e, 0x86, 0xe0, 0x14, // NR14: trigger
			0x18, 0xfe);

	@Test
	public void psgPlaysTheGamesNoteAsMelody() throws Exception {
		int before = PhoneKit.played();
		new PhoneKit("320x240", SOUND_GAME);
		byte[] mld = PhoneKit.nextSound(before);
		// 440 Hz is note 24 on track 0: note byte, gate time 3 or 4 (legato), velocity 0xfc.
		boolean found = false;
		for (int i = 0; i + 2 < mld.length; i++) {
			found |= mld[i] == 0x18 && (mld[i + 1] == 3 || mld[i + 1] == 4) && mld[i + 2] == (byte) 0xfc;
		}
		assertTrue(found);
	}

	@Test
	public void pcmPlaysClipsOfTheLengthOfEachPhoneAtEachRate() throws Exception {
		PhoneKit phone = new PhoneKit("320x240", SOUND_GAME);
		phone.set(SOUND, 1);
		for (int model = 0; model < 3; model++) {
			for (int rate = 0; rate < 3; rate++) {
				byte[] clip = PhoneKit.nextSound(PhoneKit.played());
				int data = (8000 << rate) / 10 / 2; // a tenth of a second, two samples a byte
				int[] field = {0x8f, 0x70, 0x4f}; // N505i: data + 8, SH252i: data, SA702i: data + 13
				int[] extra = {8, 0, 13};
				int f = field[model];
				int length = model == 2 ? (clip[f] & 0xff) << 24 | (clip[f + 1] & 0xff) << 16 | (clip[f + 2] & 0xff) << 8 | clip[f + 3] & 0xff : (clip[f] & 0xff) << 8 | clip[f + 1] & 0xff;
				assertEquals("model " + model + " rate " + rate, data + extra[model], length);
				phone.set(RATE, rate < 2 ? 1 : -2);
			}
			phone.set(PCM, 1);
		}
	}

	/** Mixes frames of the apu into samples, as PCM mode does after each doFrame. */
	static List<Integer> mix(GBApu apu, int frames) throws Exception {
		final List<Integer> samples = new ArrayList<Integer>();
		GBPCM pcm = new GBPCM() {
			public void write(int sample) {
				samples.add(sample);
			}
		};
		pcm.setDelay(10);
		for (int i = 0; i < frames; i++) {
			apu.doFrame();
			apu.mixPCM(pcm);
		}
		return samples;
	}

	static GBApu apu(int... regs) {
		ImplFactory.registerGCF("resource", new Phone.Scheme(null));
		GBApu apu = new GBApu(new PSGi());
		apu.init();
		apu.writeReg(0x25, 0xff);
		for (int i = 0; i < regs.length; i += 2) {
			apu.writeReg(regs[i], regs[i + 1]);
		}
		return apu;
	}

	static int swings(List<Integer> samples) {
		int n = 0;
		for (int i = 1; i < samples.size(); i++) {
			n += (samples.get(i) > 0) != (samples.get(i - 1) > 0) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void channelsAreMixedAtTheirFrequencyAndLevel() throws Exception {
		List<Integer> square = mix(apu(0x11, 0x80, 0x12, 0xf0, 0x13, 0xd6, 0x14, 0x86), 3);
		assertEquals("8000 / 60 a frame, the remainder carried", 400, square.size());
		int swings = swings(square);
		assertTrue("440 Hz swings 44 times in 400 samples: " + swings, swings >= 43 && swings <= 45);

		// A period-1 envelope steps down at 64 Hz: the sixth frame still sounds at level 10.
		List<Integer> fade = mix(apu(0x11, 0x80, 0x12, 0xf1, 0x13, 0xd6, 0x14, 0x86), 6);
		assertEquals(10 << 9, (int) Collections.max(fade.subList(fade.size() - 100, fade.size())));

		for (int sample : mix(apu(), 3)) {
			assertEquals(0, sample);
		}

		// Channel 3: wave RAM's first half 15s, second half 0s; output level 2 halves level 1.
		int[] wave = new int[34];
		for (int i = 0; i < 16; i++) {
			wave[i * 2] = 0x30 + i;
			wave[i * 2 + 1] = i < 8 ? 0xff : 0x00;
		}
		int[] peak = new int[2];
		for (int level = 1; level <= 2; level++) {
			GBApu apu = apu(wave);
			apu.writeReg(0x1a, 0x80);
			apu.writeReg(0x1c, level << 5);
			apu.writeReg(0x1d, 0x00);
			apu.writeReg(0x1e, 0x87); // divider 0x700: 65536 / 256 = 256 Hz
			assertEquals("wave RAM reads back", 0x00, apu.readReg(0x3f));
			assertEquals(0xff, apu.readReg(0x30));
			List<Integer> samples = mix(apu, 3);
			peak[level - 1] = Collections.max(samples);
			int n = swings(samples);
			assertTrue("256 Hz swings about 26 times: " + n, n >= 24 && n <= 27);
		}
		assertEquals(peak[0], 2 * peak[1]);
	}
}
