package ru.dalbedor.dalbedor_c12.Function;

/**
 * Преобразования значений в шестнадцатеричные строки обмена с платформой и обратно.
 * Hex strings are written with upper-case digits; reading accepts either case.
 */
public final class GetStringFromFloat {
    /**
     * One unit of the DSP's 5.23 fixed point: 23 fraction bits.
     */
    private static final float FIXED_5_23_ONE = 1 << 23;

    private GetStringFromFloat() {
    }

    /**
     * Value to the DSP's 5.23 fixed point as 8 hex digits, negative values in two's complement:
     * 1.0 gives "00800000", 0.5 gives "00400000", -1.0 gives "FF800000".
     */
    public static String get5_23HEXStringFromValue(float value) {
        int raw = Math.round(value * FIXED_5_23_ONE);
        return String.format("%08X", raw);
    }

    /**
     * Inverse of get5_23HEXStringFromValue: "00800000" gives 1.0, "FF800000" gives -1.0.
     */
    public static float getValueFrom5_23HEXString(String hex) {
        // Float division: "FFFFFFFF" gives -1/8388608.
        return getIntValueFromHEXString(hex) / FIXED_5_23_ONE;
    }

    /**
     * Hex digits to an int; eight digits are read as a 32-bit two's complement word.
     */
    public static int getIntValueFromHEXString(String hex) {
        // Parsed as a long so that eight digits above 7FFFFFFF do not throw, as Integer.parseInt
        // would. The cast keeps the low 32 bits. An empty string throws NumberFormatException.
        return (int) Long.parseLong(hex, 16);
    }

    /**
     * One register byte as two hex digits, the form point values of up to two characters take:
     * 255 gives "FF", 5 gives "05".
     */
    public static String getIntHEXStringFromIntValue(int value) {
        // Two digits is a minimum width: 256 gives "100", and -1 gives "FFFFFFFF".
        return String.format("%02X", value);
    }

    /**
     * A 16-bit word as four hex digits: 1000 gives "03E8".
     */
    public static String GetIntToHex(int value) {
        // Four digits is a minimum width: 65536 gives "10000".
        return String.format("%04X", value);
    }

    /**
     * Hex digits of any width up to eight to an int: "03E8" gives 1000.
     */
    public static int GetHexToInt(String hex) {
        return getIntValueFromHEXString(hex);
    }

    /**
     * Eight hex digits holding the bits of an IEEE 754 single-precision float: "40C00000" gives 6.0,
     * "BF800000" gives -1.0.
     */
    public static float GetHexToFloat(String hex) {
        return Float.intBitsToFloat(getIntValueFromHEXString(hex));
    }
}
