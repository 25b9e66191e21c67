/*
 * Filter types of a point; HIGHPASS and LOWPASS get crossover editors, every other type gets peak
 * editors.
 */
package ru.dalbedor.dalbedor_c12.Client.Filter;

/**
 * Типы фильтрущих функий
 */

public final class FilterTypes {
    public enum Type {
        PEAK,
        LOWPASS,
        HIGHPASS,
        BUTTERWORTH_LP,
        BUTTERWORTH_HP,
        BESSEL_LP,
        BESSEL_HP,
        LOWPASS_FIRST,
        HIGHPASS_FIRST,
        OFF
    }
}
