/*
 * Listens to accessibility events, turns toasts and notifications into a plain text message and
 * forwards it to watch targets. onAccessibilityEvent resolves the app label and flattens the event
 * text. For notifications it merges that text with text pulled by reflection from the
 * notification's RemoteViews through ripNotification. propagateMessage then applies per-package
 * flags, a block list, a duplicate check and screen and sleep-mode rules, and sends the message to
 * SampleExtensionService, a Gear broadcast and a MetaWatch broadcast. The shared preferences hold
 * both the settings and the last forwarded message that the next call compares against, and
 * onServiceConnected must run before events arrive.
 */
package se.selvalor.watch;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Generic service for intercepting Toast and Notification messages.
 */
public class WatchService extends AccessibilityService {
	private static final String LOG_TAG = "WATCHService";

	/**
	 * Holds one vibration setting: whether to vibrate, the on and off durations and a cycle count.
	 */
	public static class VibratePattern{
		boolean vibrate = false;
		int on;
		int off;
		int cycles;
		public VibratePattern(boolean vibrate, int on, int off, int cycles){
			this.vibrate = vibrate;
			this.on = on;
			this.off = off;
			this.cycles = cycles;
		}
	}
	
	/**
	 * Decodes an asset file into a bitmap and returns null when the asset cannot be opened or
	 * read; BitmapFactory also gives null for data it cannot decode.
	 */
	public static Bitmap loadBitmapFromAssets(Context context, String bitmap) {
		Bitmap bMap;
		try {
			AssetManager mngr=context.getAssets();
			InputStream is = mngr.open(bitmap);
			bMap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			bMap = null;
		}
		return bMap;
	}

	/**
	 * Draws a 96x96 white image with the app icon centered in the top band and each text line
	 * centered in its own band below. The height is split into lines.length+1 equal bands: with
	 * three lines lh is 24, the icon centers at y 12, and the baselines fall at 38, 62 and 86. The
	 * appIcon asset must exist, because its width and height are read directly.
	 */
	static Bitmap smartLines(Context cx, String appIcon, String[] lines) {

		int fontSize = 8;
		String fontFileName = "metawatch_8pt_5pxl_CAPS.ttf";
		Bitmap bitmap = Bitmap.createBitmap(96,96, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(bitmap);
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		p.setTextSize(fontSize);
		Typeface t = Typeface.createFromAsset(cx.getAssets(), fontFileName);
		p.setTypeface(t);
		c.drawColor(Color.WHITE);
		Bitmap b = loadBitmapFromAssets(cx,appIcon);
		int lh = 96/(lines.length+1);
		c.drawBitmap(b,48-(b.getWidth()/2),(lh/2)-(b.getHeight()/2),p);
		for (int i = 0; i < lines.length; i++) {
			// A line wider than 96 pixels would get a negative x, so it is pinned to the left edge
			// and runs past the right edge.
			int cx2 = (int) (48 - (p.measureText(lines[i]) / 2));
			if (cx2 < 0)
				cx2 = 0;
			int cy = (lh * (1 + i)) + lh / 2 + 2;
			c.drawText(lines[i],cx2,cy,p);
		}
		return bitmap;
	}
	
	private PackageManager pm;
	private SharedPreferences mPreferences;

	private ZapCompat compat;

	 /**
	  * Reloads the default preferences whenever any key changes, so later events read the current
	  * settings.
	  */
	 private SharedPreferences.OnSharedPreferenceChangeListener prefRefresh = new SharedPreferences.OnSharedPreferenceChangeListener() {
         @Override
         public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
     		mPreferences = PreferenceManager.getDefaultSharedPreferences(WatchService.this);
         }
 	};	
	
    @Override
	public void onServiceConnected() {
    	// Sets the state that onAccessibilityEvent depends on; registering the listener keeps
    	// mPreferences current for the life of the service.
    	pm = getPackageManager();
		Log.d(LOG_TAG,"Connected");
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		mPreferences.registerOnSharedPreferenceChangeListener(prefRefresh);
		compat = ZapCompat.getInstance();
    }

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		
		String appName;
		try {
		
			// Events with no package, or with a package that has no ApplicationInfo, throw here
			// and are dropped, so every forwarded message has an app label.
			ApplicationInfo ai = pm.getApplicationInfo(event.getPackageName().toString(), 0);
			appName = pm.getApplicationLabel(ai).toString();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
        
		String packageName = (String) event.getPackageName();
        String className = event.getClassName().toString();
        
        // The event text is a list, so an empty list prints as "[]" and becomes "" once the
        // brackets are stripped.
        String msg = event.getText().toString();
        // Strip the brackets of the text list, e.g. "[aaa, bbb]"
        if(msg.startsWith("[") && msg.endsWith("]")) {
        	msg = msg.substring(1, msg.length() - 1);
        }
        // With preference_key_show_empty set, empty messages still pass, and for notifications
        // ripNotification may fill them from the views.
        Boolean forceMsg = mPreferences.getBoolean("preference_key_show_empty",false);
        
        if("".equals(msg)&&!forceMsg){// Skip empty toasts
        	return;
        }
        Boolean isNotification = "android.app.Notification".equals(className);
        // startsWith also matches nested classes of Toast, whose names begin with
        // android.widget.Toast$.
        Boolean isToast = className.startsWith("android.widget.Toast");
        if (isNotification) {
        	Notification notification = (Notification)event.getParcelableData();
        	// Without a Notification the views stay null, and ripNotification then returns msg
        	// unchanged.
        	RemoteViews views = notification == null ? null : compat.getContentView(notification);
        	msg = ripNotification(msg,views);
        }
            
        // Events from any other class are ignored.
        if(isNotification || isToast) {
		    propagateMessage(this, mPreferences, appName, packageName, msg, isNotification, isToast);
		}
	}

	/**
	 * Keeps only ASCII letters and digits, so "Hi, there!" becomes "Hithere"; this lets texts be
	 * compared without regard to spacing or punctuation.
	 */
	private static String cleanString(String s) {
		return s.replaceAll("[^a-zA-Z0-9]", "");
	}
	
	/**
	 * Filters one message and, if it passes, sends it to the watch targets and records it as the
	 * last message. ZapWatchActivity also calls this with the app's own package, which skips the
	 * duplicate check.
	 */
	public static void propagateMessage(Context ctx, SharedPreferences mPreferences, String appName, String packageName, String msg, Boolean isNotification,
			Boolean isToast) {
    	// Per-package flags fall back to settings>default, which falls back to 3. Flag 1 allows
    	// toasts, 2 allows notifications, 3 allows both and 0 allows neither; showNotification
    	// tests flags>1, so any value above 3 allows notifications but not toasts.
    	final int defaultFlags = mPreferences.getInt("settings>default",3);
    	final int flags = mPreferences.getInt("settings>"+packageName,defaultFlags);
    	
    	final Boolean showToast = flags==1||flags==3;
    	final Boolean showNotification = flags>1;
       
       /*
        * Filter a message 
        */
    	final Boolean block = mPreferences.getBoolean("block|" + appName + "|" + msg, false);
    	// The block key joins the app label and the exact message text, so a block matches only
    	// that text from that app. Blocked and duplicate messages end here without updating
    	// lastMessage; the duplicate test compares against the stored appName+"\n"+msg.
    	if(block) {
    		Log.d(LOG_TAG, "Blocked: " + appName + ": " + msg);
    	} else if(!packageName.equals(ctx.getPackageName()) &&
    				(mPreferences.getString("lastMessage", "").equals(appName+"\n"+msg))) {
    		Log.d(LOG_TAG, "Duplicate message ignored: " + appName + ": " + msg);
    	} else if ((isToast && showToast) || (isNotification && showNotification)) {        
	        
	        /*
	         * Only send message if the screen is off ?
	         */
	        
	        final int showPrefs = mPreferences.getInt("preference_show_on_watch", 0);
	        Boolean showIt = true;
	        // Show-on-watch mode 1 forwards only while the screen is off.
	        if(showPrefs==1) {
		        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		        if(pm.isScreenOn()) showIt = false;
	        }
	        int sleepModeFlags = mPreferences.getInt("preference_sleep_mode", 0);
	        
	        /*
	         * Sleep mode may suppress alerts while the phone is silent and/or charging.
	         */
	        Boolean isSilent = false;
	        Boolean isCharging = false;
	        
	        // Only RINGER_MODE_SILENT counts as silent; vibrate mode does not.
	        AudioManager am = ( AudioManager )ctx.getSystemService( Context.AUDIO_SERVICE );
	        if(am!=null) {
		        switch (am.getRingerMode()){
		            case AudioManager.RINGER_MODE_SILENT:
		                isSilent = true;
		                break;
		            default:
		                break;
		        }
	        }
	        
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the
            // last battery intent without leaving a registration behind.
            Intent batteryStatus = ctx.registerReceiver(null, ifilter);
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging.
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                            status == BatteryManager.BATTERY_STATUS_FULL;
            
            // Sleep mode 1 suppresses while silent, 2 while charging, and 3 only when both hold;
            // any other value, including the default 0, suppresses nothing. These checks can only
            // clear showIt, never set it back.
            switch(sleepModeFlags){
            case 1:
	            if(isSilent) showIt = false;
	            break;
            case 2:
	            if(isCharging) showIt = false;
	            break;
            case 3:
	            if(isSilent&&isCharging) showIt = false;
	            break;
            }
	        
	        if(showIt) {
		        /*
		         * Send message to the SmartWatch extension and to Gear
		         */
		        Intent i = new Intent(ctx, SampleExtensionService.class);
		        i.setAction(SampleExtensionService.ACTION_ADD);		
		        i.putExtra("name", appName);
		        i.putExtra("message", msg);
		        i.putExtra("package", packageName);
		        ctx.startService(i);
		        // The Gear send is guarded so that a failure there is only logged and does not
		        // stop the preference update or the MetaWatch broadcast below.
		        try {
			        // Every message goes out with the same id, 4711, and the current time as its
			        // timestamp.
			        sendToGear(ctx, 4711, System.currentTimeMillis(), packageName, msg);
		        } catch (Exception e) {
		        	Log.d("WatchIt","sendToGear failed: "+e.getMessage());
		        } 
	        }

	        // lastMessage is written even when showIt is false, so a suppressed message still
	        // counts as a duplicate the next time; commit writes it synchronously.
	        final SharedPreferences.Editor editor = mPreferences.edit();
	        editor.putString("lastMessage", appName+"\n" + msg);
	        editor.putString("lastPackage", packageName);
	        editor.commit();
			        
			/*
			 * Send message to MetaWatch
			 */
	        Intent broadcast;
	        try {
		        // The MetaWatch broadcast is sent whether or not showIt is true.
		        broadcast = new Intent("org.metawatch.manager.NOTIFICATION");
		        Bundle b1 = new Bundle();
		        b1.putString("title", "WatchIt!");
		        b1.putString("text", appName+"\n" +  msg);
		        if(am!=null) {
			        // Vibration extras are added only in vibrate or normal ringer mode (200 on,
			        // 300 off, 3 cycles); in silent mode the text goes out without them.
			        switch (am.getRingerMode()){
			            case AudioManager.RINGER_MODE_VIBRATE:
			            case AudioManager.RINGER_MODE_NORMAL:
			                b1.putInt("vibrate_on", 200);
			                b1.putInt("vibrate_off", 300);
			                b1.putInt("vibrate_cycles", 3);
			                break;
			            default:
			                break;
			        }
		        }
		        broadcast.putExtras(b1);
		        
		        ctx.sendBroadcast(broadcast);     
			} catch (Exception e) {
				Log.d(LOG_TAG, " MetaWatch failure: "+e.toString());
			}
		}
		
	}

	
    /**
     * Builds a broadcast that carries the message as both main text and message text, with fixed
     * labels in the sender fields and the source package in the launch extra. Exceptions reach the
     * caller.
     */
    public static void sendToGear(Context ctx, int id, long time, String pkgName, String msg) 
    {
            Intent intent = new Intent("com.samsung.accessory.intent.action.ALERT_NOTIFICATION_ITEM");
            intent.putExtra("NOTIFICATION_PACKAGE_NAME", "WatchIt!");
            intent.putExtra("NOTIFICATION_ID",id);
            intent.putExtra("NOTIFICATION_TIME", time);
            intent.putExtra("NOTIFICATION_MAIN_TEXT", msg);
            intent.putExtra("NOTIFICATION_TEXT_MESSAGE", msg);
            intent.putExtra("NOTIFICATION_LAUNCH_INTENT", pkgName);
            intent.putExtra("NOTIFICATION_CUSTOM_FIELD1", "WatchIt! was here");
            intent.putExtra("NOTIFICATION_CONTACT_NAME", "WatchIt!");
            Log.d("WatchIt","Sending broadcast: "+intent.toString());
            ctx.sendBroadcast(intent);
    }
	
	/**
	 * Collects the text set on the RemoteViews by reading its private mActions list, and each
	 * action's value, type and viewId fields, through reflection. Only actions with type 9 or 10
	 * and a non-null value count. A text equal to the previously kept one is skipped, as is one
	 * caught by either viewId filter. Kept texts are joined with newlines and merged with the
	 * event text. On any reflection failure the trace is printed and msg is returned as trimmed so
	 * far.
	 */
	public static String ripNotification(String msg, RemoteViews views) {
		if (views == null) return msg;
		
	    Class secretClass = views.getClass();
	    String notifMsg = new String();
	    
	    // A null msg is treated as empty; otherwise it is trimmed before the comparison below.
	    if(msg==null) {
	    	msg = "";
	    }else {
	    	msg = msg.trim();
	    }
	
	    try {
	        // Read the text actions of the RemoteViews via reflection
	        Field[] outerFields = secretClass.getDeclaredFields();
	        for (int i = 0; i < outerFields.length; i++) {
    			Log.d("****WatchIt***","outerField #"+i);
    			if(outerFields[i].getName().equals("mActions")) {
    				outerFields[i].setAccessible(true);
   	                ArrayList<Object> actions = (ArrayList<Object>) outerFields[i].get(views); 
		            String previous = null;
		           
		            for(Object action: actions) {
		            	Field[] innerFields =  action.getClass().getDeclaredFields();
		            	Object value = null;
		            	Integer type = null;
		            	Integer viewId = -1;
		                for(Field field : innerFields) {
		                    field.setAccessible(true);
		                    if(field.getName().equals("value")) {
		                    	value = field.get(action);
		                    } else if(field.getName().equals("type")) {
		                		type = field.getInt(action);
		                    } else if(field.getName().equals("viewId")) {
       	                		viewId = field.getInt(action);
		                    }
		                }
		                Log.d("****WatchIt***","type="+type+" id="+viewId+" value="+value);
		                if( (type!=null) && ((type==9)||(type==10)) && value!=null) {
    		                final String newMsg = value.toString();
    		                
    		                if((previous==null || !previous.equals(newMsg)) &&
    		                   !(viewId==android.R.id.accessibilityActionPageUp && newMsg.contains("@")) &&
	                           !(viewId==16909033 && newMsg.length()<5)
		                      ) {
		                		
		                		if(notifMsg.length()==0)
		                			notifMsg = newMsg;
		                		else
		                			notifMsg += "\n" + newMsg;
		                		// previous changes only when a text is kept, so duplicates are
		                		// judged against the last kept text, not the last one seen.
		                		previous = newMsg;
		                	}
		                }
	                    Log.d("****WatchIt***","notifMsg=="+notifMsg);
		            }
    			}
       		} 
       		String cleanNotif = cleanString(notifMsg);
       		String cleanMsg = cleanString(msg);
            // If the event text, reduced to letters and digits, already appears in the views'
            // text, the views' text replaces it; otherwise the event text is appended in brackets.
            // For example, msg "Hi there" and notifMsg "Bob\nHi there!" reduce to "Hithere" and
            // "BobHithere", so the result is "Bob\nHi there!". An empty msg always matches,
            // because indexOf of an empty string is 0.
            if(cleanNotif.indexOf(cleanMsg)!=-1) {
        		msg = notifMsg;            	
            } else{
        		msg = notifMsg + ((("".equals(msg))?"":"\n["+msg+"]"));
            }
    	    Log.d("****WatchIt***","msg=="+msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return msg;
	}

	@Override
	public void onInterrupt() {
		// Nothing runs that could be stopped; the interrupt is only logged.
		Log.d(LOG_TAG,"onInterrupt");
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG,"onDestroy");
		super.onDestroy();
	}
	
}
