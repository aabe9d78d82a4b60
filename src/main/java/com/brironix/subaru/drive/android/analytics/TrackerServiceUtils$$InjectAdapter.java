/*
 * Dagger binding that builds TrackerServiceUtils. attach asks the linker for the AlertUtils and
 * PreferencesService bindings, getDependencies reports them, and get constructs an instance from
 * their values. attach must run before get, because both binding fields stay null until then.
 */
package com.brironix.subaru.drive.android.analytics;

import com.brironix.subaru.drive.android.utils.AlertUtils;
import com.brironix.subaru.drive.android.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injector Adapter for TrackerServiceUtils
 *
 */
public final class TrackerServiceUtils$$InjectAdapter extends Binding<TrackerServiceUtils>
implements Provider<TrackerServiceUtils>
{
    private Binding<AlertUtils> alertUtils;
    private Binding<PreferencesService> preferenceService;

    /** constructor*/
    public TrackerServiceUtils$$InjectAdapter()
    {
        // The arguments are the provide key, the members-injection key, a singleton flag set to
        // true, and the class named as the requiring source.
        super(
        		"com.brironix.subaru.drive.android.analytics.TrackerServiceUtils",
                "members/com.brironix.subaru.drive.android.analytics.TrackerServiceUtils",
                true,
                TrackerServiceUtils.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        alertUtils = (Binding<AlertUtils>) linker.requestBinding(
        		"com.brironix.subaru.drive.android.utils.AlertUtils", 
        		TrackerServiceUtils.class);
        preferenceService = (Binding<PreferencesService>) linker.requestBinding(
                "com.brironix.subaru.drive.android.utils.PreferencesService", 
                TrackerServiceUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        getBindings.add(alertUtils);
        getBindings.add(preferenceService);
    }

    @Override
    public TrackerServiceUtils get()
    {
        // Each call constructs a new object, passing the attached bindings' values in the
        // constructor's parameter order.
        TrackerServiceUtils result = new TrackerServiceUtils(alertUtils.get(), preferenceService.get());
        return result;
    }
}
