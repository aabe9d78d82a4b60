/*
 * Dagger binding that supplies AnalyticsOverlayTrackingMonitor through its no-argument
 * constructor, so nothing else needs injecting.
 */
package com.brironix.subaru.drive.android.analytics;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Code for dependency injection framework.
 */

public final class AnalyticsOverlayTrackingMonitor$$InjectAdapter extends Binding<AnalyticsOverlayTrackingMonitor> implements Provider<AnalyticsOverlayTrackingMonitor> {
  public AnalyticsOverlayTrackingMonitor$$InjectAdapter() {
    // The first key names the provided type and the second its members-injection key; the true
    // flag marks the binding singleton, matching the class annotation.
    super("com.brironix.subaru.drive.android.analytics.AnalyticsOverlayTrackingMonitor", "members/com.brironix.subaru.drive.android.analytics.AnalyticsOverlayTrackingMonitor", true, AnalyticsOverlayTrackingMonitor.class);
  }

  @Override
  public AnalyticsOverlayTrackingMonitor get() {
    return new AnalyticsOverlayTrackingMonitor();
  }
}
