package com.brironix.subaru.drive.android.entitlement;

import com.brironix.subaru.drive.android.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.brironix.subaru.drive.android.entitlement.DirectEntitlementParser}
 * and its members.  Note that this automatic binder is usually used only
 * for classes that are not explicitly mapped in a module.
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {
  /**
   * Members binding of the superclass, used so that BaseXmlParser's injected members are also set
   * on this instance.
   */
  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation on the
    // class.
    super("com.brironix.subaru.drive.android.entitlement.DirectEntitlementParser", "members/com.brironix.subaru.drive.android.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Requested by its "members/" key because only the inherited member injection is needed here,
    // not construction.
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.brironix.subaru.drive.android.utils.BaseXmlParser", DirectEntitlementParser.class,
        false, true);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Goes into injectMembersBindings, not getBindings, because the constructor takes no
    // arguments.
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the binding for {@code DirectEntitlementParser}.
   */
  @Override
  public DirectEntitlementParser get() {
    DirectEntitlementParser result = new DirectEntitlementParser();
    // Members are injected before the instance is returned, so inherited fields are set before
    // use.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * and all appropriate {@code @Inject} annotated methods in its super
   * classes.
   */
  @Override
  public void injectMembers(DirectEntitlementParser object) {
    supertype.injectMembers(object);
  }
}
