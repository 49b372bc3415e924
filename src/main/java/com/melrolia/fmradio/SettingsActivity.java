/*
 * Presents the FM radio settings screen from a preference resource and passes each checkbox click
 * to static controls on FMRadioActivity, so a change takes effect as soon as it is toggled.
 * Clicking the share-message entry opens a chain of two dialogs. The first is a notice whose
 * Continue button opens an editor, which loads the stored share text from default shared
 * preferences, makes sure it carries a [cf] placeholder and saves it on OK. getCDAValue separately
 * reads boolean defaults from a CDA configuration file.
 */
package com.melrolia.fmradio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.melrolia.parsexml.CDAParser;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsActivity extends PreferenceActivity
 implements Preference.OnPreferenceClickListener {

    private static final String LOGTAG = "SettingsActivity";

    /**
     * Looked up by key in onCreate, and onPreferenceTreeClick reads their checked state, so they
     * must be found before any click arrives.
     */
    private CheckBoxPreference mExactMultiplePref;
    private CheckBoxPreference mStereoPref;
    private CheckBoxPreference mAfPref;
    private CheckBoxPreference mstationInfoPref;
    private long clickTime= 0;
    /**
     * Default shared preferences, where the share-message dialog reads and writes the ShareMassge
     * entry.
     */
    private SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DBLog.d(LOGTAG, "+ onCreate()");
        super.onCreate(savedInstanceState);
        // Must run before the findPreference lookups below, which return only items this resource
        // defines.
        addPreferencesFromResource(R.layout.settings);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Show the Up button in the action bar.
        if(getActionBar() != null){
        	DBLog.d(LOGTAG, "getActionBar()");
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        // The casts assume the resource declares these keys as checkboxes; a key absent from the
        // resource leaves the field null.
        mstationInfoPref = (CheckBoxPreference) getPreferenceScreen().findPreference(Constants.KEY_STATIONINFO);
        
    	mAfPref = (CheckBoxPreference) getPreferenceScreen().findPreference(Constants.KEY_AF);
    	mStereoPref = (CheckBoxPreference) getPreferenceScreen().findPreference(Constants.KEY_STEREO);
    	mExactMultiplePref = (CheckBoxPreference) getPreferenceScreen().findPreference(Constants.KEY_EXACTMULTIPLE);
    	
    	DBLog.d(LOGTAG, "- onCreate()");
    }

    
    /**
     * The preference keys must match those in the settings resource. The two dialog ids are passed
     * to showDialog and removeDialog and pick the branch in onCreateDialog. The fields are private
     * but still reachable from the enclosing activity.
     */
    public static class Constants {
    	private static final String KEY_STATIONINFO = "stationInfo_key";
        private static final String KEY_AF = "AF_key";
        private static final String KEY_STEREO = "stereo_key";
        private static final String KEY_EXACTMULTIPLE = "exactmultiple_key";
        private static final String KEY_SHAREMSG = "sharemsg_key";
        private static final int DIALOG_SHAREMAG = 1;
        private static final int DIALOG_SETSHAREMAG = 2;
    }
    
    // Reads a boolean setting from the CDA configuration file; "false" and "off" mean false.
    public boolean getCDAValue(String key, boolean def) {
        DBLog.d(LOGTAG, "+ getCDAValue, key:" + key + ", def:" + def + ".");
        CDAParser mCDAParser = new CDAParser();
        TypedValue outValue = new TypedValue();
        Resources res = Resources.getSystem();
        String defultValue;
        String mFilePath = "";
        // Returned unchanged whenever the file can't be parsed or holds no entries, so def is the
        // fallback.
        boolean returnValue = def;
        try {
            // The configuration file path comes from a system resource lookup. If that lookup
            // throws, the exception is only logged and the parser receives an empty path.
            res.getValue("@FIHCDA@getFile@FMRadioSettings.xml", outValue, false);
            mFilePath = outValue.coerceToString().toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean isCDA = mCDAParser.parseCDAData(mFilePath);
        if (isCDA) {
            Map<String, String> map = mCDAParser.getParamData();
            if (map != null && map.size() > 0) {
                // A key absent from a non-empty map falls back to def's text, so def=false yields
                // "false" and then false below.
                if (map.get(key) == null) {
                    defultValue = "" + def;
                } else {
                    defultValue = map.get(key);
                }
                // Only the exact lowercase words false and off give false; anything else, such as
                // "on", "0" or "FALSE", gives true.
                if (defultValue.equals("false") || defultValue.equals( "off")) {
                    returnValue = false;
                } else {
                    returnValue = true;
                }
            }
        }
        DBLog.d(LOGTAG, "- getCDAValue");
        return returnValue;
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    	DBLog.d(LOGTAG, "+ onPreferenceTreeClick()");
    	
        // The checkbox has already toggled when this runs, so isChecked gives the new state that
        // is passed on to FMRadioActivity.
        String key = preference.getKey();
        
        if (key.equals(Constants.KEY_STATIONINFO)) {    	
    	    boolean bAStationInfo = mstationInfoPref.isChecked();
        	FMRadioActivity.fmStationInfoControl(bAStationInfo);
        }
        
        if (key.equals(Constants.KEY_AF)) {
    	    boolean bAFAutoSwitch = mAfPref.isChecked();
        	FMRadioActivity.fmAutoAFSwitch(bAFAutoSwitch);
        }
        
        if (key.equals(Constants.KEY_STEREO)) {
        	boolean bStereo = mStereoPref.isChecked();
        	FMRadioActivity.fmStereoControl(bStereo);
        }
        
        if (key.equals(Constants.KEY_EXACTMULTIPLE)) {
        	FMRadioActivity.fmmExactMultipleControl(mExactMultiplePref.isChecked());
        }
        
        // The share-message entry is not a checkbox; it only opens the first dialog, whose
        // Continue button leads to the editor.
        if (key.equals(Constants.KEY_SHAREMSG)) {
        	showDialog(Constants.DIALOG_SHAREMAG);
        }
        
        DBLog.d(LOGTAG, "- onPreferenceTreeClick()");
        // Returning false leaves the click to the framework's default handling.
        return false;
    }
    
    /**
     * Cancelling the editor with back or a touch outside also discards it, so the next open
     * rebuilds it and reloads the saved text instead of showing the old view.
     */
    private DialogInterface.OnCancelListener mDialogCancelListener =
        new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                removeDialog(Constants.DIALOG_SETSHAREMAG);
            }
    };
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Only the inflated content views use this light dialog theme; the builders themselves
    	// take the activity as context.
    	Context dialogContext = new ContextThemeWrapper(this,
        		android.R.style.Theme_DeviceDefault_Light_Dialog);
        LayoutInflater factory = LayoutInflater.from(dialogContext);
        
        switch (id) {
        case Constants.DIALOG_SHAREMAG: {
        	View textEntryViewTwo = factory.inflate(R.layout.dilog_share_msg, null);       	         	        	
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
            aBuilder.setIcon(R.drawable.alert_dialog_icon);
            aBuilder.setTitle(R.string.sharemsg_key);
            aBuilder.setView(textEntryViewTwo);
            // Continue does not remove this dialog, so showDialog reuses the cached instance next
            // time, while Cancel discards it.
            aBuilder.setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	showDialog(Constants.DIALOG_SETSHAREMAG);
                }
            });
            aBuilder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    removeDialog(Constants.DIALOG_SHAREMAG);
                }
            });
            
            AlertDialog mFavAlertDialog = aBuilder.create();
            if (mFavAlertDialog != null) {
                return mFavAlertDialog;
            } else {
                DBLog.e(LOGTAG, "mFavAlertDialog is null, new failed!");
                return null;
            }
        }
        case Constants.DIALOG_SETSHAREMAG: {
            View textEntryViewTwo = factory.inflate(R.layout.dilog_set_sharemsg, null);
            final EditText shareMsgEditText = (EditText)textEntryViewTwo.findViewById(R.id.sharemsg_edit);
           
            // An empty or never-saved message falls back to the share_info string with the [cf]
            // placeholder appended.
            String shareMsg = pref.getString("ShareMassge", "");
            if(shareMsg.equals("")) {
            	shareMsg = getString(R.string.share_info)+"[cf]";
            }
           
            shareMsgEditText .setText(shareMsg);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);     
            builder.setIcon(R.drawable.ic_dialog_menu_generic);
            builder.setTitle(R.string.sharemsg_key);
            builder.setView(textEntryViewTwo);
            
            builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Removing first means the next open calls onCreateDialog again and reloads
                	// the text saved below.
                	removeDialog(Constants.DIALOG_SETSHAREMAG);
                	
                	String shareMsg = shareMsgEditText.getText().toString().trim();
                	// Append the [cf] placeholder when the message does not contain one.
                	if (! shareMsg.equals("")) {
                		// Matches [cf] in any mix of case. For example, "Hello" splits into one
                		// piece equal to itself, so it becomes "Hello[cf]". "Hi [CF] there" gives
                		// two pieces, and "Hi [cf]" gives one piece "Hi " once the trailing empty
                		// piece is dropped, so both stay as typed. An empty message is saved empty
                		// and later shown as the default.
                		String regex = "\\[cf\\]|\\[CF\\]|\\[cF\\]|\\[Cf\\]";
                		String[] splitArrary = shareMsg.split(regex);
                		if (splitArrary.length > 0 && splitArrary.length < 2 && splitArrary[0].equals(shareMsg)) {
                			shareMsg += "[cf]";
                		}
                	}
                	
                	SharedPreferences.Editor editor = pref.edit();
                	editor.putString("ShareMassge",shareMsg);
                	// commit writes synchronously before the click handler returns.
                	editor.commit();
                }
            });
            
            builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    removeDialog(Constants.DIALOG_SETSHAREMAG);
                }
            });
            
            AlertDialog mFavAlertDialog = builder.create();
            mFavAlertDialog.setOnCancelListener(mDialogCancelListener);
            
            // Toggles the soft keyboard 200 ms after the dialog is built, on the timer's own
            // thread, then cancels the timer so that thread ends; the delay lets the dialog appear
            // before the keyboard is toggled.
            Timer timer = new Timer();
            timer.schedule(new TimerTask(){
                public void run(){
                    InputMethodManager inputManager =  (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    timer.cancel();
                }
            },200);

            
            if (mFavAlertDialog != null) {
                return mFavAlertDialog;
            } else {
                DBLog.e(LOGTAG, "mFavAlertDialog is null, new failed!");
                return null;
            }
        }
        default: {
            return null;
        }
        }			
	}
	    
    /**
     * Returns false without acting; clicks are handled in onPreferenceTreeClick instead.
     */
    @Override
	public boolean onPreferenceClick(Preference preference){
		return false;
	}

    @Override
    protected void onResume() {
    	super.onResume();
    }
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        // The action-bar Up button just finishes this activity, returning to whatever screen
        // started it.
        case android.R.id.home:
        	finish();
    	    break;
	    }
	    return super.onOptionsItemSelected(item);
    }
	    
	@Override
    protected void onPause() {
	    super.onPause();
    }
}
