package com.brironix.subaru.drive.android.configuration;

import com.brironix.subaru.drive.android.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ConfigService} instances.
 */
public final class ConfigService$$InjectAdapter extends Binding<ConfigService>
    implements Provider<ConfigService> {
  private Binding<ConfigXmlParser> configParser;
  private Binding<HttpUtils> httpUtils;

  public ConfigService$$InjectAdapter() {
    // Keys are the class name and its "members/" form. The true flag makes the binding a
    // singleton, matching @Singleton on ConfigService.
    super("com.brironix.subaru.drive.android.configuration.ConfigService", "members/com.brironix.subaru.drive.android.configuration.ConfigService", true, ConfigService.class);
  }

  /**
   * {@inheritDoc}
   *
   * This method is invoked during injector initialization.
   * Dependencies needed by the {@link ConfigService} must be
   * retrieved from the {@link Linker}.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Dependencies are looked up by fully qualified class name, so renaming or moving
    // ConfigXmlParser or HttpUtils means updating these strings.
    configParser = (Binding<ConfigXmlParser>)linker.requestBinding("com.brironix.subaru.drive.android.configuration.ConfigXmlParser", ConfigService.class);
    httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.brironix.subaru.drive.android.utils.HttpUtils", ConfigService.class);
  }

  /**
   * {@inheritDoc}
   *
   * This method is invoked during injector initialization.
   * If any dependency of {@link ConfigService}
   * was not retrieved in {@link #attach}, it must be retrieved here via
   * {@link Binding#injectMembers}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersBindings1) {
    // Both go into the first set because they are constructor dependencies, not member injections.
    injectMembersBindings.add(configParser);
    injectMembersBindings.add(httpUtils);
  }

  @Override
  public ConfigService get() {
    // Argument order must match the ConfigService constructor: parser first, then HTTP utilities.
    return new ConfigService(
    
      configParser.get(),
      httpUtils.get()
    );
  }
}
