package com.brironix.subaru.drive.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.persistence.UpgradeHelper;
import com.brironix.subaru.drive.android.utils.Version;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application {
    private static Context _context;

	/**
	 * The viewer's own version, separate from the folio format version below.
	 */
	public static final Version VIEWER_VERSION = new Version(32, 5, 6);

	/**
	 * Oldest folio format version this viewer accepts, as major 1, minor 7.
	 */
	public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);

    private static Activity _currentActivity;

    private static MainApplication _application;

    private ObjectGraph _graph;

    @Override
	public void onCreate() {
        // Static context and instance are set before init(), because modules and the upgrade step
        // may call getAppContext or getApplication.
        _context = getApplicationContext();
        _application = this;

        // Build the object graph and run any pending upgrade
        init();

        super.onCreate();
    }

    /**
     * Order matters: the graph must exist before static injection, and statics must be injected
     * before the upgrade helper uses them.
     */
    protected void init() {
		// Create the object graph using the application level modules.
		_graph = ObjectGraph.create(getModules().toArray());

		// Sometimes the injections cannot be done through a constructor (e.g. an abstract class).
		// Injecting static fields with @Inject is not supported...but we can do it ourselves.
		_graph.injectStatics();

		// Attempt to fire the upgrade helper to see if it should do anything before we transition
		// to the rest of the app.
     	getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
    }


    /**
     * A list of modules to use for the application graph.
     */
    protected List<Object> getModules() {
        // Subclasses can override this to add or replace modules.
        return Arrays.<Object>asList(
			new ApplicationModule(this)
		);
    }

    /**
     * Used by the different helpers to access resources
     */
    public static Context getAppContext() {
        return MainApplication._context;
    }

    /**
     * Used by the different helpers to have access to current Activity
     */
    public static Activity getCurrentActivity() {
        return _currentActivity;
    }

    /**
     * Static holder; callers must clear or replace it, or it keeps a reference to the last
     * activity set.
     */
    public static void setCurrentActivity(Activity currentActivity) {
    	DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", currentActivity);
        _currentActivity = currentActivity;
    }

    public static MainApplication getApplication() {
        return _application;
    }

    public static String getResourceString(int id) {
        return getAppContext().getResources().getString(id);
    }

    public ObjectGraph getApplicationGraph() {
        return _graph;
    }
}
