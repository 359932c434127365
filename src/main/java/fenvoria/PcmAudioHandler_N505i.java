/*
 * Samples are packed as 4-bit codes, two per byte, after a copy of a header resource. When getMld
 * is called, a footer resource is appended and the length and rate fields are patched. encode
 * quantizes the difference from last against step, then runs decode on the chosen code, so last
 * and step follow what a decoder would rebuild. writeSample resets step and last at the start of
 * each clip. getMld here does not clear the sample count; play does that.
 */
package fenvoria;

class PcmAudioHandler_N505i extends PcmAudioHandler {
    /**
     * Each pair of samples fills one byte, so the data area needs at most 65527 bytes. OUTBUF_SIZE
     * adds 500 bytes, which the header and footer together must fit in.
     */
    private final int SAMPLECOUNT_MAXVAL = 131054;

    private final int OUTBUF_SIZE = SAMPLECOUNT_MAXVAL / 2 + 500;

    /**
     * Read when each handler is constructed; their lengths fix where the data and the footer go.
     */
    private final byte[] mldheader = loadLocalResouce("resource:///N505head.mld");
    private final byte[] mldfooter = loadLocalResouce("resource:///N505foot.mld");

    /**
     * step (0x7F..24576) is the quantizer step and last is the reconstructed sample. Both restart with
     * each clip.
     */
    private int step;

    private int last;

    PcmAudioHandler_N505i() {
        resetEncoder();
    }

    protected byte[] getMld() {
        if (this.bufferredSampleCount == 0) {
            return null;
        }

        int addpos;
        int addsize;

        // An odd count is rounded up, e.g. 5 samples become 6 and take 3 bytes, and the high
        // nibble of the last byte stays zero.
        if (bufferredSampleCount % 2 != 0) {
            bufferredSampleCount++;
        }

        // Example: a 150-byte header, a 20-byte footer and 1000 samples give addsize 170 + 500 =
        // 670.
        addsize = mldheader.length + mldfooter.length + bufferredSampleCount / 2;
        addpos = bufferredSampleCount / 2;

        System.arraycopy(mldfooter, 0, outbuf, mldheader.length + addpos,
                mldfooter.length);

        // addsize minus 8 is written big-endian at 4..7; the fields at 0x6a and 0x8f likewise hold
        // values derived from addsize and the data byte count.
        outbuf[0x4] = (byte) ((addsize - 8) >> 24);
        outbuf[0x5] = (byte) ((addsize - 8) >> 16);
        outbuf[0x6] = (byte) ((addsize - 8) >> 8);
        outbuf[0x7] = (byte) ((addsize - 8) >> 0);

        outbuf[0x6a] = (byte) (addsize - 110 >> 24);
        outbuf[0x6b] = (byte) (addsize - 110 >> 16);
        outbuf[0x6c] = (byte) (addsize - 110 >> 8);
        outbuf[0x6d] = (byte) (addsize - 110 >> 0);

        // Only the low 16 bits of the data byte count plus 8 are stored.
        outbuf[0x8f] = (byte) ((bufferredSampleCount / 2 + 8) >> 8);
        outbuf[0x90] = (byte) (bufferredSampleCount / 2 + 8);

        // The last two header bytes hold the rate big-endian, e.g. 16000 becomes 0x3E, 0x80.
        outbuf[mldheader.length - 2] = (byte) (sampleRate >> 8);
        outbuf[mldheader.length - 1] = (byte) (sampleRate);

        return outbuf;
    }

    public void writeSample(int sample) {
        // Samples past the limit are dropped without any signal.
        if (bufferredSampleCount >= SAMPLECOUNT_MAXVAL) {
            return;
        }
        // Each clip gets a new array, so an array returned earlier is not overwritten.
        if (bufferredSampleCount == 0) {
            outbuf = new byte[OUTBUF_SIZE];
            System.arraycopy(mldheader, 0, outbuf, 0, mldheader.length);
            resetEncoder();
        }

        // Even samples set the low nibble and clear the high one; odd samples OR into the high
        // nibble of the same byte.
        if (bufferredSampleCount % 2 == 0) {
            outbuf[mldheader.length + bufferredSampleCount / 2] = (byte) (encode(sample) & 0x0F);
        } else {
            outbuf[mldheader.length + bufferredSampleCount / 2] |= (byte) (encode(sample) << 4);
        }

        bufferredSampleCount++;
    }

    private void resetEncoder() {
        step = 0x7F;
        last = 0;
    }

    /**
     * Codes 0..3 shrink the step and larger codes grow it, then the result is clamped to
     * 0x7F..24576. E.g. step 1000 gives 2000 with code 6 and 898 with code 2.
     */
    private int adjust(int code, int step) {
        switch (code & 7) {
        case 0:
        case 1:
        case 2:
        case 3:
            step = step * 115 / 128;
            break;
        case 4:
            step = step * 307 / 256;
            break;
        case 5:
            step = step * 409 / 256;
            break;
        case 6:
            step = step * 2;
            break;
        case 7:
            step = step * 307 / 128;
            break;
        }
        if (step < 0x7F) {
            step = 0x7F;
        }
        if (step > 24576) {
            step = 24576;
        }
        return step;
    }

    /**
     * Reconstructs the value for code and advances last and step. E.g. step 1000 and code 5 give
     * diff 125 + 250 + 1000 = 1375.
     */
    private int decode(int code) {
        int step = this.step;
        int diff = 0;
        diff += step / 8;
        if ((code & 0x01) != 0) {
            diff += step / 4;
        }
        if ((code & 0x02) != 0) {
            diff += step / 2;
        }
        if ((code & 0x04) != 0) {
            diff += step;
        }
        if ((code & 0x08) != 0) {
            diff = -diff;
        }
        // The result is clamped to 16 bits, e.g. last 32000 plus diff 1375 stays at 32767.
        int val = this.last + diff;
        if (val > 32767) {
            val = 32767;
        }
        if (val < -32768) {
            val = -32768;
        }
        this.last = val;
        this.step = adjust(code, step);
        return this.last;
    }

    /**
     * Bit 3 holds the sign, and bits 2..0 compare the magnitude with step, step / 2 and step /
     * 4 in turn. E.g. step 1000 and diff 1700 give code 6.
     */
    private int encode(int sample) {
        int step = this.step;
        int code = 0;

        // 符号ビット
        int diff = sample - this.last;
        if (diff < 0) {
            code |= 8;
        }
        if (diff < 0) {
            diff = -diff;
        }

        // 差分の大きさを3ビットに量子化
        if (diff >= step) {
            code |= 4;
            diff -= step;
        }
        if (diff >= step / 2) {
            code |= 2;
            diff -= step / 2;
        }
        if (diff >= (step / 4)) {
            code |= 1;
        }
        // Its return value is unused; the call only advances last and step to match the emitted
        // code.
        decode(code);

        return code;
    }

}
