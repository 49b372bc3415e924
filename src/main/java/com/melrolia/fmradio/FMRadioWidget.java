/*
 * Keeps the FM radio's home-screen widget in step with FMRadioService. On a system update,
 * onUpdate first pushes a default layout whose buttons send intents to FMRadioService. It then
 * broadcasts a widget-update command that only receivers registered at runtime can receive. Later
 * the service calls notifyChange with an event string. Each event builds a fresh RemoteViews
 * holding just the views it changes and partially updates every widget instance. setFreNum shows
 * the frequency as a row of digit images, using the mOneBit field as scratch state within a call.
 */
package com.melrolia.fmradio;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class FMRadioWidget extends AppWidgetProvider {
    
   static final String TAG = "FMRadioWidget";
   private static FMRadioWidget sInstance;
   /**
    * Lazily creates a single shared instance under the class lock. It is a separate object from
    * any provider instance the system creates itself to deliver widget broadcasts.
    */
   static synchronized FMRadioWidget getInstance() {
        if (sInstance == null) {
            sInstance = new FMRadioWidget();
        }
        return sInstance;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        DBLog.d(TAG, "+ onReceive");
        // The AppWidgetProvider base class dispatches widget broadcasts to onUpdate and the other
        // callbacks, so skipping this call would stop onUpdate from running.
        super.onReceive(context, intent);
        DBLog.d(TAG, "- onReceive");
    }
    
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        DBLog.d(TAG, "+ onUpdate()");
        // The default layout goes out before the broadcast, so every widget has working buttons
        // even if no registered receiver answers.
        defaultAppWidget(context, appWidgetIds);
        
        Intent updateIntent = new Intent("com.melrolia.fmradio.fmservicecommand");
        updateIntent.putExtra("command", CMDFMWIDGETUPDATE);
        updateIntent.putExtra("appWidgetIds", appWidgetIds);
        // Only receivers registered at runtime get this broadcast, so nothing hears it unless some
        // component has registered for the action.
        updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(updateIntent);
        DBLog.d(TAG, "- onUpdate()");
    }

    /**
     * Value of the command extra that onUpdate puts on its update broadcast.
     */
    public static final String CMDFMWIDGETUPDATE = "fmwidgetupdate";

    /**
     * Replaces the given widgets with the fm_widget layout and its button intents. Because the ids
     * are non-null, pushUpdate does a full update rather than a partial one.
     */
    private void defaultAppWidget(Context context, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.fm_widget);
        linkButtons(context, views, false);
        pushUpdate(context, appWidgetIds, views);
    }
    
    /**
     * Binds each widget button to a service intent with its own action, all aimed explicitly at
     * FMRadioService.
     */
    private void linkButtons(Context context, RemoteViews views, boolean playerActive) {
        Log.d(TAG, "linkButtons");
        ComponentName serviceComponentName = new ComponentName(context, FMRadioService.class);
        PendingIntent pendingIntent;        
        
        Intent intent = new Intent("com.melrolia.fmradio.widget.turnonoff");
        intent.setComponent(serviceComponentName);
        // Every button uses request code 0, but the PendingIntents stay distinct because their
        // intents differ by action. Intents that differ only in extras would collapse into one.
        pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_power_bt, pendingIntent);

        intent = new Intent("com.melrolia.fmradio.widget.next");
        intent.setComponent(serviceComponentName);
        pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_next_bt, pendingIntent);
        
        intent = new Intent("com.melrolia.fmradio.widget.previous");
        intent.setComponent(serviceComponentName);
        pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_pre_bt, pendingIntent);   
        
        intent = new Intent("com.melrolia.fmradio.widget.decrease");
        intent.setComponent(serviceComponentName);
        pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_decrease_bt, pendingIntent);

        intent = new Intent("com.melrolia.fmradio.widget.add");
        intent.setComponent(serviceComponentName);
        pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_add_bt, pendingIntent);
        
        intent = new Intent("com.melrolia.fmradio.widget.mute");
        intent.setComponent(serviceComponentName);
        pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_mute_bt, pendingIntent);
        
        intent = new Intent("com.melrolia.fmradio.widget.speaker");
        intent.setComponent(serviceComponentName);
        pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_speaker_bt, pendingIntent);
    }
    
    private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        DBLog.d(TAG, "+ pushUpdate()");
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        // With explicit ids only those widgets are replaced. Null means every instance of this
        // provider gets the changes views holds, keeping its other views and click intents.
        if (appWidgetIds != null) {
            gm.updateAppWidget(appWidgetIds, views);
        } else {
            // getAppWidgetIds here lists every placed instance of this provider class, so one
            // change reaches all of them.
            gm.partiallyUpdateAppWidget(gm.getAppWidgetIds(new ComponentName(context, this.getClass())), views);
        }
       DBLog.d(TAG, "- pushUpdate()");
    }

   /**
    * Maps an event name to the few views it affects and pushes only those as a partial update. A
    * name that matches no branch pushes nothing.
    */
   void notifyChange(final FMRadioService service, String what) {

       DBLog.d(TAG, "+ notifyChange()");
       RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.fm_widget);

       // need to update the RemoteViews.
       DBLog.d(TAG,what);
           if ("widget_OnOffChange".equals(what)) {
                    DBLog.d(TAG, "service.isFmOn() = " + service.isFmOn());
                    // The on and off branches set opposite visibility on the same controls, so the
                    // widget's look follows isFmOn at the moment of the call.
                    if (service.isFmOn()) {
                        // widget for FM on.
                        views.setViewVisibility(R.id.widget_turnon_progress,View.GONE);
                        views.setViewVisibility(R.id.widget_second_line, View.VISIBLE);
                        // updateWidgetWhenFMOn hides the leading digit, and setFreNum runs after
                        // it so it can show that digit again for five-digit values. Reversing the
                        // order would always hide it.
                        updateWidgetWhenFMOn(views);
                        // The tuned frequency is divided by 10 before display. For example, 101700
                        // becomes 10170.
                        int mFrqNum = service.getTunedFrequency()/10;
                        DBLog.d(TAG, "mFrqNum = " + mFrqNum);
                        setFreNum(views, mFrqNum);
                        // speaker
                        if (service.getSpeakerStatus()) {
                          views.setImageViewResource(R.id.widget_speaker_bt,
                                  R.drawable.speaker);
                      } else {
                          views.setImageViewResource(R.id.widget_speaker_bt,
                                  R.drawable.headset);
                      }
                      
                      views.setImageViewResource(R.id.widget_power_bt,
                              R.drawable.fm_button_power_selected);
                        // Passing null ids makes pushUpdate update every instance partially, which
                        // keeps the click intents set by linkButtons.
                        pushUpdate(service, null, views);
                        
                    } else {
                        // widget for FM off
                     views.setImageViewResource(R.id.widget_power_bt,
                              R.drawable.fm_button_power);
                        updateWidgetWhenFMOff(views);
                        pushUpdate(service, null, views);
                    }
           } else if ("widget_freChange".equals(what)) {     
               int mFrqNum = service.getTunedFrequency()/10;
               DBLog.d(TAG, "mFrqNum = " + mFrqNum);
               // Values outside 8750 to 10800 are shown as 8750. Unlike the power-on path, this
               // branch clamps the value.
               if (mFrqNum > 10800 || mFrqNum < 8750) {
                   mFrqNum = 8750;
               }
               setFreNum(views,mFrqNum);
               pushUpdate(service, null, views);
           } else if ("widget_muteChange".equals(what)) {
               if (service.isMuted()) {
                   Log.d(TAG, "WIDGET_MUTECHANGE mute");
                   views.setImageViewResource(R.id.widget_mute_bt,
                                R.drawable.fm_widget_button_stop);
                   pushUpdate(service, null, views);
               } else {
                   Log.d(TAG, "WIDGET_MUTECHANGE unmute");
                   views.setImageViewResource(R.id.widget_mute_bt,
                           R.drawable.fm_widget_button_play);
                       pushUpdate(service, null, views);
               }
           } else if ("widget_rdsChange".equals(what)) {
               updateRDS(views, service);
               pushUpdate(service, null, views);
           } else if ("widget_start_turnOnfm".equals(what)) {
               // Only the progress view is shown here. The on branch of widget_OnOffChange hides
               // it again.
               views.setViewVisibility(R.id.widget_turnon_progress,View.VISIBLE);
               pushUpdate(service, null, views);
           } else if ("widget_speakerChange".equals(what)) {
               if (service.getSpeakerStatus()) {
                   views.setImageViewResource(R.id.widget_speaker_bt,
                           R.drawable.speaker);
                   pushUpdate(service, null, views);
               } else {
                   views.setImageViewResource(R.id.widget_speaker_bt,
                           R.drawable.headset);
                   pushUpdate(service, null, views);
               } 
           }
       
       DBLog.d(TAG, "- notifyChange()");
   }

   /**
    * Holds the last digit between its assignment and its use inside setFreNum only. Because it is
    * an instance field, overlapping calls on one object would share it.
    */
   private int mOneBit = 0;
   private static final int NONE = -1;
   private static final int HUNDRED = 100;
   private static final int THOUSAND = 1000;
   private static final int TEN = 10;
   private static final int TENTHOUSAND = 10000;
   /**
    * Splits level into five digit images. For 10170, the digit 1 is shown and the rest read 0, 1,
    * 7, 0. For 8755, the first digit is hidden and the rest read 8, 7, 5, 5. The view named
    * widget_dot is also in the layout.
    */
   public void setFreNum(RemoteViews views,int level) {
       DBLog.d(TAG, "+ setFreNum()");
       mOneBit = level%TEN;
       if (level / TENTHOUSAND == 0) {
           views.setViewVisibility(R.id.widget_frqNumFirest, View.GONE);
           DBLog.d(TAG, "no TENTHOUSAND");
       } else {
           views.setViewVisibility(R.id.widget_frqNumFirest, View.VISIBLE);
           views.setImageViewResource(R.id.widget_frqNumFirest, getFreNumResId(level/TENTHOUSAND));
           DBLog.d(TAG, "have TENTHOUSAND");
       }
       DBLog.d(TAG, "mOneBit = " + mOneBit);
       // The last digit is rounded down to either 0 or 5. For example, 3 becomes 0 and 8 becomes
       // 5.
       if (mOneBit >= 5) {
           mOneBit = 5;
       } else {
           mOneBit = 0;
       }
       
       // When the service reports an exact multiple of 10, the last digit is always 0, so a value
       // such as 8755 displays as 8750.
       if (FMRadioService.getFMExactMultiple() == 10) {
           mOneBit = 0;
       }
       views.setImageViewResource(R.id.widget_frqNumSec, getFreNumResId((level%TENTHOUSAND)/THOUSAND));
       views.setImageViewResource(R.id.widget_frqNumTh, getFreNumResId((level%THOUSAND)/HUNDRED));
       views.setImageViewResource(R.id.widget_frqNumFour, getFreNumResId((level%HUNDRED)/TEN));
      
       
       DBLog.d(TAG, "setImageLevel(mOneBit) = "  + mOneBit);
       views.setImageViewResource(R.id.widget_frqNumFive, getFreNumResId(mOneBit));
       DBLog.d(TAG, "- setFreNum()");
   }
   
   /**
    * Returns the drawable for a single digit from 0 to 9. Any other value is logged and yields 0.
    */
   private int getFreNumResId(int level) {
       DBLog.d(TAG, "- getFreNumResId() level" + level);
       int resId = 0;
       switch(level) {
           case 0:
               resId = R.drawable.fm_widget_frequency_0;
               break;
           case 1:
               resId = R.drawable.fm_widget_frequency_1;
               break;
           case 2:
               resId = R.drawable.fm_widget_frequency_2;
               break;
           case 3:
               resId = R.drawable.fm_widget_frequency_3;
               break;
           case 4:
               resId = R.drawable.fm_widget_frequency_4;
               break;
           case 5:
               resId = R.drawable.fm_widget_frequency_5;
               break;
           case 6:
               resId = R.drawable.fm_widget_frequency_6;
               break;
           case 7:
               resId = R.drawable.fm_widget_frequency_7;
               break;
           case 8:
               resId = R.drawable.fm_widget_frequency_8;
               break;
           case 9:
               resId = R.drawable.fm_widget_frequency_9;
               break;    
           default:
               DBLog.d(TAG, "- getFreNumResId() the level not 0 to 9 ");
       }
       return resId;
   }
   
   /**
    * Shows all controls and digit views for the FM-on state but leaves the leading digit gone, for
    * setFreNum to decide.
    */
   private void  updateWidgetWhenFMOn(RemoteViews views) {
       views.setViewVisibility(R.id.widget_add_bt,View.VISIBLE);
       views.setViewVisibility(R.id.widget_decrease_bt,View.VISIBLE);
       views.setViewVisibility(R.id.widget_next_bt,View.VISIBLE);
       views.setViewVisibility(R.id.widget_pre_bt,View.VISIBLE);
       views.setViewVisibility(R.id.widget_speaker_bt,View.VISIBLE);
       views.setViewVisibility(R.id.widget_mute_bt,View.VISIBLE);
       
       views.setViewVisibility(R.id.widget_dot,View.VISIBLE);
       views.setViewVisibility(R.id.widget_frqNumFirest,View.GONE);
       views.setViewVisibility(R.id.widget_frqNumSec,View.VISIBLE);
       views.setViewVisibility(R.id.widget_frqNumTh,View.VISIBLE);
       views.setViewVisibility(R.id.widget_frqNumFour,View.VISIBLE);
       views.setViewVisibility(R.id.widget_frqNumFive,View.VISIBLE);
       
       views.setViewVisibility(R.id.widget_rds_textview, View.VISIBLE);
   }
   
   /**
    * Uses INVISIBLE rather than GONE, so the controls keep their layout space while the radio is
    * off.
    */
   private void  updateWidgetWhenFMOff(RemoteViews views) {
       views.setViewVisibility(R.id.widget_add_bt,View.INVISIBLE);
       views.setViewVisibility(R.id.widget_decrease_bt,View.INVISIBLE);
       views.setViewVisibility(R.id.widget_next_bt,View.INVISIBLE);
       views.setViewVisibility(R.id.widget_pre_bt,View.INVISIBLE);
       views.setViewVisibility(R.id.widget_speaker_bt,View.INVISIBLE);
       views.setViewVisibility(R.id.widget_mute_bt,View.INVISIBLE);
       
       views.setViewVisibility(R.id.widget_dot,View.INVISIBLE);
       views.setViewVisibility(R.id.widget_frqNumFirest,View.INVISIBLE);
       views.setViewVisibility(R.id.widget_frqNumSec,View.INVISIBLE);
       views.setViewVisibility(R.id.widget_frqNumTh,View.INVISIBLE);
       views.setViewVisibility(R.id.widget_frqNumFour,View.INVISIBLE);
       views.setViewVisibility(R.id.widget_frqNumFive,View.INVISIBLE);
       views.setViewVisibility(R.id.widget_rds_textview, View.INVISIBLE);
       
   }

   
   /**
    * Fills the RDS text view with the program service name. A null service leaves the views
    * unchanged.
    */
   private void updateRDS(RemoteViews views, FMRadioService service) {
       if (service != null) {
           Resources res = service.getResources();
           service.getRadioText();
           String PS = service.getProgramService();
           // An empty program service name falls back to the app's name, so the text view never
           // shows a blank string.
           if (PS.equals("")) {
               views.setTextViewText(R.id.widget_rds_textview, res.getText(R.string.app_name));
           } else {
               views.setTextViewText(R.id.widget_rds_textview, PS);
           }
       }
   }
}
