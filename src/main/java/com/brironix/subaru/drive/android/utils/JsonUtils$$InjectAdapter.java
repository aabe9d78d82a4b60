/*
 * Lets Dagger provide JsonUtils. get() just calls the no-argument constructor and does no member
 * injection, because JsonUtils declares no injected fields.
 */
package com.brironix.subaru.drive.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding-factory for classes marked with @Inject annotations.
 */
public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils>
    implements Provider<JsonUtils> {

  public JsonUtils$$InjectAdapter() {
    super("com.brironix.subaru.drive.android.utils.JsonUtils", "members/com.brironix.subaru.drive.android.utils.JsonUtils", true, JsonUtils.class);
  }

  @Override
  public JsonUtils get() {
    JsonUtils result = new JsonUtils();
    return result;
  }

}
