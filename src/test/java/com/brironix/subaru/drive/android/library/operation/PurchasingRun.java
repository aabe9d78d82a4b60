package com.brironix.subaru.drive.android.library.operation;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.library.model.LibraryViewModel;
import com.brironix.subaru.drive.android.model.Folio;

import java.util.List;

import localserver.LocalServer;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The library screen of the started app, with the stand-in server, mounted storage and the stand-in stores selling
 * the sample catalogue, showing the priced sample folio at its store price.
 */
public final class PurchasingRun {

	public final LocalServer server;
	final ActivityController<Activity> controller;
	public final Activity activity;

	public PurchasingRun() throws Exception {
		server = AppRun.startServer();
		AppRun.setUpHost(false);
		controller = AppRun.launch();
		activity = controller.get();
		// Waits up to 20 seconds for the priced cover. On failure it lists the visible texts to
		// show what the screen showed instead.
		if (!AppRun.idleUntil(() -> cover("$1.99") != null, 20000)) {
			throw new AssertionError("No priced cover: " + texts());
		}
	}

	/** The priced sample folio's cover while its detail line reads so. */
	public View cover(String detail) {
		// Covers are matched by content description: the title, the issue name, then the detail
		// line, for example "$1.99", "Owned" or "Paused".
		return find(activity.getWindow().getDecorView(), "Sample Magazine Priced Sample Issue " + detail);
	}

	Folio folio() {
		// Looked up afresh on each call from the displayable folios. Returns null when the priced
		// folio isn't shown.
		for (Folio folio : MainApplication.getApplication().getApplicationGraph().get(LibraryViewModel.class).getDisplayableFolios()) {
			if (folio.getId().equals("sample-priced")) {
				return folio;
			}
		}
		return null;
	}

	public boolean purchaseEnded() {
		// The purchase is over once the folio no longer has a state-changing operation.
		return folio().getCurrentStateChangingOperation() == null;
	}

	List<String> texts() {
		return AppRun.visibleTexts(activity.getWindow().getDecorView());
	}

	/** Whether the last dialog shown is showing this message. */
	static boolean alerts(String message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing counts, so an alert that was dismissed doesn't
		// match.
		return dialog != null && dialog.isShowing() && AppRun.visibleTexts(dialog.getWindow().getDecorView()).contains(message);
	}

	private static View find(View view, String description) {
		// String.valueOf turns a missing description into "null", so views without a description
		// never match.
		if (description.equals(String.valueOf(view.getContentDescription()))) {
			return view;
		}
		// Searches depth first, and the first match in child order wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), description);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
