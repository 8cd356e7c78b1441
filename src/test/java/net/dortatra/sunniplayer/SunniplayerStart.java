/*
 * Starts the demo app under Robolectric, Android's host here, and does the host's part: launches
 * SunniplayerActivity with the URL of -Durl as the intent's data, reports the surface as the window
 * would, presses Play, lets the polling thread log, presses Seek, destroys the activity and prints
 * Android's log. Run it with: mvn test -Dtest=SunniplayerStart -Durl=URL
 */
package net.dortatra.sunniplayer;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class SunniplayerStart {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		// -Durl must be given, since Uri.parse does not take null.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url")));
		ActivityController<SunniplayerActivity> controller = Robolectric.buildActivity(SunniplayerActivity.class, intent);
		controller.setup();
		SunniplayerActivity activity = controller.get();

		press(activity, "Play");
		// The player sets the surface's size, so the window reports the surface to its callbacks.
		SurfaceView surface = activity.findViewById(R.id.surfaceLay);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Reports the surface at its laid-out size, as the window would after creating it.
		holder.emitSurfaceChanged(PixelFormat.RGBX_8888, surface.getWidth(), surface.getHeight());
		shadowOf(Looper.getMainLooper()).idle();
		// Gives the polling thread real time to log before Seek, because idle does not wait for
		// other threads.
		Thread.sleep(1500);

		press(activity, "Seek");
		// Destroying runs the activity's teardown, so its log lines are printed too.
		controller.pause().stop().destroy();
	}

	private static void press(SunniplayerActivity activity, String word) {
		ArrayList<View> views = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(views, word, View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
