/*
 * Checks BiQuadraticFilter's magnitude response at 48 kHz against closed-form values, where
 * log_result gives decibels and result gives linear gain, each read at one frequency in Hz.
 */
package ru.dalbedor.dalbedor_c12.Function;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ru.dalbedor.dalbedor_c12.Client.Filter.FilterTypes.Type;

/**
 * Known responses of the filter kinds at the DSP's 48 kHz.
 */
public class BiQuadraticFilterTest {
    /**
     * Every filter is built at DSP_SAMPLE_RATE, so only kind, frequency, Q and gain vary between
     * cases.
     */
    private static BiQuadraticFilter filter(Type type, double freq, double q, double gainDB) {
        return new BiQuadraticFilter(type, freq, BiQuadraticFilter.DSP_SAMPLE_RATE, q, gainDB);
    }

    @Test
    public void peakHasItsGainAtTheCentreAndNoneFarAway() {
        BiQuadraticFilter boost = filter(Type.PEAK, 1000, 1.41, 6);
        assertEquals(6, boost.log_result(1000), 0.01);
        // +6 dB as a linear gain is 10^(6/20), about 1.995, so result and log_result must agree
        // through 20·log10.
        assertEquals(Math.pow(10, 6 / 20.0), boost.result(1000), 0.001);
        // 20 Hz and 20 kHz lie several octaves from the 1 kHz centre, and with Q 1.41 the boost
        // must have fallen to within 0.05 dB of flat there.
        assertEquals(0, boost.log_result(20), 0.05);
        assertEquals(0, boost.log_result(20000), 0.05);
        assertEquals(-6, filter(Type.PEAK, 1000, 1.41, -6).log_result(1000), 0.01);
    }

    @Test
    public void passFiltersAreFlatInTheirBandAndDownAtTheCorner() {
        // -3.01 dB is 20·log10(1/√2), the half-power point expected at the corner; Q 0 is passed
        // here and the corner still lands on this value.
        assertEquals(-3.01, filter(Type.BUTTERWORTH_LP, 1000, 0, 0).log_result(1000), 0.01);
        assertEquals(0, filter(Type.BUTTERWORTH_LP, 1000, 0, 0).log_result(20), 0.01);
        assertEquals(-3.01, filter(Type.BUTTERWORTH_HP, 1000, 0, 0).log_result(1000), 0.01);
        // 20 kHz is close to the 24 kHz Nyquist limit of 48 kHz, and 0.2 dB is allowed there
        // instead of 0.01.
        assertEquals(0, filter(Type.BUTTERWORTH_HP, 1000, 0, 0).log_result(20000), 0.2);
        assertEquals(-3.01, filter(Type.LOWPASS_FIRST, 500, 0, 0).log_result(500), 0.01);
        assertEquals(-3.01, filter(Type.HIGHPASS_FIRST, 500, 0, 0).log_result(500), 0.01);
        // A second-order low pass falls 12 dB per octave, so one decade above its 100 Hz corner it
        // is about 40 dB down.
        assertEquals(-40, filter(Type.LOWPASS, 100, 0.707, 0).log_result(1000), 0.5);
        // a Bessel section is below the Butterworth one at its corner (Q 0.577 against 0.707)
        assertEquals(-4.77, filter(Type.BESSEL_LP, 1000, 0, 0).log_result(1000), 0.05);
        // OFF ignores its Q 1 and gain 6 and must give exactly 0 dB, hence the zero tolerance.
        assertEquals(0, filter(Type.OFF, 1000, 1, 6).log_result(1000), 0);
    }
}
