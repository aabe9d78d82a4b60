/*
 * Dagger binding that creates AnalyticsAppStartCloseMonitor with its no-argument constructor and
 * then fills its injected SharedPreferencesFactory field. The linker calls attach first to resolve
 * the factory binding. get and injectMembers depend on that step, since the binding field stays
 * null until attach has run.
 */
package com.brironix.subaru.drive.android.analytics;

import com.brironix.subaru.drive.android.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Static adapter class for AnalyticsAppStartCloseMonitor.
 *
 */
public final class AnalyticsAppStartCloseMonitor$$InjectAdapter extends Binding<AnalyticsAppStartCloseMonitor> implements Provider<AnalyticsAppStartCloseMonitor>, MembersInjector<AnalyticsAppStartCloseMonitor> {
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

    public AnalyticsAppStartCloseMonitor$$InjectAdapter() {
        // The true argument marks the binding as a singleton, matching the @Singleton annotation
        // on the monitor class.
        super("com.brironix.subaru.drive.android.analytics.AnalyticsAppStartCloseMonitor", "members/com.brironix.subaru.drive.android.analytics.AnalyticsAppStartCloseMonitor", true, AnalyticsAppStartCloseMonitor.class);
    }

    @Override
    public void attach(Linker linker) {
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker
                .requestBinding("com.brironix.subaru.drive.android.utils.SharedPreferencesFactory",
                                 AnalyticsAppStartCloseMonitor.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        // Listed as a members dependency rather than a get dependency, because the factory is set
        // on a field and not passed to the constructor.
        injectMembersBindings.add(_sharedPreferencesFactory);
    }

    @Override
    public AnalyticsAppStartCloseMonitor get() {
        AnalyticsAppStartCloseMonitor result = new AnalyticsAppStartCloseMonitor();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AnalyticsAppStartCloseMonitor object) {
        // Writes the package-private field directly, which works only because this adapter lives
        // in the same package as the monitor.
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    }
}
