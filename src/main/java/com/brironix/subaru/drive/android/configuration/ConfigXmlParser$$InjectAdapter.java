package com.brironix.subaru.drive.android.configuration;

import com.brironix.subaru.drive.android.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ConfigXmlParser} instances.
 *
 * Injection of private, static, and final fields is not supported.
 */
public final class ConfigXmlParser$$InjectAdapter extends Binding<ConfigXmlParser>
    implements MembersInjector<ConfigXmlParser>, Provider<ConfigXmlParser> {
  /**
   * Binding for BaseXmlParser's members, used to fill any injectable fields ConfigXmlParser
   * inherits.
   */
  private Binding<BaseXmlParser> supertype;

  public ConfigXmlParser$$InjectAdapter() {
    // The true flag makes this a singleton, matching @Singleton on ConfigXmlParser.
    super("com.brironix.subaru.drive.android.configuration.ConfigXmlParser", "members/com.brironix.subaru.drive.android.configuration.ConfigXmlParser", true, ConfigXmlParser.class);
  }

  /**
   * {@inheritDoc}
   *
   * This method is invoked during injector initialization.
   * Dependencies needed by the {@link ConfigXmlParser} must be
   * retrieved from the {@link Linker}.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Only the "members/" key is requested: the constructor takes no arguments, so inherited
    // fields are the only dependencies.
    supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/com.brironix.subaru.drive.android.utils.BaseXmlParser", ConfigXmlParser.class, false, true);
  }

  /**
   * {@inheritDoc}
   *
   * This method is invoked during injector initialization.
   * If any dependency of {@link ConfigXmlParser}
   * was not retrieved in {@link #attach}, it must be retrieved here via
   * {@link Binding#injectMembers}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersBindings1) {
    // This goes into the second set because it is a member-injection dependency, not a constructor
    // argument.
    injectMembersBindings1.add(supertype);
  }

  @Override
  public ConfigXmlParser get() {
    // The instance is built first and its inherited fields are filled afterwards, so the
    // constructor must not rely on them.
    ConfigXmlParser result = new ConfigXmlParser();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   *
   * This method is invoked when a the {@link ConfigXmlParser} requires injection of its
   * or any of its supertypes' non-private fields.
   *
   * If any dependency of {@link ConfigXmlParser}
   * was not retrieved in {@link #attach}, it must be retrieved here via
   * {@link Binding#injectMembers}.
   */
  @Override
  public void injectMembers(ConfigXmlParser object) {
    // This delegates entirely to the supertype, since ConfigXmlParser declares no injectable
    // fields of its own.
    supertype.injectMembers(object);
  }

}
