package com.brironix.subaru.drive.android.entitlement;

/** Ticket Response per an Entitlements Service Response. */
public class TicketResponse {
  public String ticket = null;
  /**
   * Stays false when the response carries no isLoggedIn element.
   */
  public boolean isLoggedIn = false;
}
