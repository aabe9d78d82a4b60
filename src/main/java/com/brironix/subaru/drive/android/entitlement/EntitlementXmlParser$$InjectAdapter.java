package com.brironix.subaru.drive.android.entitlement;

import com.brironix.subaru.drive.android.logging.LoggingService;
import com.brironix.subaru.drive.android.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<EntitlementXmlParser>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting {@code EntitlementXmlParser}'s members using {@link #injectMembers}
 * <li>Satisfying the {@link javax.inject.Provider Provider&lt;EntitlementXmlParser&gt;} contract
 * </ul>
 * This class is an implementation detail of Dagger and should not be referenced directly by code
 * that uses Dagger.
 *
 */
public final class EntitlementXmlParser$$InjectAdapter extends Binding<EntitlementXmlParser> implements MembersInjector<EntitlementXmlParser>, Provider<EntitlementXmlParser> {
  private Binding<com.brironix.subaru.drive.android.logging.LoggingService> loggingService;
  private Binding<BaseXmlParser> supertype;

  public EntitlementXmlParser$$InjectAdapter() {
    // Registers both the provider key and the members key for the class. The true flag marks the
    // binding as a singleton, matching @Singleton on the class.
    super("com.brironix.subaru.drive.android.entitlement.EntitlementXmlParser", "members/com.brironix.subaru.drive.android.entitlement.EntitlementXmlParser", true, EntitlementXmlParser.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    loggingService = (Binding<com.brironix.subaru.drive.android.logging.LoggingService>)linker.requestBinding("com.brironix.subaru.drive.android.logging.LoggingService", EntitlementXmlParser.class);
    // Links the superclass's members binding so any fields injected into BaseXmlParser are filled
    // in too.
    supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/com.brironix.subaru.drive.android.utils.BaseXmlParser", EntitlementXmlParser.class, false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The logging service is needed to construct the object, while the superclass binding is
    // needed only for member injection. Dagger uses this split for cycle checks.
    getBindings.add(loggingService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully injected instance for this {@code Binding<EntitlementXmlParser>}.
   * Used when this {@code EntitlementXmlParser$$InjectAdapter} is linked for constructor injections and provides
   * around Dagger's optimization.
   */
  @Override
  public EntitlementXmlParser get() {
    EntitlementXmlParser result = new EntitlementXmlParser(loggingService.get());
    // Members are injected after construction, so the superclass's injected fields are unset while
    // the constructor runs.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any members of {@code object} that this {@code Binding<EntitlementXmlParser>}
   * is responsible for injecting.
   * Used when this {@code EntitlementXmlParser$$InjectAdapter} is linked for members injections.
   */
  @Override
  public void injectMembers(EntitlementXmlParser object) {
    supertype.injectMembers(object);
  }

}
