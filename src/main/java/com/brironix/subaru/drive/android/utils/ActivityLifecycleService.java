/*
 * Turns Android's activity lifecycle callbacks into signals. The constructor registers an inner
 * listener with the application and creates one signal per callback. Each callback then dispatches
 * the activity, or an activity and bundle pair, on the matching signal. Observers subscribe
 * through the getters, which return the read-only Signal type.
 */
package com.brironix.subaru.drive.android.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityLifecycleService
{
    /**
     * Created and save-state events carry an ActivityBundle because those callbacks also supply a
     * Bundle.
     */
    private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
    private final SignalFactory.SignalImpl<Activity>        _activityStartedSignal;
    private final SignalFactory.SignalImpl<Activity>        _activityResumedSignal;
    private final SignalFactory.SignalImpl<Activity>        _activityPostResumedSignal;
    private final SignalFactory.SignalImpl<Activity>        _activityPausedSignal;
    private final SignalFactory.SignalImpl<Activity>        _activityStoppedSignal;
    private final SignalFactory.SignalImpl<ActivityBundle>  _activitySaveInstanceStateSignal;
    private final SignalFactory.SignalImpl<Activity>        _activityDestroyedSignal;

    @Inject
    public ActivityLifecycleService(final MainApplication app,
                                    final SignalFactory signalFactory)
    {
        // The listener is an inner class, so it reads the signal fields when each callback fires
        // rather than when it is registered.
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

        _activityCreatedSignal = signalFactory.createSignal();
        _activityStartedSignal = signalFactory.createSignal();
        _activityResumedSignal = signalFactory.createSignal();
        _activityPostResumedSignal = signalFactory.createSignal();
        _activityPausedSignal = signalFactory.createSignal();
        _activityStoppedSignal = signalFactory.createSignal();
        _activitySaveInstanceStateSignal = signalFactory.createSignal();
        _activityDestroyedSignal = signalFactory.createSignal();
    }

    /**
     * Each getter exposes a signal without dispatch access, so only the lifecycle listener can
     * fire it.
     */
    public Signal<Activity> getActivityResumedSignal()
    {
        return _activityResumedSignal;
    }

    public Signal<Activity> getActivityPostResumedSignal()
    {
        return _activityPostResumedSignal;
    }

    public Signal<Activity> getActivityPausedSignal()
    {
        return _activityPausedSignal;
    }

    public Signal<Activity> getActivityDestroyedSignal()
    {
        return _activityDestroyedSignal;
    }

    private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityCreated(final Activity activity,
                                      final Bundle bundle)
        {
            _activityCreatedSignal.dispatch(new ActivityBundle(activity, bundle));
        }

        @Override
        public void onActivityStarted(final Activity activity)
        {
            _activityStartedSignal.dispatch(activity);
        }

        @Override
        public void onActivityResumed(final Activity activity)
        {
            // The post-resumed signal is dispatched immediately after the resumed signal's
            // dispatch call returns, giving observers a second phase for the same resume event.
            _activityResumedSignal.dispatch(activity);
            _activityPostResumedSignal.dispatch(activity);
        }

        @Override
        public void onActivityPaused(final Activity activity)
        {
            _activityPausedSignal.dispatch(activity);
        }

        @Override
        public void onActivityStopped(final Activity activity)
        {
            _activityStoppedSignal.dispatch(activity);
        }

        @Override
        public void onActivitySaveInstanceState(final Activity activity,
                                                final Bundle bundle)
        {
            // The bundle here is the state being saved, and listeners may write into it.
            _activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, bundle));
        }

        @Override
        public void onActivityDestroyed(final Activity activity)
        {
            _activityDestroyedSignal.dispatch(activity);
        }
    }

    /**
     * A pair of an activity and its callback bundle. For a created event the bundle is null when
     * there is no saved state to restore.
     */
    public static class ActivityBundle
    {
        public final Activity activity;
        public final Bundle bundle;

        public ActivityBundle(final Activity activity,
                              final Bundle bundle)
        {
            this.activity = activity;
            this.bundle = bundle;
        }
    }
}
