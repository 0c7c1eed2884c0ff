/*
 * Runs a motion alarm: once armed, the accelerometer is watched, and a strong enough reading
 * starts a self-reposting 200 ms tick that plays a sound and blinks two images. A code kept in
 * default shared preferences under "Code" gates disarming and leaving through dialogs, and an
 * empty code means no gate. While armed and paused, the activity holds a partial wake lock and
 * re-registers the sensor listener. A screen-off receiver re-registers the listener 500 ms after
 * the screen turns off. The fields mArmed, mAlarmRinging, runnable, handler and alert are shared
 * across the buttons, dialogs and lifecycle callbacks. onCreate must run first, because it sets up
 * the sensor manager and wake lock and seeds the code.
 */
package com.ralnevel.finder.antitheftalarmpro;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class TouchPhoneAlertActivity extends Activity implements SensorEventListener
{

	/**
	 * Used both as the log tag and as the wake lock tag.
	 */
	public static final String TAG = TouchPhoneAlertActivity.class.getName();
	/**
	 * Created in onCreate, acquired in onPause while armed, and released in onResume and
	 * onDestroy.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	Button active, deactive, keyCode, ok, mCancel1, mCancel2, mCancelAlarm, save, okAlarm;
	ImageView  imgOn, imgOff;
	SharedPreferences sharedPreferences;
	public SharedPreferences preferences;
	SensorManager sm;
	TextView tv;
	/**
	 * Set to 1 by the first alarm tick and cleared on each activation; while it is 1, new readings
	 * post no further ticks.
	 */
	int mAlarmRinging = 0;
	/**
	 * Set to 1 by activation and to 0 by disarming; onPause and onDestroy read it to decide on the
	 * wake lock and on the receiver.
	 */
	int mArmed = 0;
	int mListenerRegistered = 0;
	Dialog dialogBox1, dialogBox2, dialogBox3;
	EditText oldPassword, newPassword, confrimNewPassword, passwordExit, passwordAlarm;
	MediaPlayer alert;
	InterstitialAd interstitial;
	/**
	 * Created during construction on the main thread, so alarm ticks run on the main thread, where
	 * they can touch views.
	 */
	Handler handler = new Handler();
	/**
	 * Holds the latest alarm tick, which re-posts itself; disarming and onDestroy pass this same
	 * reference to removeCallbacks.
	 */
	Runnable runnable;

	/**
	 * Registered when the alarm is armed; on screen off it waits 500 ms, then drops and re-adds
	 * the accelerometer listener.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			Log.i(TAG, "onReceive(" + intent + ")");

			// The registered filter carries only this action, so other intents are just logged.
			if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{

				Runnable runnable = new Runnable()
				{
					@Override
					public void run()
					{
				Log.i(TAG, "Runnable executing.");

						unregisterListener();

						registerListener();

						System.out.println("broadcast recivr ====================== ");
					}
				};
				new Handler().postDelayed(runnable, 500);
			}
		}
	};

	/**
	 * Writes synchronously with commit, so a following LoadPreferences on the same key sees the
	 * new value.
	 */
	private void SavePreferences(String key, String value)
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	/**
	 * Rereads the default preferences on every call, so a value saved moments earlier is returned.
	 */
	private String LoadPreferences(String key)
	{
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The default "1" is only read for a key that was never written; onCreate writes "" to
		// such a key, which means no code is set.
		return sharedPreferences.getString(key, "1");
	}


	/**
	 * Registers this activity for accelerometer events at the normal rate and sets the flag to 1.
	 */
	private void registerListener()
	{
		{
			mListenerRegistered = 1;
			sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL); 

		}
	}

	/**
	 * Removes this activity from every sensor it listens to and sets the flag to 0.
	 */
	private void unregisterListener()
	{
		{
			mListenerRegistered = 0;
			sm.unregisterListener(this); 

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);   

		active = (Button) findViewById(R.id.btnActive);
		deactive = (Button) findViewById(R.id.btnDeactive);
		keyCode = (Button) findViewById(R.id.btnKeyCode);
		imgOn = (ImageView) findViewById(R.id.imageOn);
		imgOff = (ImageView) findViewById(R.id.imageOff);

		sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

		// On first launch the key is absent, so "" is written; deactivating then disarms at once,
		// and back leaves without asking.
		if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).contains("Code"))
		{ SavePreferences("Code", "");}

		// Loads an interstitial for later button presses and a banner into the layout.
		LoadInterstitials();
		AdRequest adRequest = new AdRequest.Builder().build();
		AdView adView = (AdView) findViewById(R.id.adView); 
		adView.loadAd(adRequest); 

		active.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				displayInterstitial();

				// Only the deactivate button is visible while armed, so activation cannot be
				// pressed twice in a row.
				active.setVisibility(View.INVISIBLE);
				deactive.setVisibility(View.VISIBLE);

				mArmed = 1;
				// Registered on every activation; deactivation and onDestroy unregister it.
				registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
				// Clearing mAlarmRinging lets the next over-threshold reading start the alarm loop again.
				mAlarmRinging = 0;
				sm = (SensorManager)getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
				// A player left from an earlier activation is released, so only one player is held
				// at a time.
				if (alert != null)
				{alert.release();}
				alert  = MediaPlayer.create(TouchPhoneAlertActivity.this, R.raw.alert);
				// Registers directly rather than through registerListener, so the flag keeps its
				// earlier value here.
				sm.registerListener(TouchPhoneAlertActivity.this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL); 

				System.out.println("activated...............................");

			}
		});

		// With no code set, the alarm is disarmed at once; otherwise the code is asked for through
		// dialogAlarmCode.
		deactive.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{

				if ((LoadPreferences("Code").equals("")))
				{
					mArmed = 0;
					active.setVisibility(View.VISIBLE);
					deactive.setVisibility(View.INVISIBLE);
					// These steps mirror the correct-code branch of dialogAlarmCode: stop sensing,
					// cancel the pending tick, drop the receiver, and stop the sound.
					sm.unregisterListener(TouchPhoneAlertActivity.this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)); 
					handler.removeCallbacks(runnable);
					unregisterReceiver(mReceiver);
					alert.stop();

					System.out.println("Deactivae...............................");
				}

				else 
				{
					dialogAlarmCode();
				}
			}
		});

		// Opens the set-or-change code dialog, then shows an interstitial if one is loaded.
		keyCode.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View arg0) 
			{
				dialogChangeCode();
				displayInterstitial();
			}
		});


	}






	@Override
	protected void onPause() 
	{
		System.out.println("SLEEP ACTIVTY");
		// While armed, sensing is renewed and a partial wake lock keeps the CPU running, so
		// readings keep arriving with the screen off.
		if (mArmed == 1)
		{ 
			registerListener();
			mWakeLock.acquire();
		}
		super.onPause();	
	}

	@Override
	protected void onResume() 
	{
		// Back in front, the wake lock that onPause took is let go.
		if (mWakeLock.isHeld())
		{ mWakeLock.release();}
		super.onResume();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Example: at rest, a reading of (0, 0, 9.81) gives 96.24/96.17 ≈ 1.0007, below the threshold;
	 * a shake reading of (0, 5, 10) gives 125/96.17 ≈ 1.30, which triggers. Because the ratio is
	 * squared, 1.195 equals a magnitude of about 1.093 times standard gravity.
	 */
	public void onSensorChanged(SensorEvent event) { 
		if (event.sensor .getType()== Sensor.TYPE_ACCELEROMETER)
		{ 
			float ax=event.values[0]; 
			float ay=event.values[1]; 
			float az=event.values[2]; 

			// squared magnitude relative to squared standard gravity
			float g = ((ax*ax)+(ay*ay)+(az*az))/96.17039F; 
			System.out.println("event.sensor.getType() == Sensor.TYPE_ACCELEROMETER"+ g);
			if ( g >= 1.195) 
			{

				// Every reading over the threshold sets the music stream to its maximum volume,
				// including while the alarm is already ringing.
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0); 

				// mAlarmRinging becomes 1 only when the first tick runs 200 ms later, so readings in that
				// gap post another runnable and overwrite the field.
				if (mAlarmRinging != 1)
				{

					// Each tick starts playback, marks the alarm as ringing, swaps the two images,
					// and posts itself again after 200 ms. It keeps blinking until removeCallbacks
					// is given this reference.
					runnable = new Runnable()
					{ public void run()

					{
						alert.start();
						mAlarmRinging=1;

						// Whichever image is hidden becomes visible and the other is hidden, so
						// each 200 ms tick flips the pair.
						if(imgOn.getVisibility()==View.INVISIBLE)
						{ imgOff.setVisibility(View.INVISIBLE); imgOn.setVisibility(View.VISIBLE);}
						else { imgOff.setVisibility(View.VISIBLE); imgOn.setVisibility(View.INVISIBLE);}

						handler.postDelayed(runnable, 200); 
					}
					};
					handler.postDelayed(runnable, 200);
				}				
			}
		} 
	}

	/**
	 * Builds the code dialog. When no code is set, the old-code field is hidden and only the new
	 * code and its confirmation are asked for; otherwise all three fields are needed.
	 */
	private void dialogChangeCode()
	{
		dialogBox1 = new Dialog(TouchPhoneAlertActivity.this);
		dialogBox1.setContentView(R.layout.dialog2); 
		dialogBox1.getWindow().setTitleColor(Color.WHITE);
		// Width and height are in pixels, so the dialog's on-screen size depends on the screen
		// density.
		dialogBox1.getWindow().setLayout(600, 850);

		// Looks up the platform's title divider by name and tints it to match the dialog
		// background.
		int divierId = dialogBox1.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		View divider = dialogBox1.findViewById(divierId);
		divider.setBackgroundColor(Color.rgb(204,105,46));

		dialogBox1.getWindow().setBackgroundDrawableResource(R.drawable.dialogbox_bg_strip);


		oldPassword = (EditText)dialogBox1.findViewById(R.id.oldPassword);
		newPassword  = (EditText)dialogBox1.findViewById(R.id.newPassword1);
		confrimNewPassword  = (EditText)dialogBox1.findViewById(R.id.newPassword2);
		save  = (Button)dialogBox1.findViewById(R.id.btnsave);
		mCancel1  = (Button)dialogBox1.findViewById(R.id.btncancel);


		oldPassword.setTextColor(Color.WHITE);
		newPassword.setTextColor(Color.WHITE);
		confrimNewPassword.setTextColor(Color.WHITE);

		if (LoadPreferences("Code").equals("") )
		{oldPassword.setVisibility(View.INVISIBLE);
		dialogBox1.setTitle(R.string.put_your_code); 

		}

		else { oldPassword.setVisibility(View.VISIBLE);
		dialogBox1.setTitle(R.string.change_your_code);}

		mCancel1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				dialogBox1.dismiss();
			}
		});


		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				// The stored code is read again at click time, so the branch follows the code as
				// it is when save is pressed.
				if (LoadPreferences("Code").equals("") )
				{
					// Example: new "1234" and confirmation "" gives "Fill all the Blanks"; "1234"
					// and "1243" gives the mismatch message; "1234" twice saves.
					if (newPassword.getText().toString().equals("") || confrimNewPassword.getText().toString().equals("") )
					{
						Toast.makeText(getApplicationContext(), "Fill all the Blanks", Toast.LENGTH_SHORT).show();

					}

					else if (newPassword.getText().toString().equals(confrimNewPassword.getText().toString()) )
					{
						SavePreferences("Code", confrimNewPassword.getText().toString());
						Toast.makeText(getApplicationContext(), "Saved ", Toast.LENGTH_SHORT).show();
						dialogBox1.dismiss();
					}

					else if (!newPassword.getText().toString().equals(confrimNewPassword.getText().toString()))
					{
						Toast.makeText(getApplicationContext(), "New code is not matching", Toast.LENGTH_SHORT).show();
					}
				}

				else if (!LoadPreferences("Code").equals("") )
				{
					if (oldPassword.getText().toString().equals("") || newPassword.getText().toString().equals("") || confrimNewPassword.getText().toString().equals("") )
					{
						Toast.makeText(getApplicationContext(), "Fill all the Blanks", Toast.LENGTH_SHORT).show();
					}

					else if (newPassword.getText().toString().equals(confrimNewPassword.getText().toString()) && oldPassword.getText().toString().equals(LoadPreferences("Code")))
					{
						SavePreferences("Code", confrimNewPassword.getText().toString());
						Toast.makeText(getApplicationContext(), "Saved ", Toast.LENGTH_SHORT).show();
						dialogBox1.dismiss();
					}

					else if (!oldPassword.getText().toString().equals(LoadPreferences("Code")))
					{
						Toast.makeText(getApplicationContext(), "Old code is incorrect", Toast.LENGTH_SHORT).show();
					}

					else if (!newPassword.getText().toString().equals(confrimNewPassword.getText().toString()))
					{
						Toast.makeText(getApplicationContext(), "New code is not matching", Toast.LENGTH_SHORT).show();					
					}
				}

			}
		});

		dialogBox1.show();
	}


	/**
	 * A matching code calls finish(), so onDestroy then stops the alarm, the sensor and the
	 * receiver; cancel only closes the dialog.
	 */
	private void dialogExitCode()
	{
		dialogBox2 = new Dialog(TouchPhoneAlertActivity.this);
		dialogBox2.setTitle(R.string.enter_your_code_to_exit); 
		dialogBox2.setContentView(R.layout.dialog_code);
		dialogBox2.getWindow().setTitleColor(Color.WHITE);
		dialogBox2.getWindow().setLayout(600, 600);
		int divierId = dialogBox2.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		View divider = dialogBox2.findViewById(divierId);
		divider.setBackgroundColor(Color.rgb(204,105,46));
		dialogBox2.getWindow().setBackgroundDrawableResource(R.drawable.dialogbox_bg_strip);


		passwordExit  = (EditText)dialogBox2.findViewById(R.id.passwordExit);
		ok  = (Button)dialogBox2.findViewById(R.id.btnOk);
		mCancel2  = (Button)dialogBox2.findViewById(R.id.btnCancel);

		passwordExit.setTextColor(Color.WHITE);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				// The comparison is exact string equality, so case and spaces must match the saved
				// code.
				if (LoadPreferences("Code").equals(passwordExit.getText().toString()))
				{   
					finish();

				} 

				else 
				{
					Toast.makeText(getApplicationContext(), "Incorrect Code", Toast.LENGTH_SHORT).show();
				}
			}
		});

		mCancel2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				dialogBox2.dismiss();
			}
		});

		dialogBox2.show();
	}

	/**
	 * Asks for the code to disarm; a match runs the same disarm steps as the deactivate button's
	 * no-code branch and then closes the dialog.
	 */
	private void dialogAlarmCode()
	{
		dialogBox3 = new Dialog(TouchPhoneAlertActivity.this);
		dialogBox3.setTitle(R.string.enter_your_code); 
		dialogBox3.setContentView(R.layout.dialog_alarm);
		dialogBox3.getWindow().setTitleColor(Color.WHITE);
		dialogBox3.getWindow().setLayout(600, 600);
		int divierId = dialogBox3.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		View divider = dialogBox3.findViewById(divierId);
		divider.setBackgroundColor(Color.rgb(204,105,46));
		dialogBox3.getWindow().setBackgroundDrawableResource(R.drawable.dialogbox_bg_strip);


		passwordAlarm  = (EditText)dialogBox3.findViewById(R.id.passwordAlarm);
		okAlarm  = (Button)dialogBox3.findViewById(R.id.btnOkAlarm);
		mCancelAlarm  = (Button)dialogBox3.findViewById(R.id.btnCancelAlarm);
		passwordAlarm.setTextColor(Color.WHITE);
		okAlarm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{

				if (LoadPreferences("Code").equals(passwordAlarm.getText().toString()))
				{ 
					mArmed = 0;
					active.setVisibility(View.VISIBLE);
					deactive.setVisibility(View.INVISIBLE);
					sm.unregisterListener(TouchPhoneAlertActivity.this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)); 
					handler.removeCallbacks(runnable);
					unregisterReceiver(mReceiver);
					alert.stop();
					System.out.println("Deactivae...............................");
					dialogBox3.dismiss();
				}

				else 
				{ Toast.makeText(getApplicationContext(), "Incorrect Code", Toast.LENGTH_SHORT).show();}

			}
		});

		mCancelAlarm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				dialogBox3.dismiss();
			}
		});

		dialogBox3.show();
	}

	/**
	 * Each call makes a fresh interstitial and requests an ad; closing an ad calls this again, so
	 * a new ad loads for the next display.
	 */
	public void LoadInterstitials()
	{
		interstitial = new InterstitialAd(TouchPhoneAlertActivity.this);
		interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
		interstitial.setAdListener(new AdListener() 
		{
			@Override
			public void onAdClosed()
			{  
				LoadInterstitials();
				super.onAdClosed();	
			}
		});

	}






	//Invoke displayInterstitial() when you are ready to display an interstitial.
	public void displayInterstitial() 
	{ if (interstitial.isLoaded())
	{

		// When no ad has finished loading yet, nothing is shown and the calling button's action
		// still goes ahead.
		interstitial.show();

	}
	}

	@Override
	public void onBackPressed()
	{

		// Exits directly when no code is set, or asks for the code otherwise; onDestroy stops the
		// alarm once the activity is gone.
		if (LoadPreferences("Code").equals(""))
		{ super.onBackPressed();}

		else 
		{
			dialogExitCode();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Leaving stops the alarm tick, the sensor and the screen-off receiver, and lets the wake
		// lock and the player go.
		handler.removeCallbacks(runnable);
		sm.unregisterListener(this);
		// mArmed is 1 only between an activation, which registers the receiver, and a disarm,
		// which unregisters it, so this call pairs with that registration.
		if (mArmed == 1 )
		{unregisterReceiver(mReceiver);}
		if (mWakeLock.isHeld())
		{ mWakeLock.release();}
		// alert is null when the alarm was never activated, since the player is only created on
		// activation.
		if (alert != null)
		{alert.release();}
		super.onDestroy();
	}
}
