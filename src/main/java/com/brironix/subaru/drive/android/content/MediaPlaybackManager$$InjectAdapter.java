/*
 * Dagger binding for MediaPlaybackManager. attach looks up the bindings for its two injected
 * fields, and getDependencies reports them as member-injection dependencies. get builds an
 * instance with the no-argument constructor and then fills both fields through injectMembers.
 * attach must run before get or injectMembers, because both read the bindings it stores.
 */
package com.brironix.subaru.drive.android.content;

import com.brironix.subaru.drive.android.utils.ActivityLifecycleService;
import com.brironix.subaru.drive.android.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Creates objects of class {@link MediaPlaybackManager}
 * and directs Dagger to provide them when needed.
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager>
    implements MembersInjector<MediaPlaybackManager>, Provider<MediaPlaybackManager> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    // The third argument marks the binding as a singleton, matching the @Singleton on the class.
    super("com.brironix.subaru.drive.android.content.MediaPlaybackManager", "members/com.brironix.subaru.drive.android.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  /** Link the call to {@link MediaPlaybackManager#MediaPlaybackManager()} to the bindings in the injector. */
  @Override public void attach(Linker linker) {
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.brironix.subaru.drive.android.utils.ActivityLifecycleService", MediaPlaybackManager.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.MediaUtils", MediaPlaybackManager.class);
  }

  /**
   * Both go in injectBindings and not bindings, because the constructor takes no arguments and the
   * values are only written into fields.
   */
  @Override public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(_activityLifecycleService);
    injectBindings.add(_mediaUtils);
  }

  @Override public MediaPlaybackManager get() {
    MediaPlaybackManager result = new MediaPlaybackManager();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MediaPlaybackManager object) {
    object._activityLifecycleService = _activityLifecycleService.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
