/*
 * Runs a flashlight screen that lights either the camera LED through the legacy Camera API or,
 * when no usable flash is found, a full-screen white view at maximum brightness. A tap on the main
 * button toggles a steady light, and the four mode buttons start a FlashSequence thread that
 * blinks at 1000, 500 or 100 ms or plays an SOS pattern. Tapping the active mode again stops that
 * thread and leaves the light on. Camera work for switching on and off runs in TurnOnTask and
 * TurnOffTask, whose UI-thread callbacks update the button images and start the blinking thread.
 * The activity, its tasks and the blinking thread share flashOn, camera, the two parameter sets,
 * mode and the flashThread/flashSequence pair. While paused with the LED lit, an ongoing
 * notification can relaunch the activity with an extra that turns the light off in onResume, and
 * turn-offs advance a stored counter that periodically shows a rating dialog.
 */
package eu.garvivik.flashlight;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Implements SurfaceHolder.Callback so the holder of the layout's preview SurfaceView is tracked
 * and handed to the camera whenever both exist.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback {
	/**
	 * Started once from onCreate; its only lasting effect is storing the vote interval that
	 * advanceFeedbackCounter later uses as the modulus for showing the rating dialog.
	 */
	public class LoadConfigTask extends AsyncTask<Void, Void, Void>  {
		
		private final WeakReference<MainActivity> activityRef;
		
		public LoadConfigTask(MainActivity activity, boolean is3G) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (activityRef == null) {
                return null;
            }
            // The task holds its activity weakly and gives up if the activity has been collected
            // before the background work starts.
            MainActivity activity = activityRef.get();
            if (activity == null) {
				return null;
			}
            
            String response = null;
            
            // No request is made when the connectivity check fails, so response stays null and the
            // stored interval is left unchanged.
            if (NetworkChecker.isConnected(FlashlightApp.getAppContext()))
            {
            	String deviceCountry = DeviceInfo.getCountryCode(activity);
            	String appVersionCode = DeviceInfo.getAppVersionCode(activity);
            	response = ApiClient.requestInit(deviceCountry, appVersionCode);
        	}
            
            // The literal "error" is treated as a failed reply; any other non-null response is
            // parsed for the vote interval.
            if (response != null && !response.equals("error"))
            {
            	int rateInterval = ApiClient.parseVoteInterval(response);
	        	SettingsStore.setVoteInterval(activity, rateInterval);
            }
            return null;
		}

		@Override
        protected void onPostExecute(Void nothing) 
		{
		}

		@Override
 	    protected void onPreExecute() 
		{
	 	} 
	} // end of LoadConfigTask
	
	/**
	 * Drives the light from a background thread until stopped is set: a positive interval blinks
	 * off and on for that many milliseconds each, zero or less plays the SOS pattern. The LED is
	 * switched by swapping offParameters and torchParameters, while the screen fallback posts
	 * colour changes of no_led_bg through runOnUiThread, since views may only be changed on the UI
	 * thread.
	 */
	private class FlashSequence implements Runnable
	{
		/**
		 * Milliseconds per half cycle, set by the caller before the thread starts; for example 500
		 * gives 500 ms dark then 500 ms lit, one blink per second.
		 */
		int interval;
		/**
		 * Set by the UI thread to end the loop; the thread reads it at the loop head and, in SOS
		 * mode, before each step, so the current sleep always runs out first.
		 */
		boolean stopped = false;

		@Override
		public void run()
		{
			// Taken once at start, so the whole run drives either the LED or the screen even if
			// camera state changes while it runs.
			boolean has_flash = (hasFlash && camera != null && torchParameters != null && offParameters != null);
			
			try 
			{
				while (!stopped)
				{
					// Each cycle ends lit and stopped is only checked after the lit half, so a
					// stopped blink sequence always leaves the light on.
					if (interval > 0)
					{ // blink with the given interval
						if (has_flash)
						{
							// startPreview follows every parameter swap, the same way TurnOnTask
							// first lights the LED.
							camera.setParameters(offParameters);
							camera.startPreview();
						}
						else
						{
							runOnUiThread(new Runnable() {
								@Override	
								public void run() 
								{
									findViewById(R.id.no_led_bg).setBackgroundColor(Color.BLACK);
								}		    			
							});
						}
						
						Thread.sleep(interval);

						if (has_flash)
						{
							camera.setParameters(torchParameters);
							camera.startPreview();
						}
						else
						{
							runOnUiThread(new Runnable() {
								@Override	
								public void run() 
								{
									findViewById(R.id.no_led_bg).setBackgroundColor(Color.WHITE);
								}		    			
							});
						}
						
						Thread.sleep(interval);
					}
					else
					{ // SOS pattern
						// Traced: 100 ms dark, then three 300 ms flashes, three 600 ms flashes and
						// three 300 ms flashes; gaps inside a group equal its flash length, groups
						// are split by 800 ms dark, and 1000 ms dark ends the pattern before it
						// repeats.
						if (has_flash)
						{
							camera.setParameters(offParameters);
							camera.startPreview();
						}
						else
						{
							runOnUiThread(new Runnable() {
								@Override	
								public void run() 
								{
									findViewById(R.id.no_led_bg).setBackgroundColor(Color.BLACK);
								}		    			
							});
						}
						
						Thread.sleep(100);
						
						// Each later step is skipped once stopped is set, so a stop falls straight
						// through to the relit branch at the end.
						if (!stopped)
						{
							if (has_flash)
							{
								camera.setParameters(torchParameters);
								camera.startPreview();
							}
							else
							{
								runOnUiThread(new Runnable() {
									@Override	
									public void run() 
									{
										findViewById(R.id.no_led_bg).setBackgroundColor(Color.WHITE);
									}		    			
								});
							}
							
							Thread.sleep(300);
						}
						
						if (!stopped)
						{
							if (has_flash)
							{
								camera.setParameters(offParameters);
								camera.startPreview();
							}
							else
							{
								runOnUiThread(new Runnable() {
									@Override	
									public void run() 
									{
										findViewById(R.id.no_led_bg).setBackgroundColor(Color.BLACK);
									}		    			
								});
							}
							
							Thread.sleep(300);
						}
						
						if (!stopped)
						{
							if (has_flash)
							{
								camera.setParameters(torchParameters);
								camera.startPreview();
							}
							else
							{
								runOnUiThread(new Runnable() {
									@Override	
									public void run() 
									{
										findViewById(R.id.no_led_bg).setBackgroundColor(Color.WHITE);
									}		    			
								});
							}
							
							Thread.sleep(300);
						}
						
						if (!stopped)
						{
							if (has_flash)
							{
								camera.setParameters(offParameters);
								camera.startPreview();
							}
							else
							{
								runOnUiThread(new Runnable() {
									@Override	
									public void run() 
									{
										findViewById(R.id.no_led_bg).setBackgroundColor(Color.BLACK);
									}		    			
								});
							}
							
							Thread.sleep(300);
						}
						
						if (!stopped)
						{
							if (has_flash)
							{
								camera.setParameters(torchParameters);
								camera.startPreview();
							}
							else
							{
								runOnUiThread(new Runnable() {
									@Override	
									public void run() 
									{
										findViewById(R.id.no_led_bg).setBackgroundColor(Color.WHITE);
									}		    			
								});
							}
							
							Thread.sleep(300);
						}
						
						if (!stopped)
						{
							if (has_flash)
							{
								camera.setParameters(offParameters);
								camera.startPreview();
							}
							else
							{
								runOnUiThread(new Runnable() {
									@Override	
									public void run() 
									{
										findViewById(R.id.no_led_bg).setBackgroundColor(Color.BLACK);
									}		    			
								});
							}
							
							Thread.sleep(800);
						}
						
						if (!stopped)
						{
							if (has_flash)
							{
								camera.setParameters(torchParameters);
								camera.startPreview();	
							}
							else
							{
								runOnUiThread(new Runnable() {
									@Override	
									public void run() 
									{
										findViewById(R.id.no_led_bg).setBackgroundColor(Color.WHITE);
									}		    			
								});
							}
							
							Thread.sleep(600);
						}
						
						if (!stopped)
						{
							if (has_flash)
							{
								camera.setParameters(offParameters);
								camera.startPreview();	
							}
							else
							{
								runOnUiThread(new Runnable() {
									@Override	
									public void run() 
									{
										findViewById(R.id.no_led_bg).setBackgroundColor(Color.BLACK);
									}		    			
								});
							}
							
							Thread.sleep(600);
						}
						
						if (!stopped)
						{
							if (has_flash)
							{
								camera.setParameters(torchParameters);
								camera.startPreview();		
							}
							else
							{
								runOnUiThread(new Runnable() {
									@Override	
									public void run() 
									{
										findViewById(R.id.no_led_bg).setBackgroundColor(Color.WHITE);
									}		    			
								});
							}
							
							Thread.sleep(600);
						}
						
						if (!stopped)
						{
							if (has_flash)
							{
								camera.setParameters(offParameters);
								camera.startPreview();	
							}
							else
							{
								runOnUiThread(new Runnable() {
									@Override	
									public void run() 
									{
										findViewById(R.id.no_led_bg).setBackgroundColor(Color.BLACK);
									}		    			
								});
							}
							
							Thread.sleep(600);
						}
						
						if (!stopped)
						{
							if (has_flash)
							{
								camera.setParameters(torchParameters);
								camera.startPreview();		
							}
							else
							{
								runOnUiThread(new Runnable() {
									@Override	
									public void run() 
									{
										findViewById(R.id.no_led_bg).setBackgroundColor(Color.WHITE);
									}		    			
								});
							}
							
							Thread.sleep(600);
						}
						
						if (!stopped)
						{
							if (has_flash)
							{
								camera.setParameters(offParameters);
								camera.startPreview();	
							}
							else
							{
								runOnUiThread(new Runnable() {
									@Override	
									public void run() 
									{
										findViewById(R.id.no_led_bg).setBackgroundColor(Color.BLACK);
									}		    			
								});
							}
							
							Thread.sleep(800);
						}
						
						if (!stopped)
						{
							if (has_flash)
							{
								camera.setParameters(torchParameters);
								camera.startPreview();	
							}
							else
							{
								runOnUiThread(new Runnable() {
									@Override	
									public void run() 
									{
										findViewById(R.id.no_led_bg).setBackgroundColor(Color.WHITE);
									}		    			
								});
							}
							
							Thread.sleep(300);
						}
						
						if (!stopped)
						{
							if (has_flash)
							{
								camera.setParameters(offParameters);
								camera.startPreview();	
							}
							else
							{
								runOnUiThread(new Runnable() {
									@Override	
									public void run() 
									{
										findViewById(R.id.no_led_bg).setBackgroundColor(Color.BLACK);
									}		    			
								});
							}
							
							Thread.sleep(300);
						}
						
						if (!stopped)
						{
							if (has_flash)
							{
								camera.setParameters(torchParameters);
								camera.startPreview();	
							}
							else
							{
								runOnUiThread(new Runnable() {
									@Override	
									public void run() 
									{
										findViewById(R.id.no_led_bg).setBackgroundColor(Color.WHITE);
									}		    			
								});
							}
							
							Thread.sleep(300);
						}
						
						if (!stopped)
						{
							if (has_flash)
							{
								camera.setParameters(offParameters);
								camera.startPreview();
							}
							else
							{
								runOnUiThread(new Runnable() {
									@Override	
									public void run() 
									{
										findViewById(R.id.no_led_bg).setBackgroundColor(Color.BLACK);
									}		    			
								});
							}
							
							Thread.sleep(300);
						}
						
						if (!stopped)
						{
							if (has_flash)
							{
								camera.setParameters(torchParameters);
								camera.startPreview();
							}
							else
							{
								runOnUiThread(new Runnable() {
									@Override	
									public void run() 
									{
										findViewById(R.id.no_led_bg).setBackgroundColor(Color.WHITE);
									}		    			
								});
							}
							
							Thread.sleep(300);
						}
						
						if (!stopped)
						{
							if (has_flash)
							{
								camera.setParameters(offParameters);
								camera.startPreview();
							}
							else
							{
								runOnUiThread(new Runnable() {
									@Override	
									public void run() 
									{
										findViewById(R.id.no_led_bg).setBackgroundColor(Color.BLACK);
									}		    			
								});
							}
							
							Thread.sleep(1000);
						}
						
						if (stopped)
						{
							// stopped during the pattern: leave the light on
							if (has_flash)
							{
								// Reached whenever stopped was set anywhere in the pattern, the
								// final 1000 ms pause included.
								camera.setParameters(torchParameters);
								camera.startPreview();
							}
							else
							{
								runOnUiThread(new Runnable() {
									@Override	
									public void run() 
									{
										findViewById(R.id.no_led_bg).setBackgroundColor(Color.WHITE);
									}		    			
								});
							}
							
							// After this sleep the while condition sees stopped and the thread
							// ends with the light lit.
							Thread.sleep(1000);
						}
					}
				}
	
			}
			catch (Throwable ex)
			{
			}
		}
	}
    
    /**
     * Latest holder from the surface callbacks, or null after surfaceDestroyed; TurnOnTask
     * attaches it to the camera only when it is non-null.
     */
    private SurfaceHolder surfaceHolder;
    private SurfaceView previewView;
    /**
     * Null until openCamera succeeds and again after a turn-off releases it, so every turn-on
     * after a turn-off opens the camera anew.
     */
    private Camera camera;
    /**
     * True while the LED or the white screen is lit; written by the AsyncTask background threads
     * as well as the UI thread, and read by the buttons to choose between starting and switching
     * modes.
     */
    private boolean flashOn;
    /**
     * Set from the turn_off_flash intent extra in onCreate and consumed once in onResume.
     */
    boolean turnOffOnResume = false;
    
    /**
     * Created on first use and reused afterwards; callers acquire it only when the light goes from
     * off to on, keeping one acquire per release.
     */
    private PowerManager.WakeLock wakeLock;
    
    /**
     * Written only by updateModeButtons; the mode buttons compare it with their own value to
     * decide between stopping and switching a sequence.
     */
    int mode; // 0=solid, 1-3=strobe speeds, 4=sos
    /**
     * A non-null thread means a sequence is running; stopping sets flashSequence.stopped and nulls
     * this field without waiting, so the old thread may still finish its current step while a new
     * one starts.
     */
    Thread flashThread;
    FlashSequence flashSequence; 

	/**
	 * Set by openCamera; stays false if the camera could not be opened, which routes every toggle
	 * to the white-screen light.
	 */
	private boolean hasFlash = false;


	/**
	 * Two parameter sets read from the same camera; openCamera gives one flash off and the other
	 * torch or on mode, and the light is switched by applying one or the other.
	 */
	Camera.Parameters offParameters,torchParameters;
    Dialog noFlashDialog, feedbackDialog;
    /**
     * Window brightness saved by setMaxBrightness and written back by restoreBrightness.
     */
    float originalBrightness;
    
    private FirebaseAnalytics analytics;
    
    @Override
	public void onBackPressed()
    {
    	// Back sends the task to the background instead of finishing, so onDestroy, which turns
    	// the light off, does not run and the light stays as it is.
    	moveTaskToBack(true);
    }
    
    public MainActivity() 
    {
    	super();
    }
    
    /**
     * locked only picks the message text and the event logged on OK; both callers in this activity
     * pass false. The dialog is not cancelable, so OK is the only way to close it.
     */
    private void showNoFlashDialog(boolean locked) 
    {
    	noFlashDialog = new Dialog(this,
				R.style.theme_dialog_translucent);
		noFlashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noFlashDialog.setContentView(R.layout.no_flash_dialog);
		noFlashDialog.setCancelable(false);
		
		Button yesButton = (Button) noFlashDialog.findViewById(R.id.yes_no_flash_dialog_btn);
		TextView textView = (TextView) noFlashDialog.findViewById(R.id.no_flash_dialog_txt);
		if (locked) 
		{
			textView.setText(getResources().getString(R.string.locked_flash_txt));
		}
		else 
		{
			textView.setText(getResources().getString(R.string.no_flash_txt));
		}
		
		yesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (locked) {
					logEvent("ok_flash_locked");
				} else {
					logEvent("ok_no_flash");
				}
				noFlashDialog.dismiss();
			}
		});
		
		// While the activity is finishing, neither the event is logged nor the dialog shown.
		if (!isFinishing()) {
			logEvent("flash_error_dialog");
			noFlashDialog.show();
		}
	}
    
    /**
     * A partial wake lock keeps the CPU running but not the screen, so a blinking thread can go on
     * while the screen is off.
     */
    private void acquireWakeLock()
	{
		if (wakeLock == null)
		{
			PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "partial_wake_lock");
		}
		
		wakeLock.acquire();
	}
	
	private void releaseWakeLock()
	{
		// The isHeld check turns a release without a prior acquire into a no-op.
		if (wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
		}
	}
	
	/**
	 * Switches the main button and background images, then resets the mode buttons and the mode
	 * field to 0; callers that want a strobe or SOS mode must call updateModeButtons afterwards.
	 */
	private void updateButtonImages(boolean flashOn)
	{
		ImageView toggleBtn = (ImageView) findViewById(R.id.button_img);
		ImageView bgImg = (ImageView) findViewById(R.id.background_img);
		
		if (flashOn)
		{
			toggleBtn.setImageDrawable(getResources().getDrawable(R.drawable.button_on));
			bgImg.setImageDrawable(getResources().getDrawable(R.drawable.bg_turn_on));
		}
		else
		{
			toggleBtn.setImageDrawable(getResources().getDrawable(R.drawable.button_off));
			bgImg.setImageDrawable(getResources().getDrawable(R.drawable.bg_turn_off));
		}
		
		updateModeButtons(0);
	}

	/**
	 * true posts the ongoing notification only when the LED, not the screen, is lit; false cancels
	 * it. Both use id 11, so the cancel removes exactly the notification posted here.
	 */
	private void updateFlashNotification(boolean visible)
	{
		if (visible)
		{
			if (flashOn && hasFlash){
				Intent intent = new Intent(this, MainActivity.class);
				// The extra is read in onCreate into turnOffOnResume, so a launch through the
				// notification turns the light off when the activity resumes.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("turn_off_flash", true);
				
				// FLAG_CANCEL_CURRENT drops any earlier pending intent for the same request, so
				// only the latest one stays live.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				
				NotificationCompat.Builder builder = 
						new NotificationCompat.Builder(this);
				
				builder.setContentIntent(pendingIntent);
				
				builder.setPriority(NotificationCompat.PRIORITY_MAX);
				
				builder.setOnlyAlertOnce(true);
				
				// Ongoing, so it cannot be swiped away while the LED is lit; onResume removes it.
				builder.setOngoing(true);
				
				builder.setSmallIcon(R.drawable.notification_icon);
				
				builder.setContentTitle(getResources().getString(R.string.app_name));
				builder.setContentText(getResources().getString(R.string.flashlight_on_txt));
				
				Notification notification = builder.build();
				
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				notificationManager.notify(11, notification);
		   }
		}
		else
		{
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(11);
		}
	}
	
	/**
	 * Stops any running sequence first, then flips the light based on flashOn: LED work goes
	 * through the AsyncTasks, the screen light is changed directly. mode -2 means a steady light
	 * with no sequence; mode and interval are unused when turning off.
	 */
	private void toggleFlash(final int mode, final int interval)
	{
		if (flashThread != null)
		{
			// The stop flag is set before the turn-off so the thread ends its run, but nothing
			// waits for it to finish.
			flashSequence.stopped = true;
			flashThread = null;
		}
		
		if (flashOn)
		{
			if (hasFlash)
			{
				new TurnOffTask(this).execute();
			}
			else
			{
				stopScreenFlash();
			}
		}
		else
		{
			if (hasFlash)
			{
				new TurnOnTask(this, mode, interval).execute();

			}
			else
			{
				startScreenFlash(mode, interval);
			}
		}
	}
	
	/**
	 * Opens and lights the LED off the UI thread; onPreExecute sets the images and mode buttons
	 * first, and onPostExecute starts the sequence thread after the background work.
	 */
	public class TurnOnTask extends AsyncTask<Void, Void, Void> 
	{
		private final int mode;
		private final int interval;
		private final WeakReference<MainActivity> activityRef;

    
		public TurnOnTask(MainActivity activity, int mode, int interval) {
			this.activityRef = new WeakReference<>(activity);
			this.mode = mode;
			this.interval = interval;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (activityRef == null) {
                return null;
            }
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            
            // A second turn-on arriving while the light is already on leaves the camera untouched.
            if (!flashOn)
    		{
            	// The camera is reopened here because TurnOffTask and turnOffFlash release it and
            	// set it to null.
            	if (camera == null || torchParameters == null || offParameters == null)
            		openCamera();
            	
            	if (camera != null && torchParameters != null && offParameters != null)
            	{
    	        	camera.setParameters(torchParameters);
    	        	
    	        	try 
    	        	{
    	        		// A fresh SurfaceTexture gives the preview a target even when no surface
    	        		// holder exists yet; the holder is also attached when one is available,
    	        		// and IO failures are ignored.
    	        		camera.setPreviewTexture(new SurfaceTexture(0));
    	        		
    	        		if (surfaceHolder != null)
    	        			camera.setPreviewDisplay(surfaceHolder);
    	 			} 
    	        	catch (IOException e) {}
    	        	
    				camera.startPreview();
                	// Devices without torch mode get FLASH_MODE_ON from openCamera; for that case
                	// an autofocus run is started, with any exception ignored.
                	if (torchParameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
                    	try {
                        	camera.autoFocus(null);
						} 
                    	catch (Exception e) {}
                    }
    	        	
    	        	
    	    		acquireWakeLock();
    	    		
    	    		// flashOn is set only when the camera was usable, so a failed open leaves the
    	    		// light logically off.
    	    		flashOn = true;
            	}
    		}
            return null;
		}

		@Override
        protected void onPostExecute(Void nothing) 
		{
			// mode -2 comes from the main toggle and the white screen and means a steady light, so
			// no thread is started.
			if (mode > -2)
			{
				if (flashThread == null)
				{
					flashSequence = new FlashSequence();
					flashSequence.interval = interval;
					flashThread = new Thread(flashSequence);
					flashThread.start();
				}
			}
		}

		@Override
 	    protected void onPreExecute() 
		{
			if (activityRef == null) {
                return;
            }
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
	 		
	 		logEvent("flash_on");
	 		
	 		// updateButtonImages resets mode to 0, so it has to run before updateModeButtons(mode)
	 		// below or the requested mode would be lost.
	 		if (!flashOn)
	 			updateButtonImages(true);
	 		
	 		if (mode > -2)
	 		{
	 			if (flashThread == null)
	 	 			updateModeButtons(mode);			
	 		}

	 	} 
	} // end of TurnOnTask
	
	/**
	 * Turns the LED off and releases the camera off the UI thread; onPostExecute then advances the
	 * rating counter when the network check passes.
	 */
	public class TurnOffTask extends AsyncTask<Void, Void, Void> 
	{
		private final WeakReference<MainActivity> activityRef;

		public TurnOffTask(MainActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (activityRef == null) {
                return null;
            }
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            
    		if (flashOn)
    		{
    			// When the camera is already gone it is opened only to be released again;
    			// afterwards camera stays null until the next turn-on.
    			if (camera == null || torchParameters == null || offParameters == null)
            		openCamera();
    			
            	if (camera != null && torchParameters != null && offParameters != null)
            	{
    				try 
    	        	{
    					// Order is flash off, stop preview, release; an exception skips the
    					// remaining camera steps, but the wake lock and flashOn are still reset
    					// below.
    					camera.setParameters(offParameters);
    	        		camera.stopPreview();
    	        	 	camera.release();
    	        	 	camera = null;
    	        	} 
    	        	catch (Exception e) {}
    	    		
    	    		releaseWakeLock();
    				flashOn = false;
            	}
    		}
            return null;
		}

		@Override
        protected void onPostExecute(Void nothing) 
		{
			if (NetworkChecker.isConnected(FlashlightApp.getAppContext()))
				advanceFeedbackCounter();
		}

		@Override
 	    protected void onPreExecute() 
		{
			if (activityRef == null) {
                return;
            }
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
	 		
	 		logEvent("flash_off");
	 		if (flashOn)
	 			updateButtonImages(false);
	 	} 
	} // end of TurnOffTask
	
	/**
	 * Synchronous turn-off on the calling thread. advanceCounter only decides whether flash_off is
	 * logged; the rating counter is advanced when gracefully is false and the network check
	 * passes. gracefully true runs the off path even with flashOn false, e.g. onDestroy passes
	 * (false, true): no event, no counter, camera released.
	 */
	private void turnOffFlash(boolean advanceCounter, boolean gracefully)
	{
		if (advanceCounter)
			logEvent("flash_off");
		
		if (!gracefully && NetworkChecker.isConnected(FlashlightApp.getAppContext()))
			advanceFeedbackCounter();
		
		if (flashOn || gracefully)
		{
			updateButtonImages(false);
			
			// With gracefully true and no camera open, this opens the camera only to release it
			// again.
			if (camera == null || torchParameters == null || offParameters == null)
        		openCamera();
			
        	if (camera != null && torchParameters != null && offParameters != null)
        	{
				try 
	        	{
					camera.setParameters(offParameters);
	        		camera.stopPreview();
	        	 	camera.release();
	        	 	camera = null;
	        	} 
	        	catch (Exception e) {}
				
	    		releaseWakeLock();
				flashOn = false;
        	}
		}
	}
	
	/**
	 * Logs and advances the rating counter even when the screen light is already off; the view,
	 * wake lock and brightness are only touched when flashOn is true.
	 */
	private void stopScreenFlash()
	{
		logEvent("white_bg_off");
		
		if (NetworkChecker.isConnected(FlashlightApp.getAppContext()))
			advanceFeedbackCounter();

		if (flashOn)
		{
			View llLed = findViewById(R.id.no_led_bg);
			if (llLed!=null){
				llLed.setVisibility(View.GONE);
			}
			releaseWakeLock();
			restoreBrightness();
			
			flashOn = false;
			updateButtonImages(false);
		}
	}
	
	/**
	 * Lights the screen and, for any mode above -2 with no thread running, starts a sequence; as
	 * in TurnOnTask, updateButtonImages comes before updateModeButtons so the mode is not reset to
	 * 0.
	 */
	private void startScreenFlash(int mode, int interval)
	{
		logEvent("white_bg_on");
		if (!flashOn)
		{
			updateButtonImages(true);
			View llLed = findViewById(R.id.no_led_bg);
			if (llLed!=null){
				llLed.setVisibility(View.VISIBLE);
				llLed.setBackgroundColor(getResources().getColor(android.R.color.white));
			}
			acquireWakeLock();
			// setMaxBrightness saves the current brightness, so it runs only on the off-to-on
			// change; a second call would save the full value and restoreBrightness could no
			// longer go back.
			setMaxBrightness();
			
			flashOn = true;
		}
		
		if (mode > -2 && flashThread == null)
		{
			updateModeButtons(mode);
			flashSequence = new FlashSequence();
			flashSequence.interval = interval;
			flashThread = new Thread(flashSequence);
			flashThread.start();
		}
	}
	
	/**
	 * Undoes setMaxBrightness: clears keep-screen-on and writes back the saved brightness.
	 */
	private void restoreBrightness()
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.screenBrightness = originalBrightness;
		getWindow().setAttributes(layoutParams);
	}
    
    /**
     * Needs the system flash feature, a non-null current flash mode, and a supported-mode list
     * that is neither empty nor only off; for example only off gives false, off plus torch gives
     * true. torchParameters must already be set, which openCamera does before calling this.
     */
    private boolean hasFlashHardware() 
    {
    	PackageManager packageManager = getApplicationContext().getPackageManager();
    		
    	boolean hardwareFlash = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

		if (hardwareFlash)
		{
			if (torchParameters.getFlashMode()!=null)
			{
				List<String> flashModes = torchParameters.getSupportedFlashModes();
				
				if (flashModes != null && !flashModes.isEmpty())
				{
					if (flashModes.size()==1 && flashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))
				    	return false;
					
					return true;
				}
			}
		}
		return false;
    }

	@SuppressWarnings("deprecation")
	private void openCamera() 
	{
		try 
		{	
			camera = Camera.open();
			offParameters = camera.getParameters();
			torchParameters = camera.getParameters();
			
			hasFlash = hasFlashHardware();
			if (!hasFlash)
			{
				runOnUiThread(new Runnable() { 
					@Override	
					public void run() 
					{
						showNoFlashDialog(false);
					}		    			
	    		});
				
				logEvent("status_no_flash");
			}
			else
			{
			    offParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				List<String> flashModes = camera.getParameters().getSupportedFlashModes();
				
				// Torch mode keeps the LED lit steadily; without it FLASH_MODE_ON is used and the
				// strobe and SOS buttons are hidden.
				if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) 
				{
					torchParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					logEvent("status_flash_torch");
				}
				else
				{
					torchParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					logEvent("status_flash_on");
					hideModeButtons();
				}
			}
    	}
		catch (RuntimeException exception)
		{
			// Camera.open throws a RuntimeException when the camera cannot be opened; camera and
			// hasFlash then keep their previous values and only the dialog is shown.
			runOnUiThread(new Runnable() { 
				@Override	
				public void run() 
				{
					showNoFlashDialog(false);
				}		    			
    		});
		}
	}
	

	/**
	 * Pixel height of the default display, used to scale the buttons in onCreate.
	 */
	public static int getScreenHeight(Activity activity)
	{
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    
	    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

	    return displayMetrics.heightPixels;
		
	}
	
	/**
	 * Pixel width of the default display, used for button widths and left margins in onCreate.
	 */
	public static int getScreenWidth(Activity activity)
	{
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    
	    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

	    return displayMetrics.widthPixels;
	}
	
	/**
	 * Hides the four mode buttons only when all four are found in the layout.
	 */
	private void hideModeButtons()
	{
		ImageView sos_btn = (ImageView) findViewById(R.id.sos_btn);
		ImageView one_btn = (ImageView) findViewById(R.id.one_btn);
		ImageView two_btn = (ImageView) findViewById(R.id.two_btn);
		ImageView three_btn = (ImageView) findViewById(R.id.three_btn);
		
		if (sos_btn!=null && one_btn!=null && two_btn!=null && three_btn!=null)
		{
			sos_btn.setVisibility(View.GONE);
			one_btn.setVisibility(View.GONE);
			two_btn.setVisibility(View.GONE);
			three_btn.setVisibility(View.GONE);
		}
	}

    /**
     * Sets up the layout, permission request, surface callback, config task, sized buttons and the
     * notification extra, then opens the camera.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        analytics = FirebaseAnalytics.getInstance(this);
        
        // The permission request is asynchronous; openCamera at the end of onCreate runs without
        // waiting for the answer.
        if (!hasCameraPermission())
        	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        
        previewView = (SurfaceView) findViewById(R.id.previev_surface_view);
        if (previewView != null)
        {
	  		surfaceHolder = previewView.getHolder();
	  		surfaceHolder.addCallback(MainActivity.this); // callback = this
	  		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        
        new LoadConfigTask(this, false).execute();
		
        // button
        final ImageView toggleBtn = (ImageView) findViewById(R.id.toggle_btn);
        
		RelativeLayout.LayoutParams layoutParams;
		layoutParams = new RelativeLayout.LayoutParams(
				toggleBtn.getLayoutParams());
		// Sizes scale from a 1440 reference: on a 1080x1920 screen the toggle is 430*1920/1440 =
		// 573 px high, 320*1080/1440 = 240 px wide, with a 460 px top margin. Multiplying before
		// dividing keeps integer precision.
		layoutParams.height = 430 * getScreenHeight(this) / 1440; 
		layoutParams.width = 320 * getScreenWidth(this) / 1440;
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.setMargins(0, 345 * getScreenHeight(this) / 1440, 0, 0);
		toggleBtn.setLayoutParams(layoutParams);
		toggleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{				
				toggleFlash(-2, 0);
			}
		});

        final ImageView sosBtn = (ImageView) findViewById(R.id.sos_btn);
        RelativeLayout.LayoutParams layoutParams2;
		layoutParams2 = new RelativeLayout.LayoutParams(
				sosBtn.getLayoutParams());
		// The SOS button uses a 1080x1920 reference, so on such a screen it is exactly 280 by 220
		// px, 424 px from the left and 340 px above the bottom.
		layoutParams2.height = 220 * getScreenHeight(this) / 1920; 
		layoutParams2.width = 280 * getScreenWidth(this) / 1080;
		layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams2.setMargins(424 * getScreenWidth(this) / 1080, 0, 0, 340 * getScreenHeight(this) / 1920);
		sosBtn.setLayoutParams(layoutParams2);
        sosBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{				
				// Shared logic of all four mode buttons: with the light off, turn it on in this
				// mode; lit without a sequence, start one; same mode again, stop the sequence and
				// keep the light on; another mode, replace the running sequence. interval -1
				// selects the SOS branch of FlashSequence.
				if (!flashOn)
				{
					toggleFlash(4, -1);
				}
				else
				{
					if (flashThread == null)
					{
		 	 			updateModeButtons(4);
		 	 			flashSequence = new FlashSequence();
		 	 			flashSequence.interval = -1;
		 	 			flashThread = new Thread(flashSequence);
		 	 			flashThread.start();
					}
					else if (mode == 4)
					{
						updateModeButtons(0);
						if (flashThread != null)
						{
							flashSequence.stopped = true;
							flashThread = null;
						}
					}
					else
					{
						updateModeButtons(4);
						if (flashThread != null)
						{
							flashSequence.stopped = true;
							flashThread = null;
						}
						
	 	 	 			flashSequence = new FlashSequence();
	 	 	 			flashSequence.interval = -1;
	 	 	 			flashThread = new Thread(flashSequence);
	 	 	 			flashThread.start();
					}
				}
				
			}
		});
        
        final ImageView two_btn = (ImageView) findViewById(R.id.two_btn);
        RelativeLayout.LayoutParams layoutParams3;
		layoutParams3 = new RelativeLayout.LayoutParams(
				sosBtn.getLayoutParams());
		// The small buttons copy the SOS button's params and are square, both sides taken from
		// screen height; at 1080x1920 each is 131 px, and left margins of 364, 495 and 626 place
		// them side by side with no gap.
		layoutParams3.width = layoutParams3.height = 131 * getScreenHeight(this) / 1920;
		layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams3.setMargins(495 * getScreenWidth(this) / 1080, 0, 0, 560 * getScreenHeight(this) / 1920);
		two_btn.setLayoutParams(layoutParams3);
		 two_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{				
					if (!flashOn)
					{
						// Mode 2 blinks 500 ms dark then 500 ms lit; one_btn uses 1000 ms and
						// three_btn 100 ms.
						toggleFlash(2, 500);
					}
					else
					{
						if (flashThread == null)
						{
							updateModeButtons(2);
							flashSequence = new FlashSequence();
							flashSequence.interval = 500;
		 	 	 			flashThread = new Thread(flashSequence);
		 	 	 			flashThread.start();
						}
						else if (mode == 2)
						{
				 	 		updateModeButtons(0);
							if (flashThread != null)
							{
								flashSequence.stopped = true;
								flashThread = null;
							}
						}
						else
						{
							updateModeButtons(2);
							if (flashThread != null)
							{
								flashSequence.stopped = true;
								flashThread = null;
							}
							
		 	 	 			flashSequence = new FlashSequence();
							flashSequence.interval = 500;
		 	 	 			flashThread = new Thread(flashSequence);
		 	 	 			flashThread.start();
						}
					}
				}
			});
        
        final ImageView one_btn = (ImageView) findViewById(R.id.one_btn);
        RelativeLayout.LayoutParams layoutParams4;
		layoutParams4 = new RelativeLayout.LayoutParams(
				sosBtn.getLayoutParams());
		layoutParams4.width = layoutParams4.height = 131 * getScreenHeight(this) / 1920;
		layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams4.setMargins(364 * getScreenWidth(this) / 1080, 0, 0, 560 * getScreenHeight(this) / 1920);
		one_btn.setLayoutParams(layoutParams4);
		one_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{				
					if (!flashOn)
					{
						toggleFlash(1, 1000);
					}
					else
					{
						if (flashThread == null)
						{
			 	 			updateModeButtons(1);
			 	 			flashSequence = new FlashSequence();
							flashSequence.interval = 1000;
		 	 	 			flashThread = new Thread(flashSequence);
		 	 	 			flashThread.start();
						}
						else if (mode == 1)
						{
							updateModeButtons(0);
							if (flashThread != null)
							{
								flashSequence.stopped = true;
								flashThread = null;
							}
						}
						else
						{
							updateModeButtons(1);
							if (flashThread != null)
							{
								flashSequence.stopped = true;
								flashThread = null;
							}
					
		 	 	 			flashSequence = new FlashSequence();
							flashSequence.interval = 1000;
		 	 	 			flashThread = new Thread(flashSequence);
		 	 	 			flashThread.start();
						}
					}
				
				}
			});
        
        final ImageView three_btn= (ImageView) findViewById(R.id.three_btn);
        RelativeLayout.LayoutParams layoutParams5;
		layoutParams5 = new RelativeLayout.LayoutParams(
				sosBtn.getLayoutParams());
		layoutParams5.width = layoutParams5.height = 131 * getScreenHeight(this) / 1920;
		layoutParams5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams5.setMargins(626 * getScreenWidth(this) / 1080, 0, 0, 560 * getScreenHeight(this) / 1920);
		three_btn.setLayoutParams(layoutParams5);
		 three_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{				
					if (!flashOn)
					{
						toggleFlash(3, 100);
					}
					else
					{
						if (flashThread == null)
						{
			 	 			updateModeButtons(3);
			 	 			flashSequence = new FlashSequence();
			 	 			flashSequence.interval = 100;
			 	 			flashThread = new Thread(flashSequence);
			 	 			flashThread.start();
						}
						else if (mode == 3)
						{
							updateModeButtons(0);
							if (flashThread != null)
							{
								flashSequence.stopped = true;
								flashThread = null;
							}
						}
						else
						{
							updateModeButtons(3);
							if (flashThread != null)
							{
								flashSequence.stopped = true;
								flashThread = null;
							}
					
				 	 	 	flashSequence = new FlashSequence();
				 	 	 	flashSequence.interval = 100;
				 	 	 	flashThread = new Thread(flashSequence);
				 	 	 	flashThread.start();
						}
					}
				
				}
			});
		 
        // Tapping the white screen light toggles it the same way as the main button.
        View llLed = findViewById(R.id.no_led_bg);
		llLed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				toggleFlash(-2, 0);
			}
		});
		
        Bundle extras = getIntent().getExtras();
        if (extras!=null)
        {
            // A launch from the notification carries turn_off_flash, so the light is switched off
            // once in onResume.
            turnOffOnResume = extras.getBoolean("turn_off_flash", false);
        }

        // Opening here sets hasFlash before any button can be tapped, so the first toggle already
        // picks the LED or the screen path.
        openCamera();
    }
    
	@Override
    protected void onDestroy() {
    	// A running sequence is stopped too, or its thread would go on posting to this activity.
    	if (flashThread != null)
    	{
    		flashSequence.stopped = true;
    		flashThread = null;
    	}
    	// gracefully true releases the camera even when the light is already off, without logging
    	// or advancing the rating counter.
    	turnOffFlash(false, true);
    	super.onDestroy();
    }
    
	@Override
	protected void onPause() 
	{
		super.onPause();

		// With the light off the camera is released; a lit LED is kept, so the light stays on in
		// the background.
		if (!flashOn)
			turnOffFlash(false, true);
		
		// Posts the notification only if the LED is lit; onResume cancels it.
		updateFlashNotification(true);
		
		if (feedbackDialog != null && feedbackDialog.isShowing()) 
		{
			feedbackDialog.dismiss();
		}
			
		// Both dialogs are dismissed and dropped on pause, so each is rebuilt the next time it is
		// needed.
		feedbackDialog = null;
		
		if (noFlashDialog != null && noFlashDialog.isShowing()) 
		{
			noFlashDialog.dismiss();
		}
			
		noFlashDialog = null;
	}
    

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == 1 && grantResults.length > 0) {
            int grantResult = grantResults[0];
        }
    }

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// The activity is visible again, so the notification is removed.
		updateFlashNotification(false);
		
		if (turnOffOnResume){
			turnOffFlash(true, false);
			// Reset so a later resume does not turn the light off a second time.
			turnOffOnResume = false;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onStart() {
		super.onStart();

		// reset when the camera reports the flash off while it is marked as on in solid mode
		if (camera != null)
		if (camera.getParameters() != null)
		if (camera.getParameters().getFlashMode() != null)
		if (camera.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF) && flashOn && mode==0)
		{
			// gracefully true forces the off path, which releases the camera, resets the images
			// and clears flashOn.
			turnOffFlash(false, true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Runtime permissions exist from Android M on; older versions grant at install, so true is
	 * returned there.
	 */
	public boolean hasCameraPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
        	return (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

        return true;
    }
    
    
	/**
	 * Keeps the newest holder and re-attaches it to an open camera; failures to attach are
	 * ignored.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		this.surfaceHolder = holder;
		
		try
		{
			if (camera != null && holder != null) 
				camera.setPreviewDisplay(holder);
		} 
		catch (IOException e) {}	
	}

	/**
	 * Same as surfaceChanged: stores the holder and attaches it if a camera is open.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		this.surfaceHolder = holder;
		
		try
		{
			if (camera != null && holder != null)
			{
				camera.setPreviewDisplay(holder);
			}
		}
		catch (IOException e) {}
	}

	/**
	 * Stops the preview started by TurnOnTask and clears the holder so no destroyed surface is
	 * attached later.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		if (camera != null)
			camera.stopPreview();
		
		this.surfaceHolder = null;
	}
	
	/**
	 * Builds the rating dialog anew each time; onPause dismisses it and nulls feedbackDialog.
	 */
	private void showFeedbackDialog() 
    {
    	feedbackDialog = new Dialog(this,
				R.style.theme_dialog_translucent);
		feedbackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		feedbackDialog.setContentView(R.layout.feedback_dialog);
		feedbackDialog.setCancelable(false);
		
		Button yesButton = (Button) feedbackDialog.findViewById(R.id.yes_feedback_dialog_btn);
		Button noButton = (Button) feedbackDialog.findViewById(R.id.no_feedback_dialog_btn);
		
		noButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				logEvent("a_vote_later_2nd");
				feedbackDialog.dismiss();
			}
		});
		yesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				logEvent("a_vote_do_2nd");
				// A run counter of -1 makes advanceFeedbackCounter skip counting, so the dialog is
				// not shown again after the user chooses to rate.
				SettingsStore.setRunCounter(MainActivity.this, -1);
				try {
					// The store app's URI is tried first; if no activity handles it the web
					// listing is opened, and if that fails too nothing happens.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=eu.garvivik.flashlight")));
				} 
				catch (ActivityNotFoundException anfe) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=eu.garvivik.flashlight")));
					}
					catch (ActivityNotFoundException anf1) {}
				}
				feedbackDialog.dismiss();
			}
		});
		if (!isFinishing()) 
		{
			logEvent("a_vote");
			feedbackDialog.show();
		}
	}
	
	/**
	 * Counts turn-offs modulo the vote interval and shows the rating dialog when the count wraps
	 * to 0. With interval 5, a stored 4 becomes 5 % 5 = 0 and the dialog is shown; a stored 2
	 * becomes 3 and is kept. With interval 1 every turn-off wraps to 0.
	 */
	private void advanceFeedbackCounter()
	{
		int counter = SettingsStore.getRunCounter(this);
		int voteInterval = SettingsStore.getVoteInterval(getApplicationContext());	
		
		// A zero or negative interval disables the dialog and also keeps the modulo below from
		// dividing by zero.
		if (voteInterval <= 0)
			counter = -1;
		
		// -1 means the feedback dialog is disabled
		if (counter != -1)
		{
			counter++;
			counter = counter % voteInterval; 
		}
		
		SettingsStore.setRunCounter(this, counter);
		
		// Even after a wrap, the dialog still needs the network check to pass.
		if (counter == 0)
    	{
			if (NetworkChecker.isConnected(FlashlightApp.getAppContext()))
				showFeedbackDialog();
    	}
	}
	
	/**
	 * Every event is sent as VIEW_ITEM with the id in ITEM_NAME; nothing is logged before onCreate
	 * sets analytics.
	 */
	private void logEvent(String contentId)
	{
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, contentId);
		if (analytics != null)
			analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
	}
	
	/**
	 * Always stores mode_ in mode, then highlights the matching button; values outside 0 to 4 only
	 * set the field. Images change and the strobe or sos event is logged only when all four
	 * buttons are found.
	 */
	private void updateModeButtons(int mode_)
	{
		ImageView one_btn = (ImageView) findViewById(R.id.one_btn);
		ImageView two_btn = (ImageView) findViewById(R.id.two_btn);
		ImageView three_btn = (ImageView) findViewById(R.id.three_btn);
		ImageView sos_btn = (ImageView) findViewById(R.id.sos_btn);
		
		mode = mode_;
		
		switch (mode)
		{
			case 0:
			{
				// all off
				
				if (one_btn != null && two_btn != null && three_btn != null && sos_btn != null)
				{
					one_btn.setImageDrawable(getResources().getDrawable(R.drawable.one));
					two_btn.setImageDrawable(getResources().getDrawable(R.drawable.two));
					three_btn.setImageDrawable(getResources().getDrawable(R.drawable.three));
					
					sos_btn.setImageDrawable(getResources().getDrawable(R.drawable.sos));
				}
				
				break;
			}
			case 1:
			{
				// one turned on
				if (one_btn != null && two_btn != null && three_btn != null && sos_btn != null)
				{
					one_btn.setImageDrawable(getResources().getDrawable(R.drawable.one_act));
					two_btn.setImageDrawable(getResources().getDrawable(R.drawable.two));
					three_btn.setImageDrawable(getResources().getDrawable(R.drawable.three));
					
					sos_btn.setImageDrawable(getResources().getDrawable(R.drawable.sos));
					logEvent("strobe_1");
				}
				
				break;
			}
			case 2:
			{
				// two turned on
				if (one_btn != null && two_btn != null && three_btn != null && sos_btn != null)
				{
					one_btn.setImageDrawable(getResources().getDrawable(R.drawable.one));
					two_btn.setImageDrawable(getResources().getDrawable(R.drawable.two_act));
					three_btn.setImageDrawable(getResources().getDrawable(R.drawable.three));
					
					sos_btn.setImageDrawable(getResources().getDrawable(R.drawable.sos));
					logEvent("strobe_2");
				}
				
				break;
			}
			case 3:
			{
				// three turned on
				if (one_btn != null && two_btn != null && three_btn != null && sos_btn != null)
				{
					one_btn.setImageDrawable(getResources().getDrawable(R.drawable.one));
					two_btn.setImageDrawable(getResources().getDrawable(R.drawable.two));
					three_btn.setImageDrawable(getResources().getDrawable(R.drawable.three_act));
					
					sos_btn.setImageDrawable(getResources().getDrawable(R.drawable.sos));
					logEvent("strobe_3");
				}
				
				break;
			}
			case 4:
			{
				// sos turned on
				if (one_btn != null && two_btn != null && three_btn != null && sos_btn != null)
				{
					one_btn.setImageDrawable(getResources().getDrawable(R.drawable.one));
					two_btn.setImageDrawable(getResources().getDrawable(R.drawable.two));
					three_btn.setImageDrawable(getResources().getDrawable(R.drawable.three));
					
					sos_btn.setImageDrawable(getResources().getDrawable(R.drawable.sos_act));
					logEvent("sos");
				}
				
				break;
			}
		}
		
	}
	
	/**
	 * Keeps the screen on and forces full brightness for this window only, saving the previous
	 * value first for restoreBrightness.
	 */
	private void setMaxBrightness()
	{
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		originalBrightness  = layoutParams.screenBrightness;
		layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		getWindow().setAttributes(layoutParams);
	}
}
