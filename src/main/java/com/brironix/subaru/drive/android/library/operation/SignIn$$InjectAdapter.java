/*
 * Fills the injected fields of a SignIn that already exists in a Dagger graph; it never creates
 * one. attach() resolves bindings for AuthenticationProvider and LibraryModel, plus the members
 * binding of Operation. getDependencies() reports all three to the linker so they are linked
 * first. injectMembers() assigns the two SignIn fields and then hands the object to Operation's
 * binding so inherited fields are set too. With no get() method, callers must build SignIn
 * themselves and then pass it in.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.auth.AuthenticationProvider;
import com.brironix.subaru.drive.android.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SignIn$$InjectAdapter extends Binding<SignIn> implements MembersInjector<SignIn> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<Operation> supertype;

  public SignIn$$InjectAdapter() {
    // The provide key is null because the only constructor needs a username, password and token,
    // which the graph cannot supply.
    super(null, "members/com.brironix.subaru.drive.android.library.operation.SignIn", false, com.brironix.subaru.drive.android.library.operation.SignIn.class);
  }

  @Override
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.brironix.subaru.drive.android.auth.AuthenticationProvider", com.brironix.subaru.drive.android.library.operation.SignIn.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.brironix.subaru.drive.android.library.model.LibraryModel", com.brironix.subaru.drive.android.library.operation.SignIn.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/com.brironix.subaru.drive.android.library.operation.Operation", com.brironix.subaru.drive.android.library.operation.SignIn.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SignIn object) {
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    // Delegating last means Operation's fields are filled after SignIn's own two fields.
    supertype.injectMembers(object);
  }

}
