/*
 * Lets Dagger supply FolioDescriptorUtils and fill its LibraryModel field. attach() must link the
 * LibraryModel binding before get() or injectMembers() runs. get() constructs the object and then
 * sets _libraryModel from that binding.
 */
package com.brironix.subaru.drive.android.utils;

import com.brironix.subaru.drive.android.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding-factory for classes marked with @Inject annotations.
 */
public final class FolioDescriptorUtils$$InjectAdapter extends Binding<FolioDescriptorUtils>
    implements MembersInjector<FolioDescriptorUtils>, Provider<FolioDescriptorUtils> {
  /**
   * Null until attach() runs, and injectMembers() dereferences it.
   */
  private Binding<LibraryModel> _libraryModel;

  public FolioDescriptorUtils$$InjectAdapter() {
    super("com.brironix.subaru.drive.android.utils.FolioDescriptorUtils", "members/com.brironix.subaru.drive.android.utils.FolioDescriptorUtils", true, FolioDescriptorUtils.class);
  }

  /**
   * Used internally by Dagger to wire up the Binding instance.
   */
  @Override
  public void attach(Linker linker) {
    // The second argument names the class that requires the binding, so a missing LibraryModel can
    // be reported against it.
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.brironix.subaru.drive.android.library.model.LibraryModel", FolioDescriptorUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
  }

  @Override
  public FolioDescriptorUtils get() {
    FolioDescriptorUtils result = new FolioDescriptorUtils();
    // The constructor takes no arguments, so the model is set only by this member injection.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioDescriptorUtils object) {
    object._libraryModel = _libraryModel.get();
  }

}
