package fenvoria;

/**
 * G.721ADPCMエンコーダ<br>
 */
public class G721encoder {

    /**
     * Powers of two from 1 to 0x4000. quan() against this table gives the bit length of a value in
     * 0..0x3FFF, e.g. quan(5) = 3 and quan(0) = 0; larger values all give 15.
     */
    private int[] power2 = { 1, 2, 4, 8, 0x10, 0x20, 0x40, 0x80, 0x100,
            0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000 };

    /**
     * Thresholds must stay ascending: quantize() maps a normalized log to 0..7 by counting how
     * many thresholds it reaches.
     */
    private int[] qtab_721 = { -124, 80, 178, 246, 300, 349, 400 };

    /**
     * These three tables are indexed by the 4-bit code and mirror around the middle, so codes i
     * and 15 - i get the same value; bit 3 only carries the sign.
     */
    private int[] _dqlntab = { -2048, 4, 135, 213, 273, 323, 373, 425, 425,
            373, 323, 273, 213, 135, 4, -2048 };

    private int[] _witab = { -12, 18, 41, 64, 112, 198, 355, 1122, 1122, 355,
            198, 112, 64, 41, 18, -12 };

    private int[] _fitab = { 0, 0, 0, 0x200, 0x200, 0x200, 0x600, 0xE00, 0xE00,
            0x600, 0x200, 0x200, 0x200, 0, 0, 0 };

    /**
     * Per-stream adaptive state. Every field depends on all earlier samples, so it must be
     * reinitialized before an unrelated stream.
     */
    class g72x_state {
        long yl; /* Locked or steady state step size multiplier. */

        int yu; /* Unlocked or non-steady state step size multiplier. */

        int dms; /* Short term energy estimate. */

        int dml; /* Long term energy estimate. */

        int ap; /* Linear weighting coefficient of 'yl' and 'yu'. */

        int[] a = new int[2]; /* Coefficients of pole portion of prediction filter. */

        int[] b = new int[6]; /* Coefficients of zero portion of prediction filter. */

        int[] pk = new int[2]; /*
                                 *
                                 * Signs of previous two samples of a partially
                                 * reconstructed signal.
                                 */

        short[] dq = new short[6]; /*
                                     * Previous 6 samples of the quantized
                                     * difference signal represented in an
                                     * internal floating point format.
                                     */

        short[] sr = new short[2]; /*
                                     * Previous 2 samples of the
                                     * reconstructed signal represented in an
                                     * internal floating point format.
                                     */

        int td; /*
                 *
                 * delayed tone detect
                 */
    }

    // コーデック内部状態管理変数
    private g72x_state stat;

    /**
     * Returns the index of the first entry greater than val, or table.length if there is none.
     * This equals the count of entries <= val only because the tables are ascending.
     */
    private int quan(int val, int table[]) {
        int i;
        int size = table.length;

        for (i = 0; i < size; i++) {
            if (val < table[i]) {
                break;
            }
        }

        return (i);
    }

    /**
     * Multiplies a predictor coefficient by a value in the internal float form (6-bit mantissa in
     * bits 0..5, exponent in bits 6..9, negative when the short is negative). The result is
     * negative when exactly one input is.
     */
    private int fmult(int an, int srn) {
        int anmag, anexp, anmant;
        int wanexp, wanmant;
        int retval;

        // Negative coefficients keep only 13 bits of magnitude.
        anmag = (an > 0) ? an : ((-an) & 0x1FFF);
        anexp = quan(anmag, power2) - 6;
        // The mantissa is normalized to 6 bits, e.g. anmag 1000 has bit length 10, so anexp 4 and
        // anmant 62. A zero magnitude gets mantissa 32.
        anmant = (anmag == 0) ? 32 : (anexp >= 0) ? (anmag >> anexp)
                : (anmag << -anexp);
        wanexp = anexp + ((srn >> 6) & 0xF) - 13;

        // Adding 0x30 rounds the product before the low four bits are dropped.
        wanmant = (anmant * (srn & 077) + 0x30) >> 4;
        retval = (wanexp >= 0) ? ((wanmant << wanexp) & 0x7FFF)
                : (wanmant >> -wanexp);

        return (((an ^ srn) < 0) ? -retval : retval);
    }

    /**
     * yu starts at its floor 544 and yl at 544 << 6 = 34816, which is the steady state for that
     * yu. History slots hold 32, the float form of positive zero.
     */
    private void g72x_init_state(g72x_state state) {

        state.yl = 34816;
        state.yu = 544;
        state.dms = 0;
        state.dml = 0;
        state.ap = 0;
        for (int i = 0; i < 2; i++) {
            state.a[i] = 0;
            state.pk[i] = 0;
            state.sr[i] = 32;
        }
        for (int i = 0; i < 6; i++) {
            state.b[i] = 0;
            state.dq[i] = 32;
        }
        state.td = 0;
    }

    /**
     * Sixth-order zero section: sum of b[i] * dq[i] over the last six differences.
     */
    private int predictor_zero(g72x_state state) {
        int i;
        int sezi;

        sezi = fmult(state.b[0] >> 2, state.dq[0]);
        for (i = 1; i < 6; i++) { /* ACCUM */
            sezi += fmult(state.b[i] >> 2, state.dq[i]);
        }

        return (sezi);
    }

    /**
     * Second-order pole section over the last two reconstructed samples.
     */
    private int predictor_pole(g72x_state state) {
        return (fmult(state.a[1] >> 2, state.sr[1]) + fmult(state.a[0] >> 2,
                state.sr[0]));
    }

    /**
     * Blends yu with yl / 64 by weight ap / 4 out of 64; from ap 256 upward only yu is used. E.g.
     * yl >> 6 = 544, yu = 800 and ap = 128 give 544 + (256 * 32 >> 6) = 672.
     */
    private int step_size(g72x_state state) {
        int y, dif, al;

        if (state.ap >= 256) {
            return (state.yu);
        } else {
            y = (int) (state.yl >> 6);
            dif = state.yu - y;
            al = state.ap >> 2;
            if (dif > 0) {
                y += (dif * al) >> 6;
            } else if (dif < 0) {
                // The extra 0x3F makes the shift round a negative product toward zero, like the
                // positive branch.
                y += (dif * al + 0x3F) >> 6;
            }
            return (y);
        }
    }

    /**
     * Returns the 4-bit code: 1..7 for positive d and 15 - index for negative d, so bit 3 marks
     * the sign. Index 0 gives 15 for either sign, so code 0 is never produced.
     */
    private int quantize(int d, /* Raw difference signal sample */
    int y, /* Step size multiplier */
    int table[]
    /* quantization table */
    ) {
        int size = table.length; /*
                             * table size of integers
                             */
        int dqm; /* Magnitude of 'd' */

        int exp; /* Integer part of base 2 log of 'd' */

        int mant; /* Fractional part of base 2 log */

        int dl; /* Logarithm to base 2 of 'd' */

        int dln; /* step size scale factor normalized log */

        int i;

        /*
         * LOG
         *
         * Compute base 2 log of 'd', and store in 'dl'.
         */
        dqm = Math.abs(d);
        // exp is floor(log2(dqm)), and dl holds log2 with 7 fraction bits. E.g. dqm 100 gives exp
        // 6, mant 72 and dl 840.
        exp = quan(dqm >> 1, power2);
        mant = ((dqm << 7) >> exp) & 0x7F; /* Fractional portion. */
        dl = (exp << 7) + mant;

        /*
         * SUBTB
         *
         * "Divide" by step size multiplier.
         */
        dln = dl - (y >> 2);

        /*
         * QUAN
         *
         * Obtain codword i for 'd'.
         */
        i = quan(dln, table);
        if (d < 0) { /* take 1's complement of i */
            return ((size << 1) + 1 - i);
        } else if (i == 0) { /* take 1's complement of 0 */
            return ((size << 1) + 1);
        } else {
            return (i);
        }
    }

    /**
     * Inverse of quantize(): it adds y / 4 back to the log and converts the result to a linear
     * magnitude, and a negative sum means zero. Negative results come out as magnitude - 0x8000,
     * so callers recover the magnitude with a mask.
     */
    private int reconstruct(int sign, /* 0 for non-negative value */
    int dqln, /* G.72x codeword */
    int y) /* Step size multiplier */
    {
        int dql; /* Log of 'dq' magnitude */

        int dex; /* Integer part of log */

        int dqt;
        int dq; /* Reconstructed difference signal sample */

        dql = dqln + (y >> 2); /* ADDA */

        if (dql < 0) {
            return ((sign != 0) ? (-0x8000) : (0));
        } else { /* ANTILOG */
            dex = (dql >> 7) & 15;
            dqt = 128 + (dql & 127);
            // dqt is 1.mantissa in 8 bits, scaled by 2^dex. E.g. dql 840 gives dex 6, dqt 200 and
            // dq 100, which round-trips the quantize() example.
            dq = (dqt << 7) >> (14 - dex);
            return ((sign != 0) ? (dq - 0x8000) : (dq));
        }
    }

    /*
     * update()
     *
     * updates the state variables for each output code
     */
    private void update(int code_size, /* distinguish 723_40 with others */
    int y, /* quantizer step size */
    int wi, /* scale factor multiplier */
    int fi, /* for long/short term energies */
    int dq, /* quantized prediction difference */
    int sr, /* reconstructed signal */
    int dqsez, /* difference from 2-pole predictor */
    g72x_state state) /* coder state pointer */
    {
        int cnt;
        int mag, exp; /* Adaptive predictor, FLOAT A */

        int a2p = 0; /*
                     * LIMC
                     */

        int a1ul; // limit of a[0]
        int pks1; // UPA2
        int fa1; // a[0] term of the a[1] update
        int dqthr;

        // quantizer
        int sign = (dqsez < 0) ? 1 : 0;
        int dqmag = dq & 0x7FFF; /*
                                     * prediction difference magnitude
                                     */
        int yexp = (int) (state.yl >> 15); /*
                                             * Adaptive quantizer, FLOAT Q
                                             */

        // tone/transition detector threshold
        int ymant = (int) (state.yl >> 10) & 0x1F;
        ymant += 32;
        ymant <<= yexp;
        // Threshold taken from yl's exponent and 5-bit mantissa, capped at 0x7C00 above exponent
        // 9. dqthr ends up at 0.75 of it.
        int thr = (yexp > 9) ? 0x7C00 : ymant;
        dqthr = (thr + (thr >> 1)) >> 1;
        // A transition is flagged only if the previous step detected a tone and |dq| exceeds the
        // threshold.
        int tr = (state.td == 0) ? 0 : ((dqmag <= dqthr) ? 0 : 1);

        // Update the step size multipliers.
        state.yu = y + ((wi - y) >> 5);
        // yu is held within 544..5120.
        if (state.yu < 544) {
            state.yu = 544;
        } else if (state.yu > 5120) {
            state.yu = 5120;
        }
        // yl moves 1/64 of the way toward 64 * yu each sample, so yl >> 6 tracks yu slowly.
        state.yl += state.yu + ((-state.yl) >> 6);

        // tr = 1: reset the predictor coefficients
        if (tr == 1) {
            state.a[0] = 0;
            state.a[1] = 0;
            state.b[0] = 0;
            state.b[1] = 0;
            state.b[2] = 0;
            state.b[3] = 0;
            state.b[4] = 0;
            state.b[5] = 0;
        } else { // UPA2
            pks1 = sign ^ state.pk[0];

            // update a[1]
            a2p = state.a[1] - (state.a[1] >> 7);
            // When dqsez is zero, the coefficients only leak toward zero.
            if (dqsez != 0) {
                fa1 = (0 != pks1) ? state.a[0] : (-state.a[0]);

                // Clipping fa1 to +-8191 keeps its 1/32 contribution within about 0x100 per
                // sample.
                if (fa1 < -8191) {
                    a2p -= 0x100;
                } else if (fa1 > 8191) {
                    a2p += 0xFF;
                } else {
                    a2p += fa1 >> 5;
                }

                // a[1] is held within -12288..12288.
                if (0 != (sign ^ state.pk[1])) {
                    if (a2p <= -12160) {
                        a2p = -12288;
                    } else if (a2p >= 12416) {
                        a2p = 12288;
                    } else {
                        a2p -= 0x80;
                    }
                } else if (a2p <= -12416) {
                    a2p = -12288;
                } else if (a2p >= 12160) {
                    a2p = 12288;
                } else {
                    a2p += 0x80;
                }
            }
            state.a[1] = a2p;

            // update a[0] UPA1
            state.a[0] -= state.a[0] >> 8;
            if (dqsez != 0) {
                if (pks1 == 0) {
                    state.a[0] += 192;
                } else {
                    state.a[0] -= 192;
                }
            }

            // LIMD
            a1ul = 15360 - a2p;
            if (state.a[0] < -a1ul) {
                state.a[0] = -a1ul;
            } else if (state.a[0] > a1ul) {
                state.a[0] = a1ul;
            }

            // Size 5 leaks b by 1/512 and other sizes by 1/256; this class only passes 4.
            for (cnt = 0; cnt < 6; cnt++) {
                if (code_size == 5)
                    state.b[cnt] -= state.b[cnt] >> 9;
                else
                    state.b[cnt] -= state.b[cnt] >> 8;

                if (0 != (dq & 0x7FFF)) { // dq !=0
                    // Each b[i] moves 128 toward agreement between the signs of the current and
                    // the stored difference.
                    if ((dq ^ state.dq[cnt]) >= 0)
                        state.b[cnt] += 128;
                    else
                        state.b[cnt] -= 128;
                }
            }
        }

        // Update dq.
        for (cnt = 5; cnt > 0; cnt--)
            state.dq[cnt] = state.dq[cnt - 1];
        // FLOAT A
        if (dqmag == 0) {
            state.dq[0] = (short) ((dq >= 0) ? 0x0020 : 0xFC20); // 0x20 =
                                                                 // positive
                                                                 // zero
                                                                 // 0xfc20 =
                                                                 // negative
                                                                 // zero
        } else {
            // Float form of dq: exponent << 6 plus a normalized 6-bit mantissa, with 0x400
            // subtracted for negatives. E.g. dqmag 100 gives 7 * 64 + 50 = 498.
            exp = quan(dqmag, power2);
            state.dq[0] = (short) ((dq < 0) ? ((exp << 6)
                    + ((dqmag << 6) >> exp) - 0x400) : ((exp << 6) + ((dqmag << 6) >> exp)));
        }

        // Update sr.
        state.sr[1] = state.sr[0];
        // sr uses the same float form; -32768 is stored as 0xFC20.
        if (sr == 0) {
            state.sr[0] = 0x20;
        } else if (sr > 0) {
            exp = quan(sr, power2);
            state.sr[0] = (short) ((exp << 6) + ((sr << 6) >> exp));
        } else if (sr > -32768) {
            mag = -sr;
            exp = quan(mag, power2);
            state.sr[0] = (short) ((exp << 6) + ((mag << 6) >> exp) - 0x400);
        } else {
            state.sr[0] = (short) 0xfc20;
        }

        // Update pk.
        state.pk[1] = state.pk[0];
        state.pk[0] = sign;

        // Update td.
        if (tr == 1) {
            state.td = 0;
        } else if (a2p < -11776) {
            state.td = 1;
        } else {
            state.td = 0;
        }

        // Update dms, dml, ap.

        // FILTD
        state.dms += (fi - state.dms) >> 5;

        // FILTD
        state.dml += (((fi << 2) - state.dml) >> 7);

        // A transition forces ap to 256 so step_size() switches to yu at once. Small y, a tone, or
        // energies differing by dml / 8 or more push ap toward 0x200; otherwise it decays toward
        // 0.
        if (tr == 1) {
            state.ap = 256;
        } // LIMB
        else if (y < 1536) { // FILTA
            state.ap += (0x200 - state.ap) >> 4;
        } else if (state.td == 1) {
            state.ap += (0x200 - state.ap) >> 4;
        } // FLOAT A
        else if (Math.abs((state.dms << 2) - state.dml) >= (state.dml >> 3)) {
            state.ap += (0x200 - state.ap) >> 4;
        } else {
            state.ap += (-state.ap) >> 4;
        }
    }

    /**
     * Encodes one sample. 16-bit PCM is shifted down to the coder's 14-bit range, the 4-bit code
     * is returned, and the state advances.
     */
    private int g721_encoder(int sample, g72x_state state) {
        int sl = sample >> 2;
        int sezi, sez, sei, se, sr, y, dqsez, d, dq, i;

        // signal predict
        sezi = predictor_zero(state);
        // The predictor sums carry one extra bit, which halving removes.
        sez = sezi >> 1;
        sei = sezi + predictor_pole(state);
        se = sei >> 1;
        d = sl - se;

        // quantize
        y = step_size(state);
        i = quantize(d, y, qtab_721);

        // inverse quantize
        dq = reconstruct(i & 8, _dqlntab[i], y);

        // Update the predictor
        sr = (dq < 0) ? (se - (dq & 0x3FFF)) : (se + dq);
        dqsez = sr + sez - se;

        // _witab values are scaled up by 32 to the scale of y.
        update(4, y, _witab[i] << 5, _fitab[i], dq, sr, dqsez, state);

        return i;
    }

    /**
     * コンストラクタ
     */
    public G721encoder() {
        // Each encoder owns its state, which is ready for the first sample.
        stat = new g72x_state();
        g72x_init_state(stat);
    }

    /**
     * エンコード処理
     * 
     * @param sample PCMデータ：16bit
     * @return ADPCMデータ：4bit
     */
    public int encode(int sample) {
        // Stateful: a code depends on every sample since the last initState(), so one stream must
        // pass through one encoder in order.
        return g721_encoder(sample, stat);
    }

    /**
     * ステータスを初期化する
     */
    public void initState() {
        g72x_init_state(stat);
    }
}
