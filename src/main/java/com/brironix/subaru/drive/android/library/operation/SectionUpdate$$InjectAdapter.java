/*
 * Supplies SectionUpdate objects to a Dagger graph and fills in their injected fields. attach()
 * looks up a binding for FolioFactory and the members-only binding of BaseSectionDownload.
 * getDependencies() reports both to the linker. get() builds a SectionUpdate and passes it to
 * injectMembers(), which sets _folioFactory and then lets the superclass binding fill its own
 * fields. Both binding fields are null until attach() runs, so the linker must call it before
 * get() or injectMembers().
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SectionUpdate$$InjectAdapter extends Binding<SectionUpdate> implements Provider<SectionUpdate>, MembersInjector<SectionUpdate> {
  private Binding<FolioFactory> _folioFactory;
  private Binding<BaseSectionDownload> supertype;

  public SectionUpdate$$InjectAdapter() {
    // The first key lets the graph provide new instances, the "members/" key serves field
    // injection, and false marks the binding as not a singleton.
    super("com.brironix.subaru.drive.android.library.operation.SectionUpdate", "members/com.brironix.subaru.drive.android.library.operation.SectionUpdate", false, com.brironix.subaru.drive.android.library.operation.SectionUpdate.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.brironix.subaru.drive.android.model.FolioFactory", com.brironix.subaru.drive.android.library.operation.SectionUpdate.class);
    // Only the superclass's members binding is requested, so its @Inject fields are filled without
    // building a second object.
    supertype = (Binding<BaseSectionDownload>) linker.requestBinding("members/com.brironix.subaru.drive.android.library.operation.BaseSectionDownload", com.brironix.subaru.drive.android.library.operation.SectionUpdate.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SectionUpdate get() {
    com.brironix.subaru.drive.android.library.operation.SectionUpdate result = new com.brironix.subaru.drive.android.library.operation.SectionUpdate();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SectionUpdate object) {
    // The subclass field is set before the superclass binding runs, so the whole object is
    // injected in one call.
    object._folioFactory = _folioFactory.get();
    supertype.injectMembers(object);
  }

}
