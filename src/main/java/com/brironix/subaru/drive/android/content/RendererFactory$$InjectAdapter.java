package com.brironix.subaru.drive.android.content;

import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;
import com.brironix.subaru.drive.android.image.BitmapFactory;
import com.brironix.subaru.drive.android.pdf.PdfManager;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<RendererFactory>} implementation which injects the
 * constructor parameter and the {@code @Inject} fields of {@code RendererFactory}.
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory> implements Provider<RendererFactory>, MembersInjector<RendererFactory> {
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<PdfManager> pdfManagerBinding;
  private Binding<FolioViewUtils> folioViewUtilsBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<ThreadUtils> threadUtilsBinding;
  private Binding<FileUtils> fileUtilsBinding;

  public RendererFactory$$InjectAdapter() {
    // The final flag, true, matches the @Singleton annotation on RendererFactory.
    super("com.brironix.subaru.drive.android.content.RendererFactory", "members/com.brironix.subaru.drive.android.content.RendererFactory", true, RendererFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // The keys are fully qualified type names and must match the bound types exactly, or linking
    // fails.
    executorBinding = (Binding<BackgroundExecutor>)linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", RendererFactory.class);
    pdfManagerBinding = (Binding<PdfManager>)linker.requestBinding("com.brironix.subaru.drive.android.pdf.PdfManager", RendererFactory.class);
    folioViewUtilsBinding = (Binding<FolioViewUtils>)linker.requestBinding("com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils", RendererFactory.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>)linker.requestBinding("com.brironix.subaru.drive.android.image.BitmapFactory", RendererFactory.class);
    threadUtilsBinding = (Binding<ThreadUtils>)linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils", RendererFactory.class);
    fileUtilsBinding = (Binding<FileUtils>)linker.requestBinding("com.brironix.subaru.drive.android.utils.FileUtils", RendererFactory.class);
  }

  /**
   * Invoked to retrieve the transitive dependencies of a binding
   * and insert them into the collections.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the executor is needed to construct the object; the other bindings are needed only for
    // member injection.
    getBindings.add(executorBinding);
    injectMembersBindings.add(pdfManagerBinding);
    injectMembersBindings.add(folioViewUtilsBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
    injectMembersBindings.add(threadUtilsBinding);
    injectMembersBindings.add(fileUtilsBinding);
  }

  /**
   * Invoked to instantiate the object of the {@code Binding<RendererFactory>} type
   * with its injectable members already injected.
   */
  @Override public RendererFactory get() {
    // The constructor runs before the fields are injected, so RendererFactory must not use the
    // injected fields in its constructor.
    RendererFactory result = new RendererFactory(executorBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} fields and methods in the given instance of
   * {@code RendererFactory}.
   */
  @Override public void injectMembers(RendererFactory object) {
    // Sets the fields directly, which is why they cannot be private in RendererFactory.
    object._pdfManager = pdfManagerBinding.get();
    object._folioViewUtils = folioViewUtilsBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
    object._threadUtils = threadUtilsBinding.get();
    object._fileUtils = fileUtilsBinding.get();
  }
}
