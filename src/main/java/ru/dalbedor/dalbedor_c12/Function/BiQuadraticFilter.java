package ru.dalbedor.dalbedor_c12.Function;

import ru.dalbedor.dalbedor_c12.Client.Filter.FilterTypes;

/**
 * Одно звено фильтра второго порядка (биквад), для построения АЧХ эквалайзера.
 * <p>
 * H(z) = (b0 + b1 z^-1 + b2 z^-2) / (1 + a1 z^-1 + a2 z^-2), its coefficients set once in the
 * constructor (the audio-EQ-cookbook forms for the second-order kinds, the bilinear transform for
 * the first-order ones). The public fields are the values the filter was built from; to change
 * one, build a new filter.
 */
public class BiQuadraticFilter {
    /**
     * The DSP's sample rate, Hz.
     */
    public static final double DSP_SAMPLE_RATE = 48000;
    /**
     * 0.7071 is the Q of a second-order Butterworth section.
     */
    private static final double BUTTERWORTH_Q = 1 / Math.sqrt(2);
    /**
     * 0.5774 is the Q of a second-order Bessel section.
     */
    private static final double BESSEL_Q = 1 / Math.sqrt(3);

    /**
     * Number the owner gives the filter to find it again; not used in the calculation.
     */
    public int id;
    public final FilterTypes.Type type;
    /**
     * Centre frequency of a peak, corner (natural) frequency of the pass filters, Hz.
     */
    public final double center_freq;
    public final double sample_rate;
    /**
     * Quality factor; used by PEAK, LOWPASS and HIGHPASS only. Butterworth kinds use 1/sqrt(2),
     * Bessel kinds 1/sqrt(3), first-order kinds have none.
     */
    public final double Q;
    /**
     * Gain of a peak at its centre, dB (PEAK only).
     */
    public final double boost;
    /**
     * The same gain as a linear amplitude factor, 10^(boost/20).
     */
    public final double gain;

    private double b0, b1, b2, a1, a2;

    /**
     * @param type       filter kind; OFF passes everything unchanged
     * @param centerFreq centre (PEAK) or corner frequency, Hz
     * @param sampleRate sample rate, Hz; the DSP's is {@link #DSP_SAMPLE_RATE}
     * @param Q          quality factor for PEAK, LOWPASS and HIGHPASS
     * @param gainDB     gain at the centre of a PEAK, dB
     */
    public BiQuadraticFilter(FilterTypes.Type type, double centerFreq, double sampleRate, double Q, double gainDB) {
        this.type = type;
        this.center_freq = centerFreq;
        this.sample_rate = sampleRate;
        this.Q = Q;
        this.boost = gainDB;
        // A boost of 6 dB gives 1.995.
        this.gain = Math.pow(10, gainDB / 20);
        configure();
    }

    private void configure() {
        // 1000 Hz at 48000 Hz gives w0 = 0.1309 rad. Frequencies must stay below sample_rate / 2,
        // where tan(w0 / 2) below grows without bound.
        double w0 = 2 * Math.PI * center_freq / sample_rate;
        double cosW0 = Math.cos(w0);
        double sinW0 = Math.sin(w0);
        double a0;
        switch (type) {
            case PEAK: {
                // The square root of the linear gain: 6 dB gives 1.413. The response at the centre
                // is amp^2.
                double amp = Math.pow(10, boost / 40);
                double alpha = sinW0 / (2 * Q);
                b0 = 1 + alpha * amp;
                b1 = -2 * cosW0;
                b2 = 1 - alpha * amp;
                a0 = 1 + alpha / amp;
                a1 = -2 * cosW0;
                a2 = 1 - alpha / amp;
                break;
            }
            case LOWPASS:
            case BUTTERWORTH_LP:
            case BESSEL_LP: {
                // passQ fixes Q for the Butterworth and Bessel kinds, so the constructor's Q only
                // matters for LOWPASS.
                double alpha = sinW0 / (2 * passQ());
                b0 = (1 - cosW0) / 2;
                b1 = 1 - cosW0;
                b2 = (1 - cosW0) / 2;
                a0 = 1 + alpha;
                a1 = -2 * cosW0;
                a2 = 1 - alpha;
                break;
            }
            case HIGHPASS:
            case BUTTERWORTH_HP:
            case BESSEL_HP: {
                double alpha = sinW0 / (2 * passQ());
                b0 = (1 + cosW0) / 2;
                b1 = -(1 + cosW0);
                b2 = (1 + cosW0) / 2;
                a0 = 1 + alpha;
                a1 = -2 * cosW0;
                a2 = 1 - alpha;
                break;
            }
            case LOWPASS_FIRST: {
                // Bilinear pre-warp: 1000 Hz at 48000 Hz gives k = 0.0655.
                double k = Math.tan(w0 / 2);
                b0 = k;
                b1 = k;
                b2 = 0;
                a0 = k + 1;
                a1 = k - 1;
                a2 = 0;
                break;
            }
            case HIGHPASS_FIRST: {
                double k = Math.tan(w0 / 2);
                b0 = 1;
                b1 = -1;
                b2 = 0;
                a0 = k + 1;
                a1 = k - 1;
                a2 = 0;
                break;
            }
            // Any other type also lands here, with H(z) = 1.
            default: // OFF
                b0 = 1;
                b1 = 0;
                b2 = 0;
                a0 = 1;
                a1 = 0;
                a2 = 0;
                break;
        }
        // After this the denominator's leading term is 1, the form result() evaluates. Skipping it
        // would scale every response by 1/a0.
        b0 /= a0;
        b1 /= a0;
        b2 /= a0;
        a1 /= a0;
        a2 /= a0;
    }

    private double passQ() {
        switch (type) {
            case BUTTERWORTH_LP:
            case BUTTERWORTH_HP:
                return BUTTERWORTH_Q;
            case BESSEL_LP:
            case BESSEL_HP:
                return BESSEL_Q;
            default:
                return Q;
        }
    }

    /**
     * Magnitude of the response at frequency hz, as a linear factor (1 = unchanged).
     */
    public double result(double hz) {
        double w = 2 * Math.PI * hz / sample_rate;
        double cos1 = Math.cos(w), sin1 = Math.sin(w);
        double cos2 = Math.cos(2 * w), sin2 = Math.sin(2 * w);
        // Evaluates H at z = e^{jw}. Since z^-n = cos(nw) - j sin(nw), the imaginary parts are
        // negated.
        double numRe = b0 + b1 * cos1 + b2 * cos2;
        double numIm = -(b1 * sin1 + b2 * sin2);
        double denRe = 1 + a1 * cos1 + a2 * cos2;
        double denIm = -(a1 * sin1 + a2 * sin2);
        return Math.sqrt((numRe * numRe + numIm * numIm) / (denRe * denRe + denIm * denIm));
    }

    /**
     * The response at frequency hz in dB, so the responses of cascaded filters add up.
     */
    public double log_result(double hz) {
        // A factor of 2 gives +6.02 dB, and a factor of 0 gives -Infinity.
        return 20 * Math.log10(result(hz));
    }
}
