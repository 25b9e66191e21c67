/*
 * Checks three hex encodings, each decoded back to the value encoded: signed 5.23 fixed point as
 * eight digits of 32-bit two's complement, plain integer hex, and IEEE single-precision bits.
 */
package ru.dalbedor.dalbedor_c12.Function;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The hex forms exchanged with the platform, each read back as it was written.
 */
public class GetStringFromFloatTest {
    @Test
    public void fixedPoint5_23RoundTripsWithSign() {
        // 1.0 × 2^23 is 0x800000 and 0.5 gives 0x400000, padded to eight digits.
        assertEquals("00800000", GetStringFromFloat.get5_23HEXStringFromValue(1.0f));
        assertEquals("00400000", GetStringFromFloat.get5_23HEXStringFromValue(0.5f));
        // Negative values wrap in 32 bits: -2^23 is FF800000. Output is upper case, and lower case
        // is accepted on reading.
        assertEquals("FF800000", GetStringFromFloat.get5_23HEXStringFromValue(-1.0f));
        assertEquals(-1.0f, GetStringFromFloat.getValueFrom5_23HEXString("ff800000"), 0f);
        for (float v : new float[]{-15.5f, -0.001f, 0f, 0.3162f, 7.25f}) {
            // The tolerance is one step of 23 fraction bits; -15.5 and 7.25 also exercise the
            // integer bits.
            assertEquals(v, GetStringFromFloat.getValueFrom5_23HEXString(GetStringFromFloat.get5_23HEXStringFromValue(v)), 1f / (1 << 23));
        }
    }

    @Test
    public void integerHexRoundTrips() {
        // getIntHEXStringFromIntValue pads to two digits, while GetIntToHex gives four, so 1000
        // becomes 03E8.
        assertEquals("FF", GetStringFromFloat.getIntHEXStringFromIntValue(255));
        assertEquals("05", GetStringFromFloat.getIntHEXStringFromIntValue(5));
        assertEquals(255, GetStringFromFloat.getIntValueFromHEXString("FF"));
        assertEquals("03E8", GetStringFromFloat.GetIntToHex(1000));
        assertEquals(1000, GetStringFromFloat.GetHexToInt("03E8"));
        assertEquals(1000, GetStringFromFloat.GetHexToInt(GetStringFromFloat.GetIntToHex(1000)));
    }

    @Test
    public void equalizerRecordFloatsAreIeeeBits() {
        // boost 6.0, Q 1.41, frequency 1000 Hz, type 0, state 1, as FilterPoint packs a peak
        String record = "40C00000" + Integer.toHexString(Float.floatToIntBits(1.41f)) + "03E8" + "00" + "01";
        // 0x40C00000 has sign 0, exponent 129 and mantissa 1.5, so 1.5 × 2^2 = 6.0.
        assertEquals(6.0f, GetStringFromFloat.GetHexToFloat(record.substring(0, 8)), 0f);
        assertEquals(1.41f, GetStringFromFloat.GetHexToFloat(record.substring(8, 16)), 0f);
        assertEquals(1000, GetStringFromFloat.GetHexToInt(record.substring(16, 20)));
        // BF800000 has the sign bit set with exponent 127 and mantissa 1.0, so it decodes to -1.0.
        assertEquals(-1.0f, GetStringFromFloat.GetHexToFloat("BF800000"), 0f);
    }
}
