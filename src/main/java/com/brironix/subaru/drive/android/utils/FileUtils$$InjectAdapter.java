/*
 * Lets Dagger provide FileUtils. get() only calls the no-argument constructor, because FileUtils
 * has no injected fields, so this binding needs no attach or member injection.
 */
package com.brironix.subaru.drive.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding-factory for classes marked with @Inject annotations.
 */
public final class FileUtils$$InjectAdapter extends Binding<FileUtils>
    implements Provider<FileUtils> {

  public FileUtils$$InjectAdapter() {
    super("com.brironix.subaru.drive.android.utils.FileUtils", "members/com.brironix.subaru.drive.android.utils.FileUtils", true, FileUtils.class);
  }

  @Override
  public FileUtils get() {
    FileUtils result = new FileUtils();
    return result;
  }

}
