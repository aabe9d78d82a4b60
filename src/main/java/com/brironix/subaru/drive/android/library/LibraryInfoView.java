/*
 * Shows two optional info texts built from HTML string resources, with their links rewired to
 * report the URL to a listener instead of opening it. onFinishInflate finds each text view, if
 * present, and passes it through setTextViewHTML. That method swaps every URLSpan for a
 * ClickableSpan via makeLinkClickable.
 */
package com.brironix.subaru.drive.android.library;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brironix.subaru.drive.android.R;

public class LibraryInfoView extends LinearLayout {
	
	/**
	 * Read at click time, so it may be set after inflation; while it is null, link clicks do
	 * nothing.
	 */
	private OnLinkClickListener _onLinkClickListener;
	private TextView _signInTextView;
	private TextView _learnMoreTextView;
	
	public interface OnLinkClickListener {
		public void onClick(String url);
	}
	
    public LibraryInfoView(Context context) {
        super(context);
    }
    
    public LibraryInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public LibraryInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setOnLinkClickListener(OnLinkClickListener onLinkClickListener) {
    	_onLinkClickListener = onLinkClickListener;
    }

	@Override
    protected void onFinishInflate() {
		_signInTextView = (TextView)findViewById(R.id.library_info_sign_in_text);
		// Either text view may be absent from the layout; a missing one is skipped.
		if (_signInTextView != null) {
			// LinkMovementMethod routes taps to the clickable spans; without it the links would
			// not react.
			_signInTextView.setMovementMethod(LinkMovementMethod.getInstance());
			String text = getResources().getString(R.string.library_info_sign_in_text);
			setTextViewHTML(_signInTextView, text);
		}
		
		_learnMoreTextView = (TextView)findViewById(R.id.library_info_learn_more_text);
		if (_learnMoreTextView != null) {
			_learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());
			String text = getResources().getString(R.string.library_info_learn_more_text);
			setTextViewHTML(_learnMoreTextView, text);
		}
    }
    
	protected void setTextViewHTML(TextView text, String html) {
		CharSequence sequence = Html.fromHtml(html);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		for(URLSpan span : urls) {
			makeLinkClickable(strBuilder, span);
		}
		text.setText(strBuilder);
	}

	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		// The new span reuses the old span's range and flags so it covers exactly the same text.
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				if (null != _onLinkClickListener) {
					_onLinkClickListener.onClick(span.getURL());
				}
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				// Keeps the link color set by the parent but drops the underline.
				ds.setUnderlineText(false);
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		// Removing the URLSpan stops its own click handling from also opening the URL.
		strBuilder.removeSpan(span);
	}	

}
