/*
 * Checks FMSharePreference against real SharedPreferences under Robolectric: editing the favourite
 * list, the duplicate checks, frequency lookup, and that what one instance saves another instance
 * loads. Each test starts with an empty list, as the first addToFavList returning 0 shows.
 */
package com.melrolia.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FMSharePreferenceTest {

    private final FMSharePreference mPref = new FMSharePreference(Host.app());

    @Test
    public void addsEditsAndRemovesInOrder() {
        assertEquals(0, mPref.addToFavList(new StationInfo("One", 98.1)));
        assertEquals(1, mPref.addToFavList(new StationInfo("Two", 101.7)));
        assertEquals(2, mPref.addToFavList(new StationInfo("Three", 88.0)));
        mPref.eidtFavList(1, new StationInfo("Second", 102.5));
        assertEquals("Second", mPref.getAllStation().get(1).get("name"));
        // "102.5 MHz" relies on StationInfo.mFractionDigits still being 1.
        assertEquals("102.5 MHz", mPref.getAllStation().get(1).get("frequency"));
        mPref.removeOne(0);
        assertEquals("Second", mPref.getAllStation().get(0).get("name"));
        assertEquals(2, mPref.getAllStation().size());
        mPref.removeAll();
        assertEquals(0, mPref.getAllStation().size());
    }

    @Test
    public void checksNamesAndFrequenciesAlreadyUsed() {
        mPref.addToFavList(new StationInfo("One", 98.1));
        mPref.addToFavList(new StationInfo("Two", 101.7));
        // The name clash gives 1 even though the frequency is new.
        assertEquals(1, mPref.checkFavStationInfo(new StationInfo("Two", 90.0)));
        // 98.10 and 98.1 both round to 9810.
        assertEquals(2, mPref.checkFavStationInfo(new StationInfo("New", 98.10)));
        assertEquals(0, mPref.checkFavStationInfo(new StationInfo("New", 90.0)));
        // editing row 1 may keep its own name and frequency
        assertEquals(0, mPref.checkFavStationInfo(new StationInfo("Two", 101.7), 1));
        // Row 1 is skipped, but row 0 holds 98.1, so the frequency clash remains.
        assertEquals(2, mPref.checkFavStationInfo(new StationInfo("Two", 98.1), 1));
    }

    @Test
    public void containMatchesTheFrequencyNumerically() {
        mPref.addToFavList(new StationInfo("One", 88.0));
        mPref.addToFavList(new StationInfo("Two", 98.1));
        assertEquals(1, mPref.contain("98.1").index);
        assertEquals("Two", mPref.contain("98.10").name);
        // 98.2 rounds to 9820, which matches neither row.
        assertNull(mPref.contain("98.2"));
    }

    @Test
    public void instancesShareWhatIsSaved() {
        mPref.addToFavList(new StationInfo("One", 98.1));
        mPref.setCurrentStation(new StationInfo("One", 98.1), 0);
        mPref.saveData();

        // A second instance reads what saveData applied.
        FMSharePreference other = new FMSharePreference(Host.app());
        assertEquals("One", other.getAllStation().get(0).get("name"));
        assertEquals(98.1, other.getCurrentStation().getFrequency(), 0);
        other.removeAll();
        other.setCurrentStation(null, -1);
        other.saveData();

        // mPref still holds the old list in memory until loadData reads the emptied preferences.
        mPref.loadData();
        assertEquals(0, mPref.getAllStation().size());
        assertNull(mPref.getCurrentStation());
    }
}
