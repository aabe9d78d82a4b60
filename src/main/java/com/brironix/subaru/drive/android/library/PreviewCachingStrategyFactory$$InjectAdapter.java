/*
 * Dagger binding for PreviewCachingStrategyFactory: attach asks the Linker for the
 * FolioPreviewProvider binding, and get builds the factory with its no-argument constructor and
 * then fills its field through injectMembers. attach must run before get or injectMembers, because
 * the stored binding stays null until then.
 */
package com.brironix.subaru.drive.android.library;

import com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreviewCachingStrategyFactory$$InjectAdapter extends Binding<PreviewCachingStrategyFactory> implements MembersInjector<PreviewCachingStrategyFactory>, Provider<PreviewCachingStrategyFactory> {
  private Binding<FolioPreviewProvider> _folioPreviewProvider;

  public PreviewCachingStrategyFactory$$InjectAdapter() {
    // The first key is used for provision and the second for members injection; true marks the
    // binding as a singleton.
    super("com.brironix.subaru.drive.android.library.PreviewCachingStrategyFactory", "members/com.brironix.subaru.drive.android.library.PreviewCachingStrategyFactory", true, PreviewCachingStrategyFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider", PreviewCachingStrategyFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The binding is reported only as a members-injection dependency, because the constructor
    // takes no arguments.
    injectMembersBindings.add(_folioPreviewProvider);
  }

  @Override
  public PreviewCachingStrategyFactory get() {
    PreviewCachingStrategyFactory result = new PreviewCachingStrategyFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreviewCachingStrategyFactory possibleAd) {
    possibleAd._folioPreviewProvider = _folioPreviewProvider.get();
  }

}
