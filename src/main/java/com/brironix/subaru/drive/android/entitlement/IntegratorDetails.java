package com.brironix.subaru.drive.android.entitlement;

/** Integrator Details per an Entitlements Service Response Details. */
public class IntegratorDetails {
  /**
   * Both stay null when the matching child element is missing.
   */
  public String id = null;
  public String authToken = null;
}
