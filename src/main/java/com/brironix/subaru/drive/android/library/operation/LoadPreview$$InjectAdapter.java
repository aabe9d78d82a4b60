/*
 * Lets Dagger fill the injected fields of an already built LoadPreview. attach asks the Linker for
 * bindings of the image loader, distribution service, library model and view utilities, plus the
 * members binding of Operation. getDependencies reports all five as member-injection dependencies.
 * injectMembers copies each bound instance into the object and then hands it to the Operation
 * binding for the inherited fields, so attach must run before any injection.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brironix.subaru.drive.android.distribution.DistributionService;
import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;
import com.brironix.subaru.drive.android.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class LoadPreview$$InjectAdapter extends Binding<LoadPreview> implements MembersInjector<LoadPreview> {
  private Binding<ImageLoader> _imageloader;
  private Binding<DistributionService> _distributionService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<Operation> supertype;

  public LoadPreview$$InjectAdapter() {
    // The null provide key means this binding can only inject members into existing instances, not
    // create them; it is not a singleton.
    super(null, "members/com.brironix.subaru.drive.android.library.operation.LoadPreview", false, com.brironix.subaru.drive.android.library.operation.LoadPreview.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _imageloader = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", com.brironix.subaru.drive.android.library.operation.LoadPreview.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.brironix.subaru.drive.android.distribution.DistributionService", com.brironix.subaru.drive.android.library.operation.LoadPreview.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.brironix.subaru.drive.android.library.model.LibraryModel", com.brironix.subaru.drive.android.library.operation.LoadPreview.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils", com.brironix.subaru.drive.android.library.operation.LoadPreview.class);
    // The two extra flags relax the lookup for the superclass members binding, so linking does not
    // require Operation to declare injections of its own.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.brironix.subaru.drive.android.library.operation.Operation", com.brironix.subaru.drive.android.library.operation.LoadPreview.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_imageloader);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(com.brironix.subaru.drive.android.library.operation.LoadPreview object) {
    // This replaces the ImageLoader singleton that the LoadPreview constructor assigned.
    object._imageloader = _imageloader.get();
    object._distributionService = _distributionService.get();
    object._libraryModel = _libraryModel.get();
    object._folioViewUtils = _folioViewUtils.get();
    // Subclass fields are set first and inherited fields afterwards.
    supertype.injectMembers(object);
  }

}
