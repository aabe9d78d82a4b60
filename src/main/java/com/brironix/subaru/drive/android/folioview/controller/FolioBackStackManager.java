/*
 * Tracks a reader's history of places in a folio so the reader can step back to where they were
 * before. Scroll-change signals from the folio and from horizontal articles call
 * saveCurrentReadingPosition, which decides whether the new place differs enough from the top of a
 * bounded stack to push a new entry. goBackToLastSavedLocation pops the current entry and scrolls
 * the article and the folio to the one below it. Every scroll this class causes carries itself as
 * sender, so its own handlers ignore those changes. Two signals tell listeners when a position is
 * saved and when the reader has gone back.
 */
package com.brironix.subaru.drive.android.folioview.controller;

import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.LayoutType;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.PropertyChange;
import com.brironix.subaru.drive.android.model.ScrollPosition;
import com.brironix.subaru.drive.android.signal.ChangeSignalMessage;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;

import java.util.List;
import java.util.Stack;

public class FolioBackStackManager {
	/**
	 * Sentinel compared by reference in goBackToLastSavedLocation, so an entry skips restoring the
	 * article scroll only while its articlePosition still holds this exact object.
	 */
	private static final ScrollPosition DEFAULT_ARTICLE_POSITION = new ScrollPosition(-1, -1, -1, -1);

    FolioViewUtils _folioViewUtils;
	private Folio _folio = null;

	/**
	 * The top is the position the reader is at now and the entries below it are earlier places;
	 * saveReadingPosition caps the size at 26.
	 */
	private Stack<ReadingPosition> _readingPositions = new Stack<ReadingPosition>();

	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			// Scrolls that this manager makes while going back must not be recorded, or restoring
			// a position would push it again as a new entry.
			if (message.getSender() != FolioBackStackManager.this) {
				saveCurrentReadingPosition();
			}
		}
	};

	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _horizontalArticlePositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			if (message.getSender() != FolioBackStackManager.this) {
				saveCurrentReadingPosition();
			}
		}
	};

	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Article>> message) {
			// Only the first manifest-loaded change in a batch is handled, so one message calls
			// parsedArticle at most once.
			for (PropertyChange<Article> change : message){
				if (change.getPropertyName().equals("isArticleManifestLoaded")) {
					parsedArticle(change.getChangedObject());
					break;
				}
			}
		}
	};

	private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
	private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;
	
	public Signal<Void> getNewPositionSavedSignal() {
		return _newPositionSavedSignal;
	}

	/**
	 * Dispatched after navigating back to a saved reading position.
	 * @return navigated back signal
	 */
	public SignalFactory.SignalImpl<Void> getNavigatedBackSignal() {
		return _navigatedBackSignal;
	}

	FolioBackStackManager(
			Folio folio,
			SignalFactory signalFactory,
            FolioViewUtils folioViewUtils) {
		// _folioViewUtils must be assigned before the loop below, which uses it for every article
		// whose manifest is already loaded.
		if (folio == null) {
			throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");
		}
        _folioViewUtils = folioViewUtils;
		_newPositionSavedSignal = signalFactory.createSignal();
		_navigatedBackSignal = signalFactory.createSignal();

		_folio = folio;
		_folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);
		for (Article article : _folio.getArticles()) {
			article.getChangedSignal().add(_changeHandler);
			// Articles without a loaded manifest are handled later by parsedArticle, when
			// _changeHandler sees their isArticleManifestLoaded change.
			if (article.isArticleManifestLoaded()){
				if (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
					article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
				}

				// Only the article the folio is focused on seeds the stack with the reader's
				// starting position.
				if (_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex()) {
					saveCurrentReadingPosition();
				}
			}
		}
	}

	private void parsedArticle(Article article) {

		if (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
			article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
		}

		if (_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex()) {
			saveCurrentReadingPosition();
		}
	}

	private void saveReadingPosition(ReadingPosition pos) {
		_readingPositions.push(pos);
		// keep at most 26 positions, dropping the oldest
		if (_readingPositions.size() > (int)('z' - 'a' + 1)) {
			// On a Stack, index 0 is the bottom, so the 27th push drops the oldest entry.
			_readingPositions.remove(0);
		}
		// Listeners hear about a save only once there are at least two entries, that is, once
		// going back has become possible.
		if (canGoToPreviousReadingPosition()) {
			_newPositionSavedSignal.dispatch(null);
		}
	}

	private void saveCurrentReadingPosition() {
		ReadingPosition readingPos;
		boolean saveNewReadingPosition = false;
		// With an empty stack the entry is seeded from the current folio position, so the previous
		// and current article indexes match and a save is forced unless a later rule clears it.
		if (_readingPositions.isEmpty()) {
			readingPos = new ReadingPosition();
			readingPos.folioPosition = _folio.getScrollPosition();
			saveNewReadingPosition = true;
		}
		else {
			readingPos = _readingPositions.peek();
		}
		ScrollPosition lastFolioPos = readingPos.folioPosition;
		int previousArticleIndex = lastFolioPos.getFocusIndex();
		int currentArticleIndex = _folio.getScrollPosition().getFocusIndex();

		ReadingPosition newReadingPos = new ReadingPosition();
		newReadingPos.folioPosition = lastFolioPos;

        Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);

		// A right-bound folio still at its beginning is never recorded.
		if (_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(lastFolioPos)) {
			saveNewReadingPosition = false;
		} else if (currentArticleIndex != previousArticleIndex) {
			// Folio offsets are whole pages: article 3 in a folio 768 wide gives offset 2304, and
			// the first, last and focus indexes are all 3.
			int articleOffset = currentArticleIndex * folioDimensions.width;
			newReadingPos.folioPosition = new ScrollPosition(articleOffset, currentArticleIndex, currentArticleIndex, currentArticleIndex);
			saveNewReadingPosition = true;
		}

		Article current = _folio.getArticles().get(currentArticleIndex);
		// The portrait policy is read whatever the orientation, and a null policy cancels any save
		// decided above, even one caused by a change of article.
		LayoutType layoutType = current.getPortraitLayoutPolicy();
		boolean isHorizontal = false;
		if (layoutType != null){
			isHorizontal = layoutType == LayoutType.HORIZONTAL;
		} else {
			saveNewReadingPosition = false;
		}

		if (isHorizontal) {

			// save a new article position only once the visible pages
			// have moved entirely past the last saved page
			int lastArticlePos = readingPos.articlePosition.getFirstIndex();
			ScrollPosition curArticleReadPos = current.getScrollPosition();
			int firstArticlePos =  curArticleReadPos.getFirstIndex();
			int lastVisibleArticlePos =  curArticleReadPos.getLastIndex();

			if (!_folio.isRightBinding() || !ScrollPosition.BEGINNING.equals(curArticleReadPos)) {
				// Going backwards, for example from saved page 6 to visible pages 3 and 4, records
				// page 4 (the right edge of the spread) at offset 4 times the folio width.
				if (firstArticlePos < lastArticlePos && lastVisibleArticlePos < lastArticlePos) {
					// we want to distinguish between saving the middle or left-most part of a
					// double-page when moving backwards.
					int articleOffset = lastVisibleArticlePos * folioDimensions.width;
					newReadingPos.articlePosition = new ScrollPosition(articleOffset, lastVisibleArticlePos, lastVisibleArticlePos, lastVisibleArticlePos);
					saveNewReadingPosition = true;
				} else if (firstArticlePos > lastArticlePos && lastVisibleArticlePos > lastArticlePos) {
					int articleOffset = firstArticlePos * folioDimensions.width;
					newReadingPos.articlePosition = new ScrollPosition(articleOffset, firstArticlePos, firstArticlePos, firstArticlePos);
					saveNewReadingPosition = true;
				} else {
					// The visible pages still overlap the saved page, so the current article
					// position is kept without forcing a save.
					newReadingPos.articlePosition = curArticleReadPos;
				}
			} else {
				saveNewReadingPosition = false;
			}
		}

		if (saveNewReadingPosition) {
			saveReadingPosition(newReadingPos);
		}
	}

	/**
	 * Navigate to the last saved reading position, if any
	 */
	public void goBackToLastSavedLocation() {

		if (canGoToPreviousReadingPosition()) {

			// The top entry is where the reader is now. It is dropped, and the entry below it
			// becomes both the target and the new top.
			_readingPositions.pop();
			ReadingPosition pos = _readingPositions.peek();
			if (pos.articlePosition != DEFAULT_ARTICLE_POSITION) {
				// The article is scrolled before the folio, and both changes name this manager as
				// sender so the handlers above skip them.
				_folio.getArticles().get(pos.folioPosition.getFocusIndex()).setScrollPosition(pos.articlePosition, this, true);
			}
			_folio.setScrollPosition(pos.folioPosition, this, true);

			_navigatedBackSignal.dispatch(null);
		}
	}

	public boolean canGoToPreviousReadingPosition() {
		// Two entries are needed: the current place and one to return to.
		return _readingPositions.size() >= 2;		
	}

	/**
	 * The folio position, plus, for horizontal articles only, the page within the focused article;
	 * otherwise articlePosition keeps the sentinel.
	 */
	private class ReadingPosition {
		public ScrollPosition folioPosition = ScrollPosition.BEGINNING;
		public ScrollPosition articlePosition = DEFAULT_ARTICLE_POSITION;
	}
		
}
