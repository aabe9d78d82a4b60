/*
 * Inflates the library header layout and hooks a listener that records each URL it is handed. It
 * then checks that the sign-in text carries exactly one clickable link, and that clicking the link
 * passes its URL to that listener.
 */
package com.brironix.subaru.drive.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.brironix.subaru.drive.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryInfoViewTest {

	@Test
	public void libraryHeaderShowsSignInTextWhoseLinkReachesTheListener() {
		LibraryInfoView view = (LibraryInfoView) LayoutInflater.from(RuntimeEnvironment.getApplication())
				.inflate(R.layout.library_header, null);
		final List<String> clicked = new ArrayList<String>();
		view.setOnLinkClickListener(new LibraryInfoView.OnLinkClickListener() {
			@Override
			public void onClick(String url) {
				clicked.add(url);
			}
		});

		TextView signIn = (TextView) view.findViewById(R.id.library_info_sign_in_text);
		Spanned text = (Spanned) signIn.getText();
		assertTrue(text.toString().contains("Sign in"));
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(1, links.length);

		// Calling the span's onClick directly does what a tap on the link does, so the listener's
		// list must then start with the sign-in URL.
		links[0].onClick(signIn);
		assertEquals("acv:signIn", clicked.get(0));
	}
}
