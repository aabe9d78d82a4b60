package com.brironix.subaru.drive.android.entitlement;

import java.util.List;

/** The Entitlements Service Response (includes Ticket info). */
public class EntitlementsResponse {
  public TicketResponse ticketResponse = null;
  /**
   * These stay null, not empty, when the response lacks the element.
   */
  public List<Entitlement> entitlements = null;
  public List<IntegratorDetails> integrators = null;
}
