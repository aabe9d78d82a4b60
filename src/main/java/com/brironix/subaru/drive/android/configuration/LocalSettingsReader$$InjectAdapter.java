package com.brironix.subaru.drive.android.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link LocalSettingsReader} instances.
 */
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader>
    implements Provider<LocalSettingsReader> {
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    // The true flag makes this a singleton, matching @Singleton on LocalSettingsReader.
    super("com.brironix.subaru.drive.android.configuration.LocalSettingsReader", "members/com.brironix.subaru.drive.android.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  /**
   * {@inheritDoc}
   *
   * This method is invoked during injector initialization.
   * Dependencies needed by the {@link LocalSettingsReader} must be
   * retrieved from the {@link Linker}.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Context is looked up by its class name, so the object graph must supply a binding under
    // "android.content.Context".
    context = (Binding<Context>)linker.requestBinding("android.content.Context", LocalSettingsReader.class);
  }

  /**
   * {@inheritDoc}
   *
   * This method is invoked during injector initialization.
   * If any dependency of {@link LocalSettingsReader}
   * was not retrieved in {@link #attach}, it must be retrieved here via
   * {@link Binding#injectMembers}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersBindings1) {
    injectMembersBindings.add(context);
  }

  @Override
  public LocalSettingsReader get() {
    // The single argument must match the LocalSettingsReader constructor.
    return new LocalSettingsReader(
    
      context.get()
    );
  }
}
