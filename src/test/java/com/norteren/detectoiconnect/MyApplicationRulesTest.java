/*
 * Checks the static conversion, formatting, age and byte helpers of MyApplication as plain JUnit
 * tests with no Robolectric runner. Units are passed as integer codes, and the expected values
 * show what they mean: 0, 1 and 2 are centimetres, inches and metres for lengths, and kilograms,
 * pounds and stone for weights. The default locale is set to US once, before any test, so the
 * shared number formats write a dot.
 */
package com.norteren.detectoiconnect;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Calendar;
import java.util.Locale;

/** MyApplication's static rules (plain JUnit: they need no Android). */
public class MyApplicationRulesTest {

    @BeforeClass
    public static void fixLocale() {
        // The shared DecimalFormats take the default locale's separator when the class loads.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void convertUnitsBetweenCmInchesAndMetres() {
        // 100 cm divided by 2.54 is about 39.37 in, hence the 0.01 tolerance.
        assertEquals(39.37f, MyApplication.convertUnits(100f, 0, 1), 0.01f);
        assertEquals(1.75f, MyApplication.convertUnits(175f, 0, 2), 1e-5f);
        assertEquals(25.4f, MyApplication.convertUnits(10f, 1, 0), 1e-4f);
        assertEquals(0.254f, MyApplication.convertUnits(10f, 1, 2), 1e-5f);
        assertEquals(175f, MyApplication.convertUnits(1.75f, 2, 0), 1e-4f);
        assertEquals(68.9f, MyApplication.convertUnits(1.75f, 2, 1), 0.01f);
        // An unknown source unit code such as 7 returns the value unchanged.
        assertEquals(5f, MyApplication.convertUnits(5f, 7, 0), 0f);
    }

    @Test
    public void formatWeightInKgPoundsAndStone() {
        assertEquals("70.0", MyApplication.formatWeight(70f, 0, 0));
        assertEquals("5.0", MyApplication.formatWeight(-5f, 0, 0)); // sign dropped
        assertEquals("154.2", MyApplication.formatWeight(70f, 0, 1)); // 154.32 lb, 0.2 lb step
        assertEquals("1.0", MyApplication.formatWeight(0.5f, 0, 1)); // 1.10 lb floors to the even tenth
        // Stone output is whole stones, a colon, then the leftover pounds on the same 0.2 lb step:
        // 154.32 lb is 11 st (154 lb) with 0.32 lb left, shown as 0.2.
        assertEquals("11:0.2", MyApplication.formatWeight(70f, 0, 2));
        assertEquals("70.0", MyApplication.formatWeight(154.32f, 1, 0));
        assertEquals("11:0.5", MyApplication.formatWeight(154.5f, 1, 2));
        // Stone input is a plain decimal count of stones: 11 st is 154 lb, about 69.85 kg, shown
        // as 69.9.
        assertEquals("69.9", MyApplication.formatWeight(11f, 2, 0)); // decimal stones
        assertEquals("154.0", MyApplication.formatWeight(11f, 2, 1));
    }

    @Test
    public void weightToBmiCapsAt99_9() {
        // Height is in centimetres: 70 kg divided by 1.75 m squared is about 22.86.
        assertEquals(22.86f, MyApplication.weightToBmi(175f, 70f), 0.01f);
        // 200 kg at 100 cm would be a BMI of 200, and a zero height would divide by zero; both
        // come out as the 99.9 cap.
        assertEquals(99.9f, MyApplication.weightToBmi(100f, 200f), 0f);
        assertEquals(99.9f, MyApplication.weightToBmi(0f, 70f), 0f);
    }

    @Test
    public void calculateAgeCountsOnlyBirthdaysReached() {
        // The birth dates are built from today, so the result does not depend on when the test
        // runs.
        Calendar birth = Calendar.getInstance(Locale.US);
        birth.add(Calendar.YEAR, -30);
        assertEquals(30, MyApplication.calculateAge(birth)); // birthday today
        birth.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(29, MyApplication.calculateAge(birth)); // birthday tomorrow
        Calendar future = Calendar.getInstance(Locale.US);
        future.add(Calendar.YEAR, 1);
        // A birth date in the future counts as age 0, not as a negative age.
        assertEquals(0, MyApplication.calculateAge(future));
    }

    @Test
    public void byteHelpers() {
        assertEquals("AB", MyApplication.hexToString("4142"));
        assertEquals("A", MyApplication.hexToString("414")); // odd last digit ignored
        assertEquals("\u00ff\u0080", MyApplication.hexToString("FF80"));
        // Non-hex input gives an empty string rather than an exception.
        assertEquals("", MyApplication.hexToString("ZZ"));

        // Sum of all bytes but the last, modulo 256.
        assertEquals((byte) 0xFD, MyApplication.checksum(new byte[]{(byte) 0xFC, 0x01, 0x55}));
        // 0x7F plus 0x02 is 0x81, which shows that the sum wraps into a signed byte; the trailing
        // 0x00 is left out of the sum.
        assertEquals((byte) 0x81, MyApplication.checksum(new byte[]{0x7F, 0x02, 0x00}));
        // A single byte has nothing before it, so the checksum is 0.
        assertEquals(0, MyApplication.checksum(new byte[]{0x33}));

        assertEquals("0101", MyApplication.intToBinary4(5));
        assertEquals("1100", MyApplication.intToBinary4(12));
        // hexToBinary8 pads to eight digits and keeps leading zeros, as intToBinary4 does to four.
        assertEquals("00001010", MyApplication.hexToBinary8("0A"));
        assertEquals("10000001", MyApplication.hexToBinary8("81"));
    }
}
