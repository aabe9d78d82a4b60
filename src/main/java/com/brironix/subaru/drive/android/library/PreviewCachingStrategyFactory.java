package com.brironix.subaru.drive.android.library;

import com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Object factory for PreviewCachingStrategy. This class should be dependency injected by Dagger.
 */
@Singleton
public class PreviewCachingStrategyFactory {

  @SuppressWarnings("unused")
  @Inject
  FolioPreviewProvider _folioPreviewProvider;

  /**
   * Instantiate PreviewCachingStrategy and inject dependencies
   * @param view the grid view to use the strategy
   * @return newly created strategy
   */
  public PreviewCachingStrategy create(CoverGridView view){
    // The provider is only set once Dagger's members injection has run; a factory built with plain
    // new passes null into every strategy.
    return new PreviewCachingStrategy(view, _folioPreviewProvider);
  }

  /**
   * Dagger calls this no-argument constructor and then fills _folioPreviewProvider by field
   * injection.
   */
  @Inject
  public PreviewCachingStrategyFactory() {}

}
