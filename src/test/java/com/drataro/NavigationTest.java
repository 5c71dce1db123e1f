/*
 * Checks the guide shown on the first launch in Robolectric: its flipper stays in range when
 * swiped past either end, its start text opens login, and a second launch goes straight to login.
 */
package com.drataro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ViewFlipper;

import com.drataro.activities.LoginActivity;
import com.drataro.activities.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	@Test
	public void firstLaunchShowsTheGuideWhoseStartLeadsToLoginAndALaterLaunchSkipsIt() {
		Host host = new Host();
		assertTrue(host.launch() instanceof NavigationActivity);
		ViewFlipper flipper = (ViewFlipper) host.top().findViewById(R.id.navigation_flipper);
		// A back swipe on the first page must not wrap, so page 0 is expected.
		host.swipe(300);
		assertEquals(0, flipper.getDisplayedChild());
		host.swipe(-300);
		host.swipe(-300);
		host.swipe(-300);
		host.swipe(-300);
		// Four forward swipes from page 0 stop at 3, the last page, without wrapping.
		assertEquals(3, flipper.getDisplayedChild());
		host.swipe(300);
		assertEquals(2, flipper.getDisplayedChild());
		host.swipe(-300);
		host.clickText(START);
		assertTrue(host.top() instanceof LoginActivity);

		assertTrue(new Host().launch() instanceof LoginActivity);
	}

	static final String START = "开始使用";
}
