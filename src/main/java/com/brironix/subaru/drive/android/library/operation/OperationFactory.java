/*
 * Builds every kind of library operation through one shared sequence: construct it, optionally
 * assign a caller-chosen id, inject its fields from the application ObjectGraph, then call
 * postConstruct. Some operations get a folio or section only after postConstruct has run.
 * Overloads without someId pass null, leaving the id unset for OperationManager.registerOperation,
 * which generates one when the id is null. Subscribe, RegisterReceipt, SectionDownload,
 * SectionUpdate, PartDownload, FolioParse and ArticleParse never receive a caller id here.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.FolioPart;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.model.Section;
import com.brironix.subaru.drive.android.purchasing.PurchasingActivity;
import com.brironix.subaru.drive.android.purchasing.PurchasingService;
import com.brironix.subaru.drive.android.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationFactory {

   /**
    * Package-private so the generated adapter can assign it. It is set only after construction, so
    * it is still null inside the constructor.
    */
   @Inject
   ObjectGraph _applicationGraph;

   @Inject
   public OperationFactory() {}

   /**
    * setId runs before inject and postConstruct, so the chosen id is already in place for anything
    * postConstruct does with it.
    */
   public LibraryUpdate createUpdate(final String someId, final LibraryModel model) {
      final LibraryUpdate update = new LibraryUpdate(model);
      update.setId(someId);
      // Injection happens before postConstruct, so every @Inject field of the operation is set by
      // the time postConstruct runs.
      _applicationGraph.inject(update);
      update.postConstruct();
      return update;
   }

   public GetFolioInfo createGetFolioInfo(final String someId, final String folioId, final LibraryModel model) {
      final GetFolioInfo op = new GetFolioInfo(model, folioId);
      op.setId(someId);
      _applicationGraph.inject(op);
      op.postConstruct();
      return op;
   }

   /**
    * Delegates with a null id, so an id is generated later instead of supplied by the caller.
    */
   public LibraryUpdate createUpdate(final LibraryModel model) {
      return createUpdate(null, model);
   }

   public SignIn createSignIn(final String someId, final String username, final String password, final String domain) {
      final SignIn signIn = new SignIn(username, password, domain);
      signIn.setId(someId);
      _applicationGraph.inject(signIn);
      signIn.postConstruct();
      return signIn;
   }

   public SignIn createSignIn(final String username, final String password, final String domain) {
      return createSignIn(null, username, password, domain);
   }

   public SignOut createSignOut(final String someId) {
      final SignOut op = new SignOut();
      op.setId(someId);
      _applicationGraph.inject(op);
      op.postConstruct();
      return op;
   }

   public SignOut createSignOut() {
      return createSignOut(null);
   }

   /**
    * No setId call, so this operation always depends on a generated id.
    */
   public Subscribe createSubscribe(final LibraryModel model, final String token, final PurchasingService.PurchaseResponse response) {
      final Subscribe op = new Subscribe(model, token, response);
      _applicationGraph.inject(op);
      op.postConstruct();
      return op;
   }

   public FolioDownload createFolioDownload(final String someId, final Folio folio) {
      final FolioDownload op = new FolioDownload();
      op.setId(someId);
      _applicationGraph.inject(op);
      op.postConstruct();
      // The folio is attached only after postConstruct, so postConstruct runs while the operation
      // has no folio.
      op.setFolio(folio);
      return op;
   }

   public FolioDownload createFolioDownload(final Folio folio) {
      return createFolioDownload(null, folio);
   }

   public FolioUpdate createFolioUpdate(final Folio folio) {
      return createFolioUpdate(null, folio);
   }

   public FolioUpdate createFolioUpdate(final String someId, final Folio folio) {
      final FolioUpdate op = new FolioUpdate();
      op.setId(someId);
      _applicationGraph.inject(op);
      op.postConstruct();
      op.setFolio(folio);
      return op;
   }

   public FolioPurchase createFolioPurchase(final Folio folio, final PurchasingActivity activity) {
      return createFolioPurchase(null, folio, activity);
   }

   public FolioPurchase createFolioPurchase(final String someId, final Folio folio, final PurchasingActivity activity) {
      final FolioPurchase op = new FolioPurchase(folio, activity);
      op.setId(someId);
      _applicationGraph.inject(op);
      op.postConstruct();
      return op;
   }

   /**
    * No id parameter. RegisterReceipt.postConstruct makes the folio its owner itself, so no
    * setOwner call is needed here.
    */
   public RegisterReceipt createRegisterReceipt(final Folio folio, final Receipt rec) {
      final RegisterReceipt op = new RegisterReceipt(folio, rec);
      _applicationGraph.inject(op);
      op.postConstruct();
      return op;
   }

   public FolioArchive createFolioArchive(final Folio folio) {
      return createFolioArchive(null, folio);
   }

   public FolioArchive createFolioArchive(final String someId, final Folio folio) {
      final FolioArchive op = new FolioArchive();
      op.setId(someId);
      _applicationGraph.inject(op);
      op.postConstruct();
      op.setFolio(folio);
      return op;
   }

   /**
    * desiredWidth and desiredHeight go to the LoadPreview constructor unchanged, with no range
    * check.
    */
   public LoadPreview createLoadPreview(final String someId, final Folio folio, final Orientation orientation, final int desiredWidth, final int desiredHeight) {
      final LoadPreview op = new LoadPreview(folio, orientation, desiredWidth, desiredHeight);
      op.setId(someId);
      _applicationGraph.inject(op);
      op.postConstruct();
      return op;
   }

   public ViewFolio createViewFolio(final String someId, final Folio content) {
      final ViewFolio op = new ViewFolio(content);
      op.setId(someId);
      _applicationGraph.inject(op);
      op.postConstruct();
      return op;
   }

   public SectionDownload createSectionDownload(final Section section) {
      final SectionDownload op = new SectionDownload();
      _applicationGraph.inject(op);
      op.postConstruct();
      // As with the folio operations, the section is set after postConstruct has run.
      op.setSection(section);
      return op;
   }

   public SectionUpdate createSectionUpdate(final Section section) {
      final SectionUpdate op = new SectionUpdate();
      _applicationGraph.inject(op);
      op.postConstruct();
      op.setSection(section);
      return op;
   }

   public PartDownload createPartDownload(final FolioPart<?> part) {
      final PartDownload op = new PartDownload(part);
      _applicationGraph.inject(op);
      op.postConstruct();
      return op;
   }

   public FolioParse createFolioParse(final Folio folio, final int objectId) {
      final FolioParse op = new FolioParse(folio, objectId);
      _applicationGraph.inject(op);
      op.postConstruct();
      // The folio holds its operations by id, which postConstruct gives.
      op.setOwner(folio);
      return op;
   }

   public ArticleParse createArticleParse(final Article article, final boolean isArticleSelected) {
      final ArticleParse op = new ArticleParse(article, isArticleSelected);
      _applicationGraph.inject(op);
      op.postConstruct();
      return op;
   }

}
