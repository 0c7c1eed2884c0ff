/*
 * Drives TouchPhoneAlertActivity through Robolectric: each test launches it with start, which can
 * first store a code in default shared preferences, then clicks its buttons, feeds fake
 * accelerometer readings, fills the code dialogs and advances the main looper clock to watch
 * blinking and delayed work. State lives in per-test fields: the shadowed sensor manager, the one
 * registered accelerometer, and the controller and activity that start sets. setUp runs before
 * start so the sensor and the alert sound exist when the activity is created, and every view
 * helper needs start to have run.
 */
package com.ralnevel.finder.antitheftalarmpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TouchPhoneAlertActivityTest
{
	Application app = RuntimeEnvironment.getApplication();
	SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * Made through the shadow because Sensor has no public constructor; the same instance is
	 * registered in setUp and set on every event in move.
	 */
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	ActivityController<TouchPhoneAlertActivity> controller;
	TouchPhoneAlertActivity activity;

	@Before
	public void setUp()
	{
		// Registering it makes the sensor manager hand this accelerometer out as the default one
		// of its type.
		shadowOf(sm).addSensor(accelerometer);
		// ShadowMediaPlayer needs media info for a source before it can use it; this entry matches
		// the android.resource URI of R.raw.alert and gives it a 500 ms duration with no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alert),
				new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	private void start(String code)
	{
		// With null nothing is written, so a fresh test has no code stored; a given code is
		// committed before setup so the activity sees it from the start.
		if (code != null)
		{
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Code", code).commit();
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs create, start, post-create and resume and makes the activity visible.
		controller = Robolectric.buildActivity(TouchPhoneAlertActivity.class, launch).setup();
		activity = controller.get();
	}

	private View view(int id)
	{
		return activity.findViewById(id);
	}

	private void idle(long millis)
	{
		// Advances the main looper's clock and runs whatever falls due; in
		// armedActivityKeepsGuardingInTheBackground, idle(499) then idle(1) pins delayed work to
		// exactly 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void move(float z)
	{
		// Sends x = 0, y = 0 and the given z to every registered listener, so only z varies
		// between calls; the timestamp is fixed at 1.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {0, 0, z}).setTimestamp(1).build());
	}

	private Dialog dialog(String title)
	{
		// Fails with a null pointer if no dialog was shown; the title is read from the shadow
		// because Dialog has no public getter for it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, ((ShadowDialog) Shadow.extract(dialog)).getTitle().toString());
		return dialog;
	}

	private void enter(Dialog dialog, int button, int[] fields, String... texts)
	{
		// texts is matched to fields by index and needs at least as many entries; an empty fields
		// array just presses the button, as the cancel steps do.
		for (int i = 0; i < fields.length; i++)
		{
			((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
		}
		dialog.findViewById(button).performClick();
	}

	private String code()
	{
		return PreferenceManager.getDefaultSharedPreferences(app).getString("Code", null);
	}

	private boolean armed()
	{
		// Armed means the activity is a sensor listener and the buttons are swapped: deactivate
		// shown, activate hidden.
		return shadowOf(sm).hasListener(activity) && view(R.id.btnDeactive).getVisibility() == View.VISIBLE
				&& view(R.id.btnActive).getVisibility() == View.INVISIBLE;
	}

	private boolean blinking()
	{
		// Each call moves time on by 200 ms; true means imageOn toggled in that window, and a
		// still image gives false.
		int before = view(R.id.imageOn).getVisibility();
		idle(200);
		return view(R.id.imageOn).getVisibility() != before;
	}

	@Test
	public void startShowsTheMainScreenWithNoCode()
	{
		start(null);
		assertEquals(TouchPhoneAlertActivity.class.getName(), activity.getIntent().getComponent().getClassName());
		assertEquals(View.VISIBLE, view(R.id.btnActive).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.btnDeactive).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.btnKeyCode).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.imageOff).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.imageOn).getVisibility());
		assertTrue(view(R.id.adView).isShown());
		// With no code stored the activity saves an empty string, and start("1") then shows an
		// existing code is left as it is.
		assertEquals("", code());
		start("1");
		assertEquals("1", code());
	}

	@Test
	public void activateArms()
	{
		start(null);
		view(R.id.btnActive).performClick();
		assertTrue(armed());
		// Arming also registers a receiver for screen-off broadcasts.
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
		assertFalse(activity.alert.isPlaying());
	}

	@Test
	public void motionSoundsTheAlarmAndBlinksWhileRestDoesNothing()
	{
		start(null);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Volume starts at 1 so that raising it to the stream maximum on alarm can be seen.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		view(R.id.btnActive).performClick();
		// 9.8 is the reading at rest under gravity and 10.7 still sets nothing off, while 10.8
		// does, so the trigger lies between 10.7 and 10.8.
		move(9.8f);
		move(10.7f);
		assertFalse(blinking());
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(activity.alert.isPlaying());

		move(10.8f);
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(blinking());
		// After one 200 ms step imageOff is hidden and after the next it is back, so the two
		// images alternate while imageOn blinks.
		assertEquals(View.INVISIBLE, view(R.id.imageOff).getVisibility());
		assertTrue(activity.alert.isPlaying());
		assertTrue(blinking());
		assertEquals(View.VISIBLE, view(R.id.imageOff).getVisibility());
	}

	@Test
	public void deactivateWithoutCodeDisarmsAtOnce()
	{
		start(null);
		view(R.id.btnActive).performClick();
		move(12);
		assertTrue(blinking());
		// Kept so that re-arming can show the old player was released (state END), not just
		// stopped.
		MediaPlayer first = activity.alert;
		view(R.id.btnDeactive).performClick();
		assertFalse(shadowOf(sm).hasListener(activity));
		assertFalse(first.isPlaying());
		assertEquals(View.VISIBLE, view(R.id.btnActive).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.btnDeactive).getVisibility());
		assertFalse(blinking());
		// Once disarmed, a screen-off broadcast plus the 500 ms delay must not register the
		// listener again.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(500);
		assertFalse(shadowOf(sm).hasListener(activity));
		view(R.id.btnActive).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
	}

	@Test
	public void deactivateWithCodeAsksForIt()
	{
		start("1234");
		view(R.id.btnActive).performClick();
		int[] field = {R.id.passwordAlarm};
		view(R.id.btnDeactive).performClick();
		Dialog dialog = dialog("Enter your code");
		// A wrong code toasts but leaves the dialog open and the alarm armed, so the same dialog
		// takes the cancel click.
		enter(dialog, R.id.btnOkAlarm, field, "0000");
		assertEquals("Incorrect Code", ShadowToast.getTextOfLatestToast());
		assertTrue(armed());
		enter(dialog, R.id.btnCancelAlarm, new int[0]);
		assertFalse(dialog.isShowing());
		assertTrue(armed());

		view(R.id.btnDeactive).performClick();
		dialog = dialog("Enter your code");
		enter(dialog, R.id.btnOkAlarm, field, "1234");
		assertFalse(dialog.isShowing());
		assertFalse(shadowOf(sm).hasListener(activity));
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
		assertEquals(View.VISIBLE, view(R.id.btnActive).getVisibility());
	}

	@Test
	public void firstCodeNeedsBothFieldsEqual()
	{
		start(null);
		int[] fields = {R.id.newPassword1, R.id.newPassword2};
		view(R.id.btnKeyCode).performClick();
		Dialog dialog = dialog("Put your code");
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.oldPassword).getVisibility());
		// Each failed save keeps the dialog open and stores nothing, so the same dialog takes the
		// next attempt.
		enter(dialog, R.id.btnsave, fields, "1234", "");
		assertEquals("Fill all the Blanks", ShadowToast.getTextOfLatestToast());
		enter(dialog, R.id.btnsave, fields, "1234", "4321");
		assertEquals("New code is not matching", ShadowToast.getTextOfLatestToast());
		assertEquals("", code());
		enter(dialog, R.id.btnsave, fields, "1234", "1234");
		// The toast text ends with a space.
		assertEquals("Saved ", ShadowToast.getTextOfLatestToast());
		assertEquals("1234", code());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void changingTheCodeNeedsTheOldOne()
	{
		start("1234");
		int[] fields = {R.id.oldPassword, R.id.newPassword1, R.id.newPassword2};
		view(R.id.btnKeyCode).performClick();
		Dialog dialog = dialog("Change your code");
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.oldPassword).getVisibility());
		// The old code is checked first: a wrong one fails even though both new entries match.
		enter(dialog, R.id.btnsave, fields, "9999", "5678", "5678");
		assertEquals("Old code is incorrect", ShadowToast.getTextOfLatestToast());
		enter(dialog, R.id.btnsave, fields, "1234", "5678", "8765");
		assertEquals("New code is not matching", ShadowToast.getTextOfLatestToast());
		enter(dialog, R.id.btnsave, fields, "1234", "5678", "5678");
		assertEquals("5678", code());
		assertFalse(dialog.isShowing());

		view(R.id.btnKeyCode).performClick();
		dialog = dialog("Change your code");
		enter(dialog, R.id.btncancel, new int[0]);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void backWithoutCodeStopsTheBlinkingAndFinishes()
	{
		start(null);
		view(R.id.btnActive).performClick();
		move(12);
		assertTrue(blinking());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// Under Robolectric, finishing does not run the rest of the lifecycle, so the controller
		// drives pause, stop and destroy before cleanup is checked.
		controller.pause().stop().destroy();
		assertFalse(blinking());
		assertFalse(shadowOf(sm).hasListener(activity));
	}

	@Test
	public void backWithCodeAsksForIt()
	{
		start("1234");
		int[] field = {R.id.passwordExit};
		view(R.id.btnActive).performClick();
		// A pause-resume cycle while armed must leave the alarm working, as the blinking checked
		// after cancel shows.
		controller.pause().resume();
		move(12);
		activity.onBackPressed();
		Dialog dialog = dialog("Enter your code to exit");
		enter(dialog, R.id.btnOk, field, "0000");
		assertEquals("Incorrect Code", ShadowToast.getTextOfLatestToast());
		enter(dialog, R.id.btnCancel, new int[0]);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		assertTrue(blinking());

		activity.onBackPressed();
		enter(dialog("Enter your code to exit"), R.id.btnOk, field, "1234");
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		assertFalse(blinking());
		assertFalse(shadowOf(sm).hasListener(activity));
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
		// After destroy the wake lock must have been let go.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void armedActivityKeepsGuardingInTheBackground()
	{
		start(null);
		controller.pause().resume();
		// A wake lock must already exist here for getLatestWakeLock to return, and it is not held
		// while unarmed.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		view(R.id.btnActive).performClick();
		// The test removes the listener itself, so the registration seen after pause comes from
		// pausing while armed, which also takes the wake lock.
		sm.unregisterListener(activity);
		controller.pause();
		assertTrue(shadowOf(sm).hasListener(activity));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		sm.unregisterListener(activity);
		// Screen off puts the listener back only after 500 ms: at 499 ms it is still absent, at
		// 500 ms it is registered.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(499);
		assertFalse(shadowOf(sm).hasListener(activity));
		idle(1);
		assertTrue(shadowOf(sm).hasListener(activity));
		controller.resume();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void interstitialIsShownOnActivateAndCodeAndLoadedAnew()
	{
		start(null);
		// The stub banner shows this text once loadAd has run.
		assertEquals("Ad", ((TextView) view(R.id.adView)).getText().toString());
		InterstitialAd first = activity.interstitial;
		assertTrue(first.isLoaded());
		// The stub's show() clears loaded and calls onAdClosed at once, and the activity answers
		// with a new, loaded interstitial; the code button does the same.
		view(R.id.btnActive).performClick();
		assertFalse(first.isLoaded());
		InterstitialAd second = activity.interstitial;
		assertNotSame(first, second);
		assertTrue(second.isLoaded());
		view(R.id.btnKeyCode).performClick();
		assertFalse(second.isLoaded());
		assertTrue(activity.interstitial.isLoaded());
	}
}
