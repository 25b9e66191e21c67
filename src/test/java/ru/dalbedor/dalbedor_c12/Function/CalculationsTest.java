/*
 * Pairs each volume or mute-bit conversion in Calculations with the GetStringFromFloat hex form it
 * is sent or read as, and requires the round trip to give back the starting value.
 */
package ru.dalbedor.dalbedor_c12.Function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Slider and register conversions of the DSP and DAC screens, through the hex form sent and read.
 */
public class CalculationsTest {
    @Test
    public void volumeSentAndReadBackRestoresEverySliderPosition() {
        // Position 70 is full scale, 1.0 in 5.23 fixed point, and position 0 is exact silence.
        assertEquals("00800000", GetStringFromFloat.get5_23HEXStringFromValue(Calculations.getVolForDSP_0_70(70)));
        assertEquals("00000000", GetStringFromFloat.get5_23HEXStringFromValue(Calculations.getVolForDSP_0_70(0)));
        // Position 64 gives about half of full scale, not 64/70 ≈ 0.91, so the scale is not linear
        // in position.
        assertEquals(0.5f, Calculations.getVolForDSP_0_70(64), 0.002f);
        // Each position from 0 to 70 must survive quantising to 23 fraction bits and back after
        // rounding; the hex form is the failure message.
        for (int p = 0; p <= 70; p++) {
            String sent = GetStringFromFloat.get5_23HEXStringFromValue(Calculations.getVolForDSP_0_70(p));
            float read = GetStringFromFloat.getValueFrom5_23HEXString(sent);
            assertEquals(sent, p, Math.round(Calculations.getVolFromDSP_0_70(read)));
        }
    }

    @Test
    public void muteBitsMakeTheRegisterThatReadsBackToTheSameBits() {
        // The bit string is read most significant bit first: "00010101" is 0x15, which is 21.
        String reg = Calculations.getByteFromBitArr("00010101");
        assertEquals("15", reg);
        // Reading goes through the integer value of the hex register, and the array keeps the same
        // order, with index 0 as the top bit.
        byte[] bits = Calculations.getBitArrFromByteString(GetStringFromFloat.getIntValueFromHEXString(reg));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0, 1, 0, 1}, bits);
        assertEquals("80", Calculations.getByteFromBitArr("10000000"));
        // The value 1 sets only index 7, the lowest bit.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 1}, Calculations.getBitArrFromByteString(1));
    }
}
