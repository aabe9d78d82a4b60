package com.brironix.subaru.drive.android.model;

/**
 * The possible distribution states of the Folio.
 * 
 * 
 */
public enum DistributionState {
	/**
	 * Distribution of the Folio is disabled.
	 */
	DISABLED("disabled"),

	/**
	 * The Folio is only be available for test users.
	 */
	TEST("test"),

	/**
	 * The Folio is released to the general public.
	 */
	PRODUCTION("production");

	private String _name;

	DistributionState(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}

	public static DistributionState fromString(String parameter) {
		// A null argument falls through to the exception.
		if (parameter != null) {
			for (DistributionState state : DistributionState.values()) {
				// The lookup is case-insensitive against the lower-case wire names. For example,
				// "Production" maps to PRODUCTION.
				if (parameter.equalsIgnoreCase(state.toString())) {
					return state;
				}
			}
		}
		throw new IllegalArgumentException("Unknown state");
	}
}
