/*
 * Plain JUnit tests of StationInfo's static helpers, which format and parse frequencies and check
 * file names. The tuning step in FMRadioService.mSettingsExactMultiple and
 * StationInfo.mFractionDigits are static, so resetStep puts them back to 10 and 1 after each test.
 */
package com.melrolia.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StationInfoTest {

    @After
    public void resetStep() {
        FMRadioService.mSettingsExactMultiple = 10;
        StationInfo.mFractionDigits = 1;
    }

    @Test
    public void formatsFrequencies() {
        assertEquals("98.1", StationInfo.formatDoubleFreqToStr(98.1));
        assertEquals("87.5", StationInfo.formatIntFrequencyToString(8750));
        assertEquals("108.0", StationInfo.formatIntFrequencyToString(10800));
        // 98.15 rounds to 98.2 at one fraction digit.
        assertEquals(98.2, StationInfo.formatDoubleFrequencyToDouble(98.15), 0);
        StationInfo.mFractionDigits = 2;
        // Two fraction digits pad 98.1 out to "98.10".
        assertEquals("98.10", StationInfo.formatDoubleFreqToStr(98.1));
    }

    @Test
    public void snapsToTheTuningStep() {
        // Strings in 10 kHz units snap down to the step: 9817 gives 9810 with a step of 10, and
        // 9815 with a step of 5.
        assertEquals(9810, StationInfo.formatStringFrequencyToInt("9817"));
        assertEquals(9810.0, StationInfo.formatStringFrequencyToDouble("9810"), 0);
        FMRadioService.mSettingsExactMultiple = 5;
        assertEquals(9815, StationInfo.formatStringFrequencyToInt("9817"));
        // With a step of 5, 9814 snaps down to 9810, not up to 9815.
        assertEquals(9810.0, StationInfo.formatStringFrequencyToDouble("9814"), 0);
    }

    @Test
    public void refusesNamesAFileCannotHold() {
        assertTrue(StationInfo.isValidFileName("Radio One 98.1"));
        // Each bad name holds one of the characters that are refused, and the name itself is the
        // failure message.
        for (String bad : new String[] { "a/b", "a\\b", "a:b", "a*b", "a?b", "a\"b", "a<b", "a>b", "a|b" }) {
            assertFalse(bad, StationInfo.isValidFileName(bad));
        }
    }
}
