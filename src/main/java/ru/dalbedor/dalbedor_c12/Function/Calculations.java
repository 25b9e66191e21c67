package ru.dalbedor.dalbedor_c12.Function;

/**
 * Пересчёт значений ползунков и регистров платформы.
 */
public final class Calculations {
    /**
     * Top of the volume sliders: position 70 is unity gain (0 dB), each step below it is 1 dB less.
     */
    private static final int VOL_MAX = 70;

    private Calculations() {
    }

    /**
     * Volume slider position 0..70 to the DSP's linear level: 70 gives 1.0 (0 dB), 64 gives about
     * 0.5 (-6 dB), each step is 1 dB; 0 gives 0 (silence).
     */
    public static float getVolForDSP_0_70(int progress) {
        if (progress <= 0) {
            return 0f;
        }
        // Positions above 70 are not clamped: 76 gives about 2.0 (+6 dB). 50 gives 0.1.
        return (float) Math.pow(10.0, (progress - VOL_MAX) / 20.0);
    }

    /**
     * Inverse of getVolForDSP_0_70: the DSP's linear level to the slider position (not rounded);
     * 1.0 gives 70, a level of 0 or below gives 0.
     */
    public static float getVolFromDSP_0_70(float value) {
        if (value <= 0) {
            return 0f;
        }
        // The result is not clamped: 0.1 gives 50, and a level of 2.0 gives about 76.
        return (float) (VOL_MAX + 20.0 * Math.log10(value));
    }

    /**
     * The low eight bits of value as an array of 0/1, highest bit first, so index 7 holds the
     * lowest bit: 0x15 gives {0,0,0,1,0,1,0,1}.
     */
    public static byte[] getBitArrFromByteString(int value) {
        byte[] bits = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Bits above the lowest eight are ignored: 0x115 gives the same array as 0x15.
            bits[i] = (byte) ((value >> (7 - i)) & 1);
        }
        return bits;
    }

    /**
     * Eight characters '0'/'1', highest bit first, to the register byte as two hex digits:
     * "00010101" gives "15". getBitArrFromByteString turns the value back into the same bits.
     */
    public static String getByteFromBitArr(String bits) {
        // Digits other than 0/1, or an empty string, throw NumberFormatException. More than eight
        // bits give more than two hex digits: "100000000" gives "100".
        return GetStringFromFloat.getIntHEXStringFromIntValue(Integer.parseInt(bits, 2));
    }
}
