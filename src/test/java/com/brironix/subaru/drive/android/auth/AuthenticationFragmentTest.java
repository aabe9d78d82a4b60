/*
 * Drives the library screen's sign-in dialog end to end under Robolectric. The test builds a
 * LibraryRun on the sample library and opens the dialog from the options menu. It then types user
 * ids and passwords into the dialog's fields and checks the error label, the priced folio's
 * "Owned" text, the model's signed-in flag and the menu item's title. The helpers share the run
 * and dialog fields, so they only work once the test has set both.
 */
package com.brironix.subaru.drive.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.LibraryRun;
import com.brironix.subaru.drive.android.R;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationFragmentTest {

	private LibraryRun run;
	/**
	 * Taken from the fragment tagged "authDialog" after the menu click; signIn and waitForError
	 * read their views from it.
	 */
	private Dialog dialog;

	@After
	public void stopServer() {
		run.stop();
	}

	private void signIn(String userId, String password) {
		((TextView) dialog.findViewById(R.id.auth_userid_value)).setText(userId);
		((TextView) dialog.findViewById(R.id.auth_password_value)).setText(password);
		// Only triggers the sign-in; callers wait for its outcome with waitForError or
		// waitForPricedFolioShown.
		dialog.findViewById(R.id.auth_signin_button).performClick();
	}

	private void waitForError(final String message) throws Exception {
		// Polls until the whole label text equals the message, so a partial match keeps waiting.
		LibraryRun.waitFor(() -> ((TextView) dialog.findViewById(R.id.auth_error_label)).getText().toString().equals(message));
	}

	/** The priced sample folio, to which the reader is entitled, shows while the reader is signed in. */
	private void waitForPricedFolioShown(final boolean shown) throws Exception {
		// Also requires no state-changing operation in progress, so the library has settled before
		// the caller reads isSignedIn or the menu.
		LibraryRun.waitFor(() -> AppRun.visibleTexts(run.activity.getWindow().getDecorView()).contains("Owned") == shown
				&& run.model.getCurrentStateChangingOperation() == null);
	}

	private String signInMenuTitle() {
		// Forces the menu to be rebuilt, so the title matches the current sign-in state rather
		// than the one at the last rebuild.
		run.activity.invalidateOptionsMenu();
		return shadowOf(run.activity).getOptionsMenu().findItem(R.id.sign_in_menu_item).getTitle().toString();
	}

	@Test
	public void signInThroughTheDialogThenSignOut() throws Exception {
		run = new LibraryRun(AppRun.SAMPLE_LIBRARY);
		assertEquals("Sign In", signInMenuTitle());
		shadowOf(run.activity).clickMenuItem(R.id.sign_in_menu_item);
		dialog = ((AuthenticationFragment) run.activity.getFragmentManager().findFragmentByTag("authDialog")).getDialog();
		assertTrue(dialog.isShowing());

		// The dialog stays open after each failure, so the same fields are reused for the next
		// attempt.
		signIn("", "reader-pass");
		waitForError("Please enter your user name.");
		signIn("reader@example.com", "wrong");
		waitForError("Sign in was not successful. Check your user name and password.");
		signIn("reader@example.com", "reader-pass");
		waitForPricedFolioShown(true);
		assertFalse(dialog.isShowing());
		assertTrue(run.model.isSignedIn());
		assertEquals("Sign Out", signInMenuTitle());

		// While signed in, the same menu item signs out.
		shadowOf(run.activity).clickMenuItem(R.id.sign_in_menu_item);
		waitForPricedFolioShown(false);
		assertFalse(run.model.isSignedIn());
		assertEquals("Sign In", signInMenuTitle());
	}
}
