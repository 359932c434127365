/*
 * Subclasses pack written samples into an MLD byte image, and this class plays that image through
 * one of two audio presenters. getPCMHandler picks the subclass from a mode constant. Callers then
 * feed samples with writeSample and call play, which asks the subclass for getMld, hands the bytes
 * to the other presenter and zeroes the sample count, so the next writeSample starts a new clip.
 * The presenters are static, so all handler instances share them and their volume.
 */
package fenvoria;

import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaSound;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

/**
 * <p>
 * 音声/Stream生成と<br>
 * Mld再生を受け持つクラス。   <br>
 *  </p>
 */
public abstract class PcmAudioHandler {

    /** N505i対応の定数 */
    public static final int MODE_N505i = 0;

    /** SH252i対応の定数 */
    public static final int MODE_SH252i = 1;

    /** SA702i対応の定数 */
    public static final int MODE_SA702i = 2;

    /**
     * Created once when the class is loaded; ap1 and ap2 only copy these references.
     */
    protected static final AudioPresenter conap1 = AudioPresenter.getAudioPresenter();

    protected static final AudioPresenter conap2 = AudioPresenter.getAudioPresenter();

    protected final AudioPresenter ap1 = conap1;

    protected final AudioPresenter ap2 = conap2;

    /** インスタンスを取得するメソッド  */
    public static PcmAudioHandler getPCMHandler(int mode) {
        PcmAudioHandler pcm;
        switch (mode) {
        case MODE_N505i:
            pcm = new PcmAudioHandler_N505i();
            break;

        case MODE_SH252i:
            pcm = new PcmAudioHandler_SH252i();
            break;

        case MODE_SA702i:
            pcm = new PcmAudioHandler_SA702i();
            break;

        // An unknown mode yields null, so callers must check the result.
        default:
            pcm = null;
        }

        return pcm;
    }

    /**
     * The presenter used by the last play; it starts as ap1, so the first play uses ap2.
     */
    protected AudioPresenter ap = ap1;

    protected byte[] outbuf;

    /**
     * Samples written since the last clear; zero makes the next writeSample allocate a fresh
     * buffer.
     */
    protected int bufferredSampleCount;

    protected int sampleRate = 8000;

    /**
     * 現在のバッファをMLDに変換して再生する
     */
    public void play() {
        // With nothing buffered, both presenters are left as they are.
        if (this.bufferredSampleCount == 0) {
            return;
        }
        // Each clip goes to the presenter that did not play last; that presenter is stopped before
        // its sound is replaced.
        if (this.ap == ap1) {
            this.ap = this.ap2;
        } else {
            this.ap = this.ap1;
        }

        MediaSound sound = MediaManager.getSound(getMld());

        // Exceptions from use() or stop() are printed, and setSound and play still run afterwards.
        try {
            sound.use();
            this.ap.stop();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        this.ap.setSound(sound);
        this.ap.play();

        // The next writeSample allocates a new outbuf, so the array just passed to getSound is not
        // reused.
        clearSample();
    }

    public void stop() {
        this.ap.stop();
    }

    public void setVolume(int value) {
        // Values outside 0..100 are ignored; valid ones go to both presenters, so the swap in play
        // keeps the volume.
        if (value < 0 || value > 100) {
            return;
        }
        // 属性4: 音量
        ap1.setAttribute(4, value);
        ap2.setAttribute(4, value);
    }

    protected abstract byte[] getMld();

    protected static byte[] loadLocalResouce(String uri) {
        // The resource is read into a 30000-byte buffer until its end, and a copy trimmed to the
        // count read is returned.
        byte[] tmpbuf = new byte[30000];
        byte[] filebuf = null;
        InputStream is = null;
        int length = 0;
        int n;

        try {
            is = Connector.openDataInputStream(uri);
            // The loop ends when read returns 0 or -1, including when the buffer is full and zero
            // bytes are requested.
            while ((n = is.read(tmpbuf, length, tmpbuf.length - length)) > 0) {
                length += n;
            }
            is.close();

        } catch (IOException e) {
            System.out.println(e.toString());
        }
        // After an IOException, length holds whatever was read before it, possibly zero.
        filebuf = new byte[length];
        System.arraycopy(tmpbuf, 0, filebuf, 0, filebuf.length);

        return filebuf;

    }

    /**
     * 音声ファイルの生成に使うsampleを全て削除する
     */
    public void clearSample() {
        bufferredSampleCount = 0;
    }

    public abstract void writeSample(int sample);

    public void setSampleRate(int sampleRate) {
        // Only these three rates are taken; any accepted value, even the current one, discards the
        // buffered samples.
        switch (sampleRate) {
        case 8000:
        case 16000:
        case 32000:
            this.sampleRate = sampleRate;
            clearSample();
            break;
        default:
            break;
        }

    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    protected PcmAudioHandler() {
    }
}
