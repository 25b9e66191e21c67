/*
 * Converts integer slider positions to filter frequency, Q and boost, and converts values back to
 * positions. Frequency follows an exponential curve, while Q and boost use equal linear steps. The
 * methods share only static range constants.
 */
package ru.dalbedor.dalbedor_c12.Client.Filter;

public final class SeekValues {
    private final static double MIN_FREQ = 20;
    private final static double MAX_FREQ = 22000;
    private final static double MIN_Q = 0.05f;
    private final static double MAX_Q = 30.0;
    private final static double MIN_BOOST = -20;
    private final static double MAX_BOOST = 20;
    private final static int FREQ_POINT_NUM = 200;
    private final static int Q_POINT_NUM = 200;
    private final static int BOOST_POINT_NUM = 200;

    // Frequency (logarithmic scale, base 100)
    public static double getFecValue(int progress) {
        double res = (MAX_FREQ - MIN_FREQ) / FREQ_POINT_NUM;
        // Position 0 gives 100^0 + 20 = 21, not MIN_FREQ, and each step adds 109.9/10129 to the
        // exponent.
        return Math.pow(100.0, progress * res / 10129.0) + MIN_FREQ;
    }

    public static long getFecProgressFromValue(double value) {
        // Undoes getFecValue. A value of 20 or less makes the logarithm non-finite, so the rounded
        // result is no usable position.
        return Math.round(Math.log(value - MIN_FREQ) / Math.log(100.0) * 10129.0 / ((MAX_FREQ - MIN_FREQ) / FREQ_POINT_NUM));
    }

    // Q
    public static double getQValue(int progress) {
        double res = (MAX_Q - MIN_Q) / Q_POINT_NUM;
        // The step is 0.14975, so position 100 gives 15.025.
        return res * progress + MIN_Q;
    }

    public static long getQProgressFromValue(double value) {
        double res = (MAX_Q - MIN_Q) / Q_POINT_NUM;
        return Math.round((value - MIN_Q) / res);
    }

    // Boost
    public static double getBoostValue(int progress) {
        double res = (MAX_BOOST - MIN_BOOST) / BOOST_POINT_NUM;
        // The step is 0.2 dB, so position 100 gives 0 dB.
        return res * progress + MIN_BOOST;
    }

    public static long getBoostProgressFromValue(double value) {
        double res = (MAX_BOOST - MIN_BOOST) / BOOST_POINT_NUM;
        return Math.round((value - MIN_BOOST) / res);
    }
}
