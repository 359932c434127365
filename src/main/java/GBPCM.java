/*
 * Wraps a PcmAudioHandler: write queues a sample only while sound is enabled, submit says when at
 * least hz / delay samples were written since the last play, and play starts output and resets
 * that count. setDelay must get a nonzero value first.
 */
import fenvoria.PcmAudioHandler;

public class GBPCM {
	public int hz;
	public int len;
	public boolean stereo;
	public byte[] buf;
	public int pos;
	private int delay;
	private PcmAudioHandler pcm;
	private int playCounter;
	private boolean soundEnable;

	public GBPCM() {
		pcm = PcmAudioHandler.getPCMHandler(0);
		hz = pcm.getSampleRate();
	}

	public void setSoundEnable(boolean b) {
		soundEnable = b;
	}

	public void setVolume(int volume) {
		pcm.setVolume(volume);
	}

	public void setSampleRate(int hz) {
		pcm.setSampleRate(hz);
		this.hz = pcm.getSampleRate();
	}

	public void setSoundMode(int mode) {
		pcm = PcmAudioHandler.getPCMHandler(mode);
		hz = pcm.getSampleRate();
	}

	public void init() {
		pcm.clearSample();
	}

	public void write(int left) {
		if(!soundEnable) return;
		pcm.writeSample(left);
		playCounter++;
	}
	public void setDelay(int delay) {
		this.delay = delay;
	}
	public boolean submit() {
		// hz 8000 and delay 10 play once every 800 samples.
		if(playCounter >= hz / delay) return true;
		return false;
	}

	public void play() {
		if(!soundEnable) return;
		playCounter = 0;
		pcm.play();
	}

	public void close() {
	}
}
