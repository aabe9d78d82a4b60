/*
 * Base view model that wraps a non-null model object together with the article it sits on, with a
 * read/write lock that subclasses use to guard their own state. The constructor injects the signal
 * factory before returning, so subclass field initializers, which run after this constructor, can
 * already use it.
 */
package com.brironix.subaru.drive.android.folioview.model;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentViewModel<T> {
	public enum DispatchChange { YES, NO }

	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _writeLock = _lock.writeLock();
	protected final Lock _readLock = _lock.readLock();

	@Inject SignalFactory _signalFactory;
	public final T model;
	public final Article article; // the article this overlay is placed on

	public ContentViewModel(T overlay, Article article) {
		// Only the overlay is checked; a null article is accepted.
		if (overlay == null)
			throw new IllegalArgumentException("Overlay must not be null");

		this.model = overlay;
		this.article = article;

		// Inject all signal dependencies
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
}
