/*
 * Describes one station, used for the favourites and the current station, and holds static
 * conversions between MHz, 10 kHz units and display text. Every formatting helper goes through
 * formatDoubleFreqToStr, so the shared mFractionDigits sets the number of decimals everywhere.
 * formatStringFrequencyToInt also depends on the tuning step that FMRadioService reports.
 */
package com.melrolia.fmradio;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * A station: its name and its frequency in MHz (0 means no frequency). The static helpers
 * convert between MHz, 10 kHz units (9810 = 98.10 MHz) and display text.
 */
public class StationInfo {
    /** Decimals shown for a frequency in MHz; the activity sets it. */
    public static int mFractionDigits = 1;

    private static final char[] INVALID_NAME_CHARS = { '/', '\\', ':', '*', '?', '"', '<', '>', '|' };

    private String mName;
    private double mFrequency;

    public StationInfo(String name, double frequency) {
        mName = name;
        mFrequency = frequency;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public double getFrequency() {
        return mFrequency;
    }

    public void setFrequency(double frequency) {
        mFrequency = frequency;
    }

    /**
     * 98.1 gives "98.1" with one fraction digit, "98.10" with two. The text always uses '.' so
     * that Double.valueOf reads it back.
     */
    public static String formatDoubleFreqToStr(double frequency) {
        // Locale.US keeps '.' as the decimal separator whatever the device language, where some
        // locales would write "98,1".
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        if (format instanceof DecimalFormat) {
            format.setGroupingUsed(false);
            // Setting both bounds fixes the number of decimals, so trailing zeros are kept: 88
            // prints as "88.0" with one digit.
            format.setMaximumFractionDigits(mFractionDigits);
            format.setMinimumFractionDigits(mFractionDigits);
        }
        return format.format(frequency);
    }

    /** 9810 (10 kHz units) gives "98.1". */
    public static String formatIntFrequencyToString(int frequency) {
        return formatDoubleFreqToStr(frequency / 100.0);
    }

    /**
     * Snaps a frequency in 10 kHz units down to the tuning step (5 or 10), as the service and the
     * digit views round the last digit: "9817" gives 9810 with a step of 10 and 9815 with a step
     * of 5.
     */
    public static int formatStringFrequencyToInt(String frequency) {
        int step = FMRadioService.getFMExactMultiple();
        // parseInt throws NumberFormatException for text that is not a plain integer, such as
        // "98.1".
        int value = Integer.parseInt(frequency);
        return value - value % step;
    }

    /** As formatStringFrequencyToInt, as a double in 10 kHz units. */
    public static double formatStringFrequencyToDouble(String frequency) {
        return formatStringFrequencyToInt(frequency);
    }

    /** Rounds a frequency in MHz to mFractionDigits decimals. */
    public static double formatDoubleFrequencyToDouble(double frequency) {
        // Round trip through text: with one digit, 98.14 prints as "98.1" and parses back to 98.1.
        return Double.valueOf(formatDoubleFreqToStr(frequency));
    }

    /** False when the name holds a character a file name cannot: / \ : * ? " < > | */
    public static boolean isValidFileName(String name) {
        for (char c : INVALID_NAME_CHARS) {
            if (name.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }
}
