/*
 * Turns two broadcast actions into start requests for FMRadioService. One is a toggle action whose
 * cmd_fm extra asks to turn FM on or off or to query its status. The other is the FQC action,
 * whose fqc_fm_command extra asks to turn on, turn off, seek in either direction or tune. Each
 * request is a new explicit intent whose action names the operation, with seek direction and tune
 * frequency passed as extras. Extras that match none of the known commands are ignored.
 */
package com.melrolia.fmradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ToggleControlReceiver extends BroadcastReceiver {
    public static final String TC_STATUSOF_FM = "toggleControl_statusOf_fm";
    public static final String TC_TURNONOFF_FM = "toggleControl_turnOnOff_fm";
    
    public final static String QUERY_FM_ACTION = "Query_FM_Action";
    public final static String TURNONOFF_ACTION = "TunOnOFF_FM_Action";
    public final String LOGTAG = "FMRadio";
	
	 public void onReceive(Context context, Intent intent) {
	        String intentAction = intent.getAction();
	        Log.i(LOGTAG, "intentAction = " + intentAction);
	        if (intentAction.equals("com.melrolia.systemui.action.toggle")) {
	        	Log.i(LOGTAG, "com.mediatek.fmradio.toggleControl");
	            String intentExtra = intent.getStringExtra("cmd_fm");
	            // The on/off command must match exactly, while the status query is compared
	            // ignoring case.
	            if (intentExtra.equals(TC_TURNONOFF_FM)) {
	            	Log.d(LOGTAG, "ToggleControlReceiver TC_TURNONOFF_FM");
	            	Intent intentService = new Intent(context, FMRadioService.class);
	            	intentService.setAction(TURNONOFF_ACTION);
	            	context.startService(intentService);
                }else if (intentExtra.equalsIgnoreCase(TC_STATUSOF_FM)) {
	            	Log.i(LOGTAG, "TC_STATUSOF_FM");
	            	Intent intentService = new Intent(context, FMRadioService.class);
	            	intentService.setAction(QUERY_FM_ACTION);
	            	context.startService(intentService);
	            }
	        }
           else if (intentAction.equalsIgnoreCase(FQC_FM_ACTION)) {
                String strFQCFM = intent.getStringExtra("fqc_fm_command");
                Intent intentService;                               		
                if (strFQCFM.equals(FQCFM_ON)) {
	            	Log.d(LOGTAG, "ToggleControlReceiver TC_TURNONOFF_FM");
	            	intentService = new Intent(context, FMRadioService.class);
	            	intentService.setAction(FQC_TURNON_ACTION);
	            	context.startService(intentService);
                }else if (strFQCFM.equals(FQCFM_OFF)) {
	            	Log.d(LOGTAG, "ToggleControlReceiver TC_TURNONOFF_FM");
	            	intentService = new Intent(context, FMRadioService.class);
	            	intentService.setAction(FQC_TURNOFF_ACTION);
	            	context.startService(intentService);
                }else if (strFQCFM.equals(FQCFM_NEXT)) {
	            	Log.d(LOGTAG, "FQCFM FQCFM_NEXT");
	            	intentService = new Intent(context, FMRadioService.class);
	            	intentService.setAction(SEEK_ACTION);
	            	intentService.putExtra(SEEK_CMD, true);
	            	context.startService(intentService);
                }else if (strFQCFM.equals(FQCFM_FORWARD)) {
	            	Log.d(LOGTAG, "FQCFM FQCFM_FORWARD");
	            	intentService = new Intent(context, FMRadioService.class);
	            	intentService.setAction(SEEK_ACTION);
	            	intentService.putExtra(SEEK_CMD, false);
	            	context.startService(intentService);
                }else if (strFQCFM.equals(FQCFM_TUNE)) {
                	// The frequency stays a string and is forwarded under the same Seek_num extra
                	// name, with no parsing or range check here.
                	String feq_from_fqc = intent.getStringExtra("Seek_num");
	            	Log.d(LOGTAG, "FQCFM  FQCFM_TUNE feq_from_fqc " + feq_from_fqc);
	            	intentService = new Intent(context, FMRadioService.class);
	            	intentService.setAction(TUNE_ACTION);
	            	intentService.putExtra("Seek_num", feq_from_fqc);
	            	context.startService(intentService);
                }
	        }
	    }
	 
	 /**
	  * These strings form the protocol between the broadcast sender and FMRadioService, so any
	  * change must be matched on both sides.
	  */
	 public static final String FQC_FM_ACTION = "com.melrolia.fqc.fmradio";
     public static final String FQCFM_ON = "FQC_on";
     public static final String FQCFM_OFF = "FQC_off";
     public static final String FQCFM_NEXT = "Next";
     public static final String FQCFM_FORWARD = "Forward";
     public static final String FQCFM_TUNE = "Tune";	 
	 public static final String FQC_TURNON_ACTION = "FQC_turnon_FM_Action";
	 public static final String FQC_TURNOFF_ACTION = "FQC_turnoff_FM_Action";
	 public final static String SEEK_ACTION = "Seek_FM_Action";
	 public final static String TUNE_ACTION = "Tune_FM_Action";
	 public static final String SEEK_CMD = "Seek_cmd";
}
