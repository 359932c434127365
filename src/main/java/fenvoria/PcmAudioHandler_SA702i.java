/*
 * Samples are encoded with G721encoder into 4-bit codes, two per byte, after a copy of a header
 * resource. getMld appends a footer and patches size, length and rate fields. writeSample
 * allocates the buffer and resets the encoder on the first sample of each clip. getMld clears the
 * sample count itself, so a second call for the same clip returns null.
 */
package fenvoria;

class PcmAudioHandler_SA702i extends PcmAudioHandler {
    private final int SAMPLECOUNT_MAXVAL = 131054;

    private final int OUTBUF_SIZE = SAMPLECOUNT_MAXVAL / 2 + 500;

    private final byte[] mldheader = loadLocalResouce("resource:///SA702head.mld");
    private final byte[] mldfooter = loadLocalResouce("resource:///SA702foot.mld");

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
        // The rate becomes one byte written at 0x5d; an unlisted rate falls back to the 8000
        // value.
        switch (sampleRate) {
        case 8000:
            arg = 0x08;
            break;
        case 16000:
            arg = 0x10;
            break;
        case 32000:
            arg = 0x20;
            break;
        default:
            arg = 0x08;
        }

        addsize = mldheader.length + mldfooter.length + bufferredSampleCount / 2;
        addpos = bufferredSampleCount / 2;

        System.arraycopy(mldfooter, 0, outbuf, mldheader.length + addpos,
                mldfooter.length);

        outbuf[0x4] = (byte) ((addsize - 8) >> 24);
        outbuf[0x5] = (byte) ((addsize - 8) >> 16);
        outbuf[0x6] = (byte) ((addsize - 8) >> 8);
        outbuf[0x7] = (byte) ((addsize - 8) >> 0);

        // The data byte count plus 13, big-endian.
        outbuf[0x4f] = (byte) ((addpos + 13) >> 24);
        outbuf[0x50] = (byte) ((addpos + 13) >> 16);
        outbuf[0x51] = (byte) ((addpos + 13) >> 8);
        outbuf[0x52] = (byte) ((addpos + 13) >> 0);

        outbuf[0x5d] = (byte) arg;

        // play's own clearSample then finds the count already zero.
        clearSample();
        return outbuf;
    }

    public void writeSample(int sample) {
        if (bufferredSampleCount >= SAMPLECOUNT_MAXVAL) {
            return;
        }
        // The encoder restarts for each clip, so a clip's codes depend only on its own samples.
        if (bufferredSampleCount == 0) {
            outbuf = new byte[OUTBUF_SIZE];
            System.arraycopy(mldheader, 0, outbuf, 0, mldheader.length);
            encoder.initState();
        }

        if (bufferredSampleCount % 2 == 0) {
            // Codes are 0..15; the first of each pair fills the low nibble, the second is ORed
            // into the high nibble.
            outbuf[mldheader.length + bufferredSampleCount / 2] = (byte) (encoder.encode(sample) & 0x0F);
        } else {
            outbuf[mldheader.length + bufferredSampleCount / 2] |= (byte) (encoder.encode(sample) << 4);
        }

        bufferredSampleCount++;
    }

    PcmAudioHandler_SA702i() {
        encoder = new G721encoder();
    }
}
