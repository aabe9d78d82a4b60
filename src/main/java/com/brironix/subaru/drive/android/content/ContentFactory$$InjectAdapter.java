/*
 * Builds and fills ContentFactory instances for the Dagger 1 object graph. The linker first calls
 * attach, which looks up one binding per dependency by its fully qualified type name, and
 * getDependencies reports those same seven bindings for graph checks. get creates the object with
 * the no-argument constructor and hands it to injectMembers, which copies each binding's current
 * value into the matching package-visible field of ContentFactory.
 */
package com.brironix.subaru.drive.android.content;

import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;
import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.image.BitmapFactory;
import com.brironix.subaru.drive.android.pdf.PdfManager;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements MembersInjector<ContentFactory>, Provider<ContentFactory> {
  /**
   * One binding per injected field of ContentFactory; all are null until attach runs, so get and
   * injectMembers rely on attach having been called first.
   */
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;

  public ContentFactory$$InjectAdapter() {
    // The first key is used when a ContentFactory itself is requested, the second when only its
    // fields are injected; true marks the binding as a singleton, matching the @Singleton
    // annotation on ContentFactory.
    super("com.brironix.subaru.drive.android.content.ContentFactory", "members/com.brironix.subaru.drive.android.content.ContentFactory", true, ContentFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are plain class names with no qualifier, so each must match the key of a binding
    // elsewhere in the graph; ContentFactory.class is passed as the requester so a missing binding
    // can be traced back here.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.brironix.subaru.drive.android.content.RendererFactory", ContentFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils", ContentFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.brironix.subaru.drive.android.image.BitmapFactory", ContentFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.brironix.subaru.drive.android.pdf.PdfManager", ContentFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.brironix.subaru.drive.android.folioview.model.FolioViewModel", ContentFactory.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.brironix.subaru.drive.android.signal.SignalFactory", ContentFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.brironix.subaru.drive.android.utils.ActivityLifecycleService", ContentFactory.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members set and none into getBindings, since the constructor
    // takes no arguments and all seven values arrive through field injection.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_activityLifecycleService);
  }

  /**
   * Returns a fully-initialized instance, injecting dependencies where necessary.
   */
  @Override
  public ContentFactory get() {
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields of {@code object}.
   */
  @Override
  public void injectMembers(ContentFactory object) {
    // Each call asks the dependency's own binding for a value, so whether instances are shared
    // depends on how that binding is scoped.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
  }
}
