/*
 * Drives favourite stations through FMRadioActivity the way a user would: saving, renaming,
 * deleting, listening to and sharing them. The tests work from the favourites page (action-bar
 * item 1), the radio page's preset list (item 0) and the star check box. Each test first calls
 * start to bind the services with two stations on air and open the activity, then usually calls
 * powerOn. Every helper presses a view or dialog button and then idles the main looper, so the
 * activity's posted work is done before the next assertion. Dialogs are always reached as the
 * latest AlertDialog, so each helper acts on whatever the step before it opened.
 */
package com.melrolia.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * Set by start; every test and helper depends on start having run first.
     */
    private ActivityController<FMRadioActivity> mController;
    private FMRadioActivity mActivity;

    /** The radio page, with stations on air at 98.1 and 101.7 MHz. */
    private void start() {
        // The headset goes in before anything opens; without one, the power item only shows the
        // headset dialog and FM stays off.
        Host.headset(true);
        Host.bindServices();
        Host.adapter.putStation(98.1f, "ONE", null);
        Host.adapter.putStation(101.7f, "TWO", null);
        // launch runs the activity through resume and idles, so mActivity is the shown page.
        mController = Host.launch();
        mActivity = mController.get();
    }

    /** Turns FM on by the power item, as a user does. */
    private void powerOn() throws InterruptedException {
        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.power));
        // FM turns on off the main thread. runUntil returns early once it is on and gives up after
        // ten seconds of looper time, hence the assert.
        Host.runUntil(mActivity::isFmOn);
        assertTrue(mActivity.isFmOn());
    }

    private void page(int position) {
        // Selecting an action-bar navigation item swaps the page fragment; idling lets the swap
        // finish before views are looked up.
        mActivity.getActionBar().setSelectedNavigationItem(position);
        Host.idle();
    }

    private ListView list(int id) {
        ListView list = (ListView) mActivity.findViewById(id);
        // A ListView creates its row views only in layout, so getChildAt returns null until the
        // list is measured and laid out. 480 by 800 px leaves room for every row these tests add.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String row(ListView list, int position, int id) {
        // position counts laid-out child rows; it equals the adapter position here because every
        // row fits on screen.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /** Fills the shown add or edit dialog and presses OK. */
    private void fill(String name, String fre) {
        // Works on the most recently shown AlertDialog, so it must follow the click that opened
        // the add or edit dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.favname_edit)).setText(name);
        ((EditText) dialog.findViewById(R.id.frequency_edit)).setText(fre);
        ok();
    }

    private void ok() {
        // Presses the positive button of the latest dialog: OK on add or edit, or yes on a
        // confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Opens a row's context menu as a long press does, and picks an item of it. */
    private void menu(View row, int item) {
        // The long press shows the context menu as an AlertDialog, and clickOnItem picks an entry
        // by its index in menu order.
        row.performLongClick();
        Host.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Host.idle();
    }

    private void addOnFavouritesPage(String name, String fre) {
        // The add button belongs to the favourites page, so page(1) must have been selected first.
        mActivity.findViewById(R.id.addStationBtn).performClick();
        Host.idle();
        fill(name, fre);
    }

    @Test
    public void favouritesPageAddsListsAndPlays() throws Exception {
        start();
        powerOn();
        page(1);
        // With no favourites saved, the empty-list hint is visible.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.TextViewNoFav).getVisibility());

        mActivity.findViewById(R.id.addStationBtn).performClick();
        Host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String prefilled = ((EditText) dialog.findViewById(R.id.frequency_edit)).getText().toString();
        // The add dialog prefills the tuned frequency in MHz, compared with no tolerance; a tuned
        // 98100 kHz, for example, would read 98.1.
        assertEquals(Host.service.getTunedFrequency() / 1000.0, Double.valueOf(prefilled), 0);
        fill("One", "98.1");
        ListView list = list(android.R.id.list);
        assertEquals(1, list.getCount());
        assertEquals("One", row(list, 0, R.id.fav_name));
        // The row shows the frequency with one decimal and a " MHz" suffix.
        assertEquals("98.1 MHz", row(list, 0, R.id.fav_frequency));
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.TextViewNoFav).getVisibility());

        addOnFavouritesPage("One", "99.0");
        // Names must be unique: a second "One" is refused with a toast even though its frequency
        // differs.
        assertEquals(mActivity.getString(R.string.station_name_exist), ShadowToast.getTextOfLatestToast());
        addOnFavouritesPage("Two", "120");
        // 120 MHz lies outside the band and is refused with another toast. Neither refused entry
        // reached the list, which still has one row.
        assertEquals(mActivity.getString(R.string.toste_seven), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list(android.R.id.list).getCount());

        // A pause and resume must leave the saved favourite listed.
        mController.pause().resume();
        Host.idle();
        assertEquals(1, list(android.R.id.list).getCount());

        // Tapping a favourite returns to the radio fragment and tunes it, so 98.1 becomes 98100
        // kHz. The star is checked because the tuned frequency is a saved favourite.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.idle();
        assertTrue(mActivity.getFragmentManager().findFragmentById(android.R.id.content) instanceof FMRadioFragment);
        assertEquals(98100, Host.service.getTunedFrequency());
        assertTrue(((CheckBox) mActivity.findViewById(R.id.CheckboxStar)).isChecked());

        page(1);
        list = list(android.R.id.list);
        // Back on the favourites page, the row of the tuned station shows its listening marker.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.listening).getVisibility());
    }

    @Test
    public void favouritesRowMenuEditsAndDeletes() throws Exception {
        start();
        powerOn();
        page(1);
        addOnFavouritesPage("One", "98.1");
        addOnFavouritesPage("Two", "101.7");

        // The row's more button opens the row's item menu; item 0 is edit.
        list(android.R.id.list).getChildAt(1).findViewById(R.id.more).performClick();
        Host.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.idle();
        // Renaming "Two" to the existing "One" is refused, so the next edit of row 1 still works
        // on "Two".
        fill("One", "101.7");
        assertEquals(mActivity.getString(R.string.station_name_exist), ShadowToast.getTextOfLatestToast());
        menu(list(android.R.id.list).getChildAt(1), 0);
        fill("Zwei", "101.7");
        assertEquals("Zwei", row(list(android.R.id.list), 1, R.id.fav_name));

        // Item 1 deletes after a confirmation accepted by ok(). Row 0 ("One") goes, and "Zwei"
        // moves up to row 0.
        menu(list(android.R.id.list).getChildAt(0), 1);
        ok();
        ListView list = list(android.R.id.list);
        assertEquals(1, list.getCount());
        assertEquals("Zwei", row(list, 0, R.id.fav_name));
    }

    @Test
    public void starAddsAndRemovesTheStationAndFollowsSeeks() throws Exception {
        start();
        powerOn();
        View next = mActivity.findViewById(R.id.ImageButtonNext);
        CheckBox star = (CheckBox) mActivity.findViewById(R.id.CheckboxStar);
        TextView name = (TextView) mActivity.findViewById(R.id.StationName);
        // Presses next at most twice until 98.1 is tuned, since this test does not fix the station
        // FM first lands on.
        for (int i = 0; i < 2 && Host.service.getTunedFrequency() != 98100; i++) {
            next.performClick();
            Host.idle();
        }

        // With the star unchecked, a click opens the add dialog prefilled with the tuned
        // frequency.
        star.performClick();
        Host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("98.1", ((EditText) dialog.findViewById(R.id.frequency_edit)).getText().toString());
        fill("Far", "120");
        assertEquals(mActivity.getString(R.string.toste_seven), ShadowToast.getTextOfLatestToast());
        // A refused add leaves the star unchecked.
        assertFalse(star.isChecked());
        star.performClick();
        Host.idle();
        fill("Mine", "98.1");
        assertTrue(star.isChecked());
        // Saving also sets the station name line to the saved name, and the radio page's preset
        // list gains the entry.
        assertEquals("Mine", name.getText().toString());
        assertEquals(1, list(R.id.presetlist).getCount());

        // Seeking to the other station clears both the star and the name. Seeking again returns to
        // 98.1, one of only two stations on air, and both come back without a duplicate preset.
        next.performClick();
        Host.idle();
        assertFalse(star.isChecked());
        assertEquals("", name.getText().toString());
        next.performClick();
        Host.idle();
        assertTrue(star.isChecked());
        assertEquals("Mine", name.getText().toString());
        assertEquals(1, list(R.id.presetlist).getCount());

        // Clicking a checked star asks before removing the favourite; ok() confirms, and the
        // preset list empties.
        star.performClick();
        Host.idle();
        ok();
        assertFalse(star.isChecked());
        assertEquals(0, list(R.id.presetlist).getCount());
    }

    /** Two favourites saved on the favourites page, shown in the radio page's preset list; FM off. */
    private void presets() throws Exception {
        start();
        // The favourites are added with FM still off and appear in the preset list in the order
        // they were added.
        page(1);
        addOnFavouritesPage("One", "98.1");
        addOnFavouritesPage("Two", "101.7");
        page(0);
        ListView list = list(R.id.presetlist);
        assertEquals(2, list.getCount());
        assertEquals("Two", row(list, 1, R.id.fav_name));
        assertEquals("101.7 MHz", row(list, 1, R.id.fav_frequency));
    }

    private View preset(int position) {
        return list(R.id.presetlist).getChildAt(position);
    }

    private String shared() {
        // Sharing starts a chooser whose text sits in the Intent wrapped under EXTRA_INTENT, so
        // this unwraps one level. It also consumes the next started activity, so each share can be
        // read only once.
        Intent chooser = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void presetListListensAndShares() throws Exception {
        presets();
        powerOn();
        // Preset menu items run 0 listen, 1 share, 2 edit, 3 delete. Listening to row 1 tunes
        // 101700 kHz and shows that favourite's name and star.
        menu(preset(1), 0);
        assertEquals(101700, Host.service.getTunedFrequency());
        assertTrue(((CheckBox) mActivity.findViewById(R.id.CheckboxStar)).isChecked());
        assertEquals("Two", ((TextView) mActivity.findViewById(R.id.StationName)).getText().toString());

        Thread.sleep(500); // share is refused within 500 ms of the last press
        menu(preset(1), 1);
        // The default text is share_info followed by the tuned frequency with two decimals and
        // "MHZ".
        assertEquals(mActivity.getString(R.string.share_info) + "101.70 MHZ", shared());
        // A custom message under the key ShareMassge has [cf] replaced by the tuned frequency.
        // Sharing row 0 (98.1) still gives "On 101.70 MHZ now", so the text follows the tuned
        // station, not the row.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("ShareMassge", "On [cf] now").commit();
        Thread.sleep(500);
        menu(preset(0), 1);
        assertEquals("On 101.70 MHZ now", shared());
    }

    @Test
    public void presetTappedWhileFmIsOffAsksThenTurnsFmOnThere() throws Exception {
        presets();
        // Tapping a preset while FM is off first asks, with the determine dialog.
        list(R.id.presetlist).performItemClick(preset(1), 1, 1);
        Host.idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.determine), shadowOf(ask).getTitle().toString());
        // The negative button leaves FM off.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(mActivity.isFmOn());

        list(R.id.presetlist).performItemClick(preset(1), 1, 1);
        Host.idle();
        // Accepting turns FM on and tunes the tapped preset, 101.7 MHz, showing its name.
        ok();
        Host.runUntil(mActivity::isFmOn);
        assertEquals(101700, Host.service.getTunedFrequency());
        assertEquals("Two", ((TextView) mActivity.findViewById(R.id.StationName)).getText().toString());
    }

    @Test
    public void presetListEditsAndDeletes() throws Exception {
        presets();
        powerOn();
        menu(preset(0), 2);
        fill("Two", "98.1");
        // The rename to an existing name is refused, and row 0 keeps "One".
        assertEquals(mActivity.getString(R.string.station_name_exist), ShadowToast.getTextOfLatestToast());
        assertEquals("One", row(list(R.id.presetlist), 0, R.id.fav_name));
        menu(preset(0), 2);
        fill("Uno", "98.1");
        assertEquals("Uno", row(list(R.id.presetlist), 0, R.id.fav_name));

        menu(preset(0), 2);
        // Saving the edit with both fields emptied brings up a further dialog; accepting it
        // removes the entry, leaving only "Two".
        fill("", "");
        ok();
        ListView list = list(R.id.presetlist);
        assertEquals(1, list.getCount());
        assertEquals("Two", row(list, 0, R.id.fav_name));

        // Delete also asks first. The favourites page reads the same store, so it is empty
        // afterwards too.
        menu(preset(0), 3);
        ok();
        assertEquals(0, list(R.id.presetlist).getCount());
        page(1);
        assertEquals(0, list(android.R.id.list).getCount());
    }
}
