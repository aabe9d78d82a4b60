/*
 * Dagger binding that builds AssetUtils through its injected constructor. attach() resolves the
 * Context binding, getDependencies() reports it as a constructor dependency, and get() passes the
 * resolved Context to the constructor. The true flag marks the binding as a singleton.
 */
package com.brironix.subaru.drive.android.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {
  private Binding<Context> context;

  public AssetUtils$$InjectAdapter() {
    super("com.brironix.subaru.drive.android.utils.AssetUtils", "members/com.brironix.subaru.drive.android.utils.AssetUtils", true, com.brironix.subaru.drive.android.utils.AssetUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is a constructor argument, so it goes into getBindings.
    getBindings.add(context);
  }

  @Override
  public AssetUtils get() {
    return new AssetUtils(context.get());
  }

}
