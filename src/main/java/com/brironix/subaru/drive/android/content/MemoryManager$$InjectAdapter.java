/*
 * Dagger binding for MemoryManager. It supplies the SignalFactory through the constructor and
 * DeviceUtils and ThreadUtils through field injection. attach resolves all three bindings and must
 * run before get. get passes the factory to the constructor and then assigns both fields with
 * injectMembers.
 */
package com.brironix.subaru.drive.android.content;

import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Creates objects of class {@link MemoryManager}
 * and directs Dagger to provide them when needed.
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager>
    implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SignalFactory> _signalFactory;

  public MemoryManager$$InjectAdapter() {
    super("com.brironix.subaru.drive.android.content.MemoryManager", "members/com.brironix.subaru.drive.android.content.MemoryManager", true, MemoryManager.class);
  }

  /** Link the call to {@link MemoryManager#MemoryManager(SignalFactory signalFactory)} to the bindings in the injector. */
  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.brironix.subaru.drive.android.signal.SignalFactory", MemoryManager.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.DeviceUtils", MemoryManager.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils", MemoryManager.class);
  }

  @Override public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectBindings) {
    // The factory is a construction dependency, so it goes in bindings; the two field values go in
    // injectBindings.
    bindings.add(_signalFactory);
    injectBindings.add(_deviceUtils);
    injectBindings.add(_threadUtils);
  }

  @Override public MemoryManager get() {
    // MemoryManager's constructor reads _deviceUtils before injectMembers runs here, so that read
    // depends on the constructor's own injection from the application graph.
    MemoryManager result = new MemoryManager(_signalFactory.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MemoryManager object) {
    object._deviceUtils = _deviceUtils.get();
    object._threadUtils = _threadUtils.get();
  }
}
