/*
 * Plays four clips through the N505i handler and checks that the newest recorded sound comes from
 * ap2 on even clips and from ap1 on odd ones.
 */
package fenvoria;

import static org.junit.Assert.assertSame;

import com.nttdocomo.ui.AudioPresenter;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;

public class PcmAudioHandlerTest {

	static byte[] last(List<byte[]> sounds) {
		synchronized (AudioPresenter.played) {
			return sounds.get(sounds.size() - 1);
		}
	}

	@Test
	public void theTwoPresentersTakeTurns() throws Exception {
		// The phone registers the resource scheme the handler's header files come from.
		Method launch = Class.forName("Phone").getDeclaredMethod("launch", String[].class);
		// Phone sits in the unnamed package, which code in fenvoria cannot name, and launch is
		// package-private, so it is reached by reflection.
		launch.setAccessible(true);
		launch.invoke(null, (Object) new String[] {"App"});
		PcmAudioHandler pcm = PcmAudioHandler.getPCMHandler(PcmAudioHandler.MODE_N505i);
		for (int clip = 0; clip < 4; clip++) {
			for (int i = 0; i < 100; i++) {
				pcm.writeSample(i * 100);
			}
			pcm.play();
			assertSame(last(AudioPresenter.played), last(clip % 2 == 0 ? pcm.ap2.sounds : pcm.ap1.sounds));
		}
	}
}
