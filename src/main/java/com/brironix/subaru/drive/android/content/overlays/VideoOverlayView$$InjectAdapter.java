/*
 * Fills the injected fields of an existing VideoOverlayView for the Dagger object graph. attach
 * looks up one binding per field by its fully qualified type key. getDependencies reports those
 * bindings so the graph can link them. injectMembers copies each binding's value into the view's
 * package-visible fields. attach must run before injectMembers, because every binding field is
 * null until then.
 */
package com.brironix.subaru.drive.android.content.overlays;

import com.brironix.subaru.drive.android.content.MediaPlaybackManager;
import com.brironix.subaru.drive.android.folioview.gesture.FolioViewGestureDetector;
import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements MembersInjector<VideoOverlayView> {
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ThreadUtils> _threadUtils;

  public VideoOverlayView$$InjectAdapter() {
    // The provide key is null, so this adapter is registered only under the members/ key: it
    // populates fields of a view that was built elsewhere and never constructs one.
    super(null, "members/com.brironix.subaru.drive.android.content.overlays.VideoOverlayView", NOT_SINGLETON, VideoOverlayView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.brironix.subaru.drive.android.folioview.gesture.FolioViewGestureDetector", VideoOverlayView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.brironix.subaru.drive.android.folioview.model.FolioViewModel", VideoOverlayView.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", VideoOverlayView.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.brironix.subaru.drive.android.content.MediaPlaybackManager", VideoOverlayView.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils", VideoOverlayView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five are members-injection dependencies; getBindings is left unchanged because no
    // constructor arguments are needed.
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(VideoOverlayView object) {
    // Values are fetched from the bindings on every call, so each view gets whatever its bindings
    // yield at the moment it is injected.
    object._gestureDetector = _gestureDetector.get();
    object._folioViewModel = _folioViewModel.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._threadUtils = _threadUtils.get();
  }
}
