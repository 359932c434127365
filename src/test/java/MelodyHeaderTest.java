import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.nttdocomo.ui.AudioPresenter;

import fenvoria.PcmAudioHandler;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;

/** The melody resources make PSGi's and the PCM handlers' sounds well-formed MFi files. */
public class MelodyHeaderTest {

	@BeforeClass
	public static void resources() {
		ImplFactory.registerGCF("resource", new Phone.Scheme(null));
	}

	@Test
	public void psgMelodyLengthsEndWhereTheirPartsEnd() {
		int[] timebase = {6, 12, 24, 48, 96, 192, 384, 0, 15, 30, 60, 120, 240, 480, 960, 0};
		for (int mode = PSGi.MODE_PRESET; mode <= PSGi.MODE_FUETREK; mode++) {
			PSGi psg = new PSGi();
			psg.setMode(mode);
			for (int ch = 0; ch < 2; ch++) {
				psg.setChEnable(ch, true);
				psg.setChVolume(ch, 40);
				psg.setChFreq(ch, 440 + 220 * ch);
			}
			psg.setFrameBufCount(3);
			psg.setSoundEnable(true);
			byte[] before = last();
			psg.doFrame();
			psg.setChFreq(0, 880);
			psg.doFrame();
			psg.setChVolume(0, 0);
			psg.setChVolume(1, 0);
			psg.doFrame();
			byte[] m = last();
			assertNotSame(before, m);
			walk(m);
			// The set-up event makes PSGi's 3-tick frame a 60th of a second: 180 ticks/s.
			int p = 10 + u(m, 8, 2) + 8;
			assertEquals(0xff, m[p + 1] & 0xff);
			assertEquals(0xc0, m[p + 2] & 0xf0);
			assertEquals(180 * 60, timebase[m[p + 2] & 15] * (m[p + 3] & 0xff));
		}
	}

	@Test
	public void pcmClipLengthsEndWhereTheirChunksEnd() {
		// Per phone: header size, tag of the chunk whose length the handler writes, the data
		// length field (offset, size) and where the part it counts starts.
		int[][] phones = {{0x99, 0x66, 0x8f, 2, 0x91}, {0x72, 0x31, 0x67, 2, 0x69}, {0x60, 0x4b, 0x4f, 4, 0x53}};
		String[] tags = {"trac", "trac", "adat"};
		for (int mode = 0; mode < 3; mode++) {
			int[] f = phones[mode];
			PcmAudioHandler pcm = PcmAudioHandler.getPCMHandler(mode);
			for (int i = 0; i < 1001; i++) {
				pcm.writeSample(i % 40 < 20 ? 6000 : -6000);
			}
			pcm.play();
			byte[] m = last();
			int data = 501;
			int end = walk(m);
			assertEquals(tags[mode], tag(m, f[1]));
			assertEquals(f[0] + data, f[4] + u(m, f[2], f[3]));
			if (mode == PcmAudioHandler.MODE_SH252i) {
				assertEquals(data, u(m, 0x70, 2));
			}
			assertEquals(end, f[0] + data + foot(mode));
			// A clip filled to the most samples the handler takes still fits its length fields.
			for (int i = 0; i < 140000; i++) {
				pcm.writeSample(i % 40 < 20 ? 6000 : -6000);
			}
			pcm.play();
			m = last();
			data = walk(m) - f[0] - foot(mode);
			assertEquals(f[0] + data, f[4] + u(m, f[2], f[3]));
		}
	}

	private static int foot(int mode) {
		String[] names = {"N505foot.mld", "SH252foot.mld", "SA702foot.mld"};
		try (java.io.InputStream in = MelodyHeaderTest.class.getResourceAsStream("/" + names[mode])) {
			return in.available();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private static byte[] last() {
		return AudioPresenter.played.isEmpty() ? null : AudioPresenter.played.get(AudioPresenter.played.size() - 1);
	}

	private static int u(byte[] m, int p, int n) {
		int v = 0;
		for (int i = 0; i < n; i++) {
			v = v << 8 | m[p + i] & 0xff;
		}
		return v;
	}

	private static String tag(byte[] m, int p) {
		return new String(m, p, 4, StandardCharsets.US_ASCII);
	}

	/**
	 * Walks an MFi file by its own lengths: info chunks, audio chunks, then each track's events,
	 * which must end exactly with the track and with FF DF 00. Returns where the file ends; only
	 * zeros (the unused buffer) may follow.
	 */
	private static int walk(byte[] m) {
		assertEquals("melo", tag(m, 0));
		int infoEnd = 10 + u(m, 8, 2);
		int note = 0;
		int exst = 0;
		int p = 13;
		while (p < infoEnd) {
			note = tag(m, p).equals("note") ? u(m, p + 6, 2) : note;
			exst = tag(m, p).equals("exst") ? u(m, p + 6, 2) : exst;
			p += 6 + u(m, p + 4, 2);
		}
		assertEquals("info part", infoEnd, p);
		while (tag(m, p).equals("adat")) {
			int q = p + 12;
			int headEnd = p + 10 + u(m, p + 8, 2);
			while (q < headEnd) {
				q += 6 + u(m, q + 4, 2);
			}
			assertEquals("adat header", headEnd, q);
			p += 8 + u(m, p + 4, 4);
		}
		for (int t = 0; t < m[12]; t++) {
			assertEquals("trac", tag(m, p));
			int end = p + 8 + u(m, p + 4, 4);
			int event = p += 8;
			while (p < end) {
				event = p;
				int x = m[p + 2] & 0xff;
				if ((m[p + 1] & 0x3f) != 0x3f) {
					p += 3 + note;
				} else {
					p += x < 0x80 ? 4 + exst : x < 0xf0 ? 4 : 5 + u(m, p + 3, 2);
				}
			}
			assertEquals("track " + t, end, p);
			assertEquals("end of track", 0xffdf00, u(m, event + 1, 3));
		}
		assertEquals("file length", 8 + u(m, 4, 4), p);
		for (int i = p; i < m.length; i++) {
			assertEquals("after the file", 0, m[i]);
		}
		return p;
	}
}
