/*
 * Answers JavaScript queries about the folio currently shown by FolioViewModel: article counts,
 * the metadata of an article relative to the current one, and the current reading position. call
 * dispatches on the method field. sendSuccessUpdate or sendErrorUpdate wraps every reply as
 * {"update":{...}} with a status and the caller's callbackId.
 */
package com.brironix.subaru.drive.android.jsapi;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.LayoutType;
import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;
import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class FolioDataApi extends JsApiService {

    /**
     * Error codes sent to JavaScript are the constants' ordinals, so NO_VALID_DATA is 0 and
     * ARTICLE_NOT_DOWNLOADED is 1; reordering the constants changes the codes.
     */
    private enum FolioDataError {
        NO_VALID_DATA("Relative index value is not in range"),
        ARTICLE_NOT_DOWNLOADED("Requested Article is not downloaded");

        String _errorMessage;

        FolioDataError(String errorMessage) {
            _errorMessage = errorMessage;
        }

        @Override
        public String toString() {
            return _errorMessage;
        }
    }

    private FolioViewModel _folioViewModel;
    private FolioViewUtils _folioViewUtils;

    @Inject
    FolioDataApi(FolioViewModel folioViewModel, FolioViewUtils folioViewUtils) {
        _folioViewModel = folioViewModel;
        _folioViewUtils = folioViewUtils;
    }

    @Override
    public String getName() {
        return "folioDataService";
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject obj = null;
        JSONObject update = null;
        try {
            obj = new JSONObject();
            update = new JSONObject();
            obj.put("path", getName());

            // Without a current folio the update object is sent empty. Both counts use the whole
            // folio's article list.
            Folio folio = _folioViewModel.getCurrentFolio();
            if(folio != null) {
                update.put("totalArticlesInFolio", folio.getArticles().size());
                update.put("totalArticlesInSection", folio.getArticles().size());
            }
            obj.put("update", update);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            obj = null;
        }

        return obj;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            String method = action.data.getString("method");
            // A missing callbackId reads as 0, while a missing method throws and is logged below.
            int callbackId = action.data.optInt("callbackId");
            Folio folio = _folioViewModel.getCurrentFolio();

            // With no current folio the call gets no reply at all, not even an error.
            if(folio != null) {
                if(method.equals("getTotalArticlesInSection")) {
                    JSONObject update = new JSONObject();
                    update.put("totalArticlesInSection", folio.getArticles().size());
                    sendSuccessUpdate(update, callbackId);
                } else if(method.equals("getArticleMetaData")) {
                    // Defaults to 0, which targets the article in focus.
                    int relativeIndex = action.data.optInt("relativeIndex");
                    sendArticleMetadata(folio, relativeIndex, callbackId);
                } else if(method.equals("getArticlePosition")) {
                    sendCurrentArticlePosition(folio, callbackId);
                } else {
                    // unknown method
                    DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer: %s", method);
                }

            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }


    }

    private void sendCurrentArticlePosition(Folio activeFolio, int callbackId) throws JSONException {
        JSONObject currentArticleData = new JSONObject();

        // The folio's focus index is used directly as the article index, and the article's own
        // focus index is reported as its page number.
        int activeFolioArticleIndex = activeFolio.getScrollPosition().getFocusIndex();
        Article activeArticle = activeFolio.getArticles().get(activeFolioArticleIndex);

        currentArticleData.put("currentIndexInFolio", activeFolioArticleIndex);
        currentArticleData.put("currentIndexInSection", activeFolioArticleIndex); // TODO: implement once sections are supported
        currentArticleData.put("currentPageNumber", activeArticle.getScrollPosition().getFocusIndex());
        currentArticleData.put("totalPageCount", _folioViewUtils.getCurrentArticleNumberOfPages(activeArticle));

        sendSuccessUpdate(currentArticleData, callbackId);
    }

    private void sendArticleMetadata(Folio activeFolio, int relativeIndex, int callbackId) throws JSONException {
        int activeFolioArticleIndex = activeFolio.getScrollPosition().getFocusIndex();
        // Right-bound folios read in the other direction, so positive offsets move to lower
        // indexes: with focus 3 and relativeIndex 1, the target is 2 when right-bound and 4
        // otherwise.
        int targetFolioArticleIndex = activeFolio.isRightBinding()?
                activeFolioArticleIndex - relativeIndex :
                activeFolioArticleIndex + relativeIndex;

        // An out-of-range target gets NO_VALID_DATA; a target whose manifest is not loaded gets
        // ARTICLE_NOT_DOWNLOADED.
        if(targetFolioArticleIndex >= 0 && targetFolioArticleIndex < activeFolio.getArticles().size()) {
            Article article = activeFolio.getArticles().get(targetFolioArticleIndex);
            if(article.isArticleManifestLoaded()) {
                JSONObject articleMetadata = new JSONObject();
                articleMetadata.put("title", article.getTitle());
                articleMetadata.put("description", article.getDescription());
                articleMetadata.put("author", article.getAuthor());
                articleMetadata.put("kicker", article.getKicker());
                articleMetadata.put("articleTOCPreviewURL", article.getTocThumbnail());
                // True only when the article's layout policy is LayoutType.HORIZONTAL.
                articleMetadata.put("isHorizontalSwipeOnly", _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL);
                articleMetadata.put("hasFreePreview", false);

                sendSuccessUpdate(articleMetadata, callbackId);
            } else {
                sendErrorUpdate(callbackId, FolioDataError.ARTICLE_NOT_DOWNLOADED);
            }
        } else {
            sendErrorUpdate(callbackId, FolioDataError.NO_VALID_DATA);
        }
    }

    /**
     * Writes status 1 and the callbackId into the caller's object itself before wrapping it under
     * update.
     */
    private void sendSuccessUpdate(JSONObject update, int callbackId) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        update.put("status", 1);
        update.put("callbackId", callbackId);
        jsonObject.put("update", update);
        sendUpdate(jsonObject);
    }

    /**
     * Error replies carry status 0 plus the errorCode and errorMessage taken from the enum.
     */
    private void sendErrorUpdate(int callbackId, FolioDataError error) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONObject update = new JSONObject();

        update.put("status", 0);
        update.put("callbackId", callbackId);
        update.put("errorCode", error.ordinal());
        update.put("errorMessage", error.toString());
        jsonObject.put("update", update);
        sendUpdate(jsonObject);
    }

}
