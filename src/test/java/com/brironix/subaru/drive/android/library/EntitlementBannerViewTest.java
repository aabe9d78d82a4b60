/*
 * Opens the page from a test asset folder named banner and looks for an EntitlementBannerView. It
 * checks that the launcher shows the native library fragment and that the banner view is visible.
 * The banner's first loaded URL is the asset page, and the view answers on the library bridge with
 * authenticationService reporting no signed-in user.
 */
package com.brironix.subaru.drive.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.NativeLibraryFragment;
import com.brironix.subaru.drive.android.jsapi.LibraryPage;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibraryPage.Recorder.class)
public class EntitlementBannerViewTest {

	private LocalServer _server;

	@Before
	public void setUp() throws Exception {
		_server = AppRun.startServer();
		AppRun.setUpHost(false);
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	@Test
	public void theNativeLibraryShowsTheBannerPageOnTheLibraryBridge() throws Exception {
		// Only assets/banner/index.html is written, so no library page asset exists for this run.
		LibraryPage banner = LibraryPage.open("banner", EntitlementBannerView.class);
		assertTrue(banner.activity.getFragmentManager().findFragmentByTag("libraryFragmentTag") instanceof NativeLibraryFragment);
		assertEquals(View.VISIBLE, banner.view.getVisibility());
		// Index 0 is the first URL the view loaded.
		assertEquals("file:///android_asset/banner/index.html", ((LibraryPage.Recorder) Shadow.extract(banner.view)).urls.get(0));
		assertNotNull(banner.find("authenticationService", "\"isUserAuthenticated\":false"));
	}
}
