/*
 * Gives content access to its IPlayable delegate.
 */
package com.brironix.subaru.drive.android.content;

import com.brironix.subaru.drive.android.content.delegates.IPlayable;

public interface IPlayableContent {
	public IPlayable getPlayDelegate();
}
