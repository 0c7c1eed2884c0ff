/*
 * Checks with Robolectric that TouchAlarm, once set up, prints its startup message to standard
 * output, shows the activate button and finishes on back.
 */
package com.ralnevel.finder.antitheftalarmpro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchAlarmTest
{
	@Test
	public void opensWithTheMainLayoutAndBackClosesIt()
	{
		// System.out is swapped only around setup and restored in finally, so a failing setup
		// cannot leave later tests printing into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		TouchAlarm activity;
		try
		{
			activity = Robolectric.buildActivity(TouchAlarm.class).setup().get();
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("My Heart Rate is Empty"));
		assertNotNull(activity.findViewById(R.id.btnActive));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
