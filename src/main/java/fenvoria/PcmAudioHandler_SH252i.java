/*
 * Samples are encoded with G721encoder into 4-bit codes, two per byte, after a copy of a header
 * resource. getMld appends a footer and patches total size, two length fields and a rate byte,
 * then clears the sample count. writeSample resets the encoder and allocates a fresh buffer on the
 * first sample of each clip. Samples past the limit are dropped.
 */
package fenvoria;

class PcmAudioHandler_SH252i extends PcmAudioHandler {

    /** データ長 + 9 が2バイトの長さ欄に収まる最大のサンプル数 */
    private final int SAMPLECOUNT_MAXVAL = 131052;

    /**
     * 65526 data bytes at most, plus 500 bytes that the header and footer together must fit in.
     */
    private final int OUTBUF_SIZE = SAMPLECOUNT_MAXVAL / 2 + 500;

    private final byte[] mldheader = loadLocalResouce("resource:///SH252head.mld");
    private final byte[] mldfooter = loadLocalResouce("resource:///SH252foot.mld");

    private final G721encoder encoder;

    protected byte[] getMld() {
        if (this.bufferredSampleCount == 0) {
            return null;
        }

        int arg;
        int addsize;
        int addpos;

        if (bufferredSampleCount % 2 != 0) {
            bufferredSampleCount++;
        }

        // サンプリングレートに応じたヘッダ値
        switch (sampleRate) {
        // The rate maps to a byte at 0x6c; an unlisted rate falls back to the 8000 value.
        case 8000:
            arg = 0x45;
            break;
        case 16000:
            arg = 0x4D;
            break;
        case 32000:
            arg = 0x55;
            break;
        default:
            arg = 0x45;
        }

        addsize = mldheader.length + mldfooter.length + bufferredSampleCount / 2;
        addpos = bufferredSampleCount / 2;

        System.arraycopy(mldfooter, 0, outbuf, mldheader.length + addpos,
                mldfooter.length);

        outbuf[0x4] = (byte) ((addsize - 8) >> 24);
        outbuf[0x5] = (byte) ((addsize - 8) >> 16);
        outbuf[0x6] = (byte) ((addsize - 8) >> 8);
        outbuf[0x7] = (byte) ((addsize - 8) >> 0);

        // addsize minus 149, big-endian at 0x35..0x38.
        outbuf[0x35] = (byte) ((addsize - 149) >> 24);
        outbuf[0x36] = (byte) ((addsize - 149) >> 16);
        outbuf[0x37] = (byte) ((addsize - 149) >> 8);
        outbuf[0x38] = (byte) ((addsize - 149) >> 0);

        // Two-byte fields: SAMPLECOUNT_MAXVAL keeps both values within 16 bits.
        outbuf[0x67] = (byte) ((bufferredSampleCount / 2 + 9) >> 8);
        outbuf[0x68] = (byte) (bufferredSampleCount / 2 + 9);

        // At the limit, 65526 + 9 = 65535 = 0xFFFF, the largest value the field above can hold.
        outbuf[0x70] = (byte) (bufferredSampleCount / 2 >> 8);
        outbuf[0x71] = (byte) (bufferredSampleCount / 2);

        outbuf[0x6c] = (byte) arg;

        // play's own clearSample then finds the count already zero, and a second getMld returns
        // null.
        clearSample();
        return outbuf;
    }

    public void writeSample(int sample) {
        if (bufferredSampleCount >= SAMPLECOUNT_MAXVAL) {
            return;
        }
        if (bufferredSampleCount == 0) {
            outbuf = new byte[OUTBUF_SIZE];
            System.arraycopy(mldheader, 0, outbuf, 0, mldheader.length);
            // The encoder restarts for each clip, so codes depend only on that clip's samples.
            encoder.initState();
        }

        if (bufferredSampleCount % 2 == 0) {
            // Even samples set the low nibble and clear the high one; odd samples OR into the high
            // nibble.
            outbuf[mldheader.length + bufferredSampleCount / 2] = (byte) (encoder.encode(sample) & 0x0F);
        } else {
            outbuf[mldheader.length + bufferredSampleCount / 2] |= (byte) (encoder.encode(sample) << 4);
        }

        bufferredSampleCount++;
    }

    /**
     * コンストラクタ
     *
     */
    PcmAudioHandler_SH252i() {
        encoder = new G721encoder();
    }
}
