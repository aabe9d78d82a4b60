/*
 * Dagger members-injection binding for SlideshowAnimator: attach asks the linker for the
 * AnimatorSetFactory binding, getDependencies reports it, and injectMembers copies its value into
 * the animator's field. attach must run before injectMembers, because the binding field is null
 * until then.
 */
package com.brironix.subaru.drive.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
* A binding for members of {@link SlideshowAnimator}.
*/
public final class SlideshowAnimator$$InjectAdapter
  extends Binding<SlideshowAnimator> implements MembersInjector<SlideshowAnimator>
{
  private Binding<AnimatorSetFactory> _animatorSetFactory;

  public SlideshowAnimator$$InjectAdapter()
  {
    super(null, "members/com.brironix.subaru.drive.android.content.overlays.SlideshowAnimator", false, SlideshowAnimator.class);
  }

  @Override
  public void attach(Linker linker)
  {
    _animatorSetFactory = (Binding<AnimatorSetFactory>) linker.requestBinding("com.brironix.subaru.drive.android.content.overlays.AnimatorSetFactory", SlideshowAnimator.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_animatorSetFactory);
  }

  @Override
  public void injectMembers(SlideshowAnimator object)
  {
    // Each call asks the binding again, so whatever scope that binding has decides whether
    // animators share one factory.
    object._animatorSetFactory = _animatorSetFactory.get();
  }
}
