package com.brironix.subaru.drive.android.folioview.controller;

/**
 * Abstracts concept of the physical size of the cache window.
 * 
 * 
 */
public class WindowSize {
	private WindowLocation _centerLocation;
	/**
	 * Indexed by ordinal, so reordering or adding WindowLocation constants changes which flag each
	 * slot holds.
	 */
	private final boolean[] _locations;	

	public WindowSize() {
		_locations = new boolean[WindowLocation.values().length];
		// Every flag starts off, and the center location stays null until set.
		setLocationsToDisabled();
	}
	
	public void setCenterLocation(WindowLocation windowLocation) {
		_centerLocation = windowLocation;
	}
	
	public WindowLocation getCenterLocation() {
		return _centerLocation;
	}
	
	public void setLocationsToDisabled() {
		for (WindowLocation location : WindowLocation.values()) {
			_locations[location.ordinal()] = false;
		}
	}
	
	/**
	 * Every constant is declared enabled, so this turns on all nine locations.
	 */
	public void setLocationsToInitialValues() {
		for (WindowLocation location : WindowLocation.values()) {
			_locations[location.ordinal()] = location.isEnabled();
		}
	}
	
	public boolean containsEnabledWindowLocation() {
		boolean enabledWindowLocation = false;
		for (boolean locationEnabled:_locations) {
			if (locationEnabled) {
				enabledWindowLocation = true;
				break;
			}
		}
		return enabledWindowLocation;
	}
	
	public boolean containsEnabledRightSideWindowLocation() {
		return _locations[WindowLocation.NEAR_RIGHT.ordinal()]
				|| _locations[WindowLocation.FAR_RIGHT.ordinal()];
	}

	public boolean containsEnabledLeftSideWindowLocation() {
		return _locations[WindowLocation.NEAR_LEFT.ordinal()]
				|| _locations[WindowLocation.FAR_LEFT.ordinal()];
	}
	
	/**
	 * Copies the flags only; the center location is left unchanged.
	 */
	public void copyEnabledWindowLocations(WindowSize windowSize) {
		for (WindowLocation location : WindowLocation.values()) {
			_locations[location.ordinal()] = windowSize.get(location);
		}
	}

	/**
	 * Copies only the right-side locations of the provided window size and
	 * makes the first enabled one the center location.
	 */
	public void copyEnabledRightWindowLocations(WindowSize windowSize) {
		// Cleared first so the center stays null when neither right location is enabled.
		// NEAR_RIGHT precedes FAR_RIGHT in ordinal order, so the near one wins when both are on.
		_centerLocation = null;
		for (WindowLocation location : WindowLocation.values()) {			
			switch(location) {
			case NEAR_RIGHT:
			case FAR_RIGHT:
				boolean enabled = windowSize.get(location);
				if (enabled && _centerLocation == null) {
					_centerLocation = location;
				}
				_locations[location.ordinal()] = enabled;
				break;
			default:
				this._locations[location.ordinal()] = false;
			}
		}
	}

	/**
	 * Copies only the left-side locations of the provided window size and
	 * makes the first enabled one the center location.
	 */
	public void copyEnabledLeftWindowLocations(WindowSize windowSize) {
		_centerLocation = null;
		for (WindowLocation location : WindowLocation.values()) {			
			switch(location) {
			case NEAR_LEFT:
			case FAR_LEFT:
				boolean enabled = windowSize.get(location);
				if (enabled && _centerLocation == null) {
					_centerLocation = location;
				}
				_locations[location.ordinal()] = enabled;
				break;
			default:
				_locations[location.ordinal()] = false;
			}
		}
	}
	
	/**
	 * Restricts the locations to the vertical slice through the current
	 * center location.
	 */
	public void consumeVerticalSlice() {
		// The center must be set: a null center makes this switch throw NullPointerException, and
		// a DOWN or UP center throws IllegalStateException.
		switch(_centerLocation) {
		case NEAR_RIGHT:
		case FAR_RIGHT:
		case NEAR_LEFT:
		case FAR_LEFT:
			// A side center keeps only its own flag, unchanged, even if it is already off.
			int sideOrdinal = _centerLocation.ordinal();
			for (int i = 0; i < this._locations.length; ++i) {
				if (i == sideOrdinal) {
					continue;
				}
				this._locations[i] = false;
			}
			break;
		case IN_VIEW:
			// The vertical column through IN_VIEW is switched on regardless of the previous flags.
			for (int i = 0; i < this._locations.length; ++i) {
				WindowLocation location = WindowLocation.values()[i];
				switch(location) {
				case IN_VIEW:
				case NEAR_DOWN: 
				case NEAR_UP:
				case FAR_DOWN: 
				case FAR_UP:
					this._locations[i] = true;
					break;
				default:
					this._locations[i] = false;
				}
			}
			break;
		default:
			throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
		}
	}

	/**
	 * Restricts the enabled locations to the vertical slice through the
	 * current center location that fall within the given bounds, and updates
	 * the ranges to span the enabled positions.
	 */
	public void unconsumeAroundVerticalSlice(int[] columnRanges, int position,
			int minPosition, int maxPosition) {
		switch(_centerLocation) {
		case NEAR_RIGHT:
		case FAR_RIGHT:
		case NEAR_LEFT:
		case FAR_LEFT:
			int sideOrdinal = _centerLocation.ordinal();
			for (int i = 0; i < this._locations.length; ++i) {
				if (i == sideOrdinal) {
					// Ensure we have a valid ranges array:
					if (_locations[i]) {
						columnRanges[0] = position;
						columnRanges[1] = position;						
					} else {
						// A range of -1 to -1 marks a disabled side center.
						columnRanges[0] = -1;
						columnRanges[1] = -1;
					}
				} else {
					this._locations[i] = false;
				}				
			}
			break;
		case IN_VIEW:
			// Ranges start at position and widen to each kept location. Example: position 5,
			// bounds 4 to 10: NEAR_UP at 4 is kept, FAR_UP at 3 is dropped, NEAR_DOWN 6 and
			// FAR_DOWN 7 are kept, giving 4 to 7.
			columnRanges[0] = position;
			columnRanges[1] = position;
			for (int i = 0; i < this._locations.length; ++i) {
				if (!this._locations[i]) {
					continue;
				}
				WindowLocation location = WindowLocation.values()[i];
				switch(location) {
				case IN_VIEW:
				case NEAR_DOWN: 
				case NEAR_UP:
				case FAR_DOWN: 
				case FAR_UP:
					int columnToConsider = position + location.getDistanceFromInView();
					this._locations[i] = this._locations[i] && columnToConsider >= minPosition && columnToConsider <= maxPosition;
					if (this._locations[i]) {
						if (columnToConsider < columnRanges[0]) {
							columnRanges[0] = columnToConsider;
						} else if (columnToConsider > columnRanges[1]) {
							columnRanges[1] = columnToConsider;
						}
					}
					break;
				default:
					this._locations[i] = false;
				}
			}
			break;
		default:
			throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
		}
	}

	/**
	 * Restricts the enabled locations to the horizontal slice that fall within
	 * the given bounds, relative to the current center location, and updates
	 * the ranges to span the enabled positions.
	 */
	public void unconsumeAroundHorizontalSlice(int[] rowRanges, int position, int minPosition,
			int maxPosition) {
		switch(_centerLocation) {
		case NEAR_RIGHT:
		case FAR_RIGHT:
		case NEAR_LEFT:
		case FAR_LEFT:
		case IN_VIEW:
			// Here position is the row of the center location, not of IN_VIEW.
			rowRanges[0] = position;
			rowRanges[1] = position;
			for (int i = 0; i < this._locations.length; ++i) {
				if (!this._locations[i]) {
					continue;
				}
				WindowLocation location = WindowLocation.values()[i];
				switch(location) {
				case NEAR_RIGHT:
				case FAR_RIGHT:
				case NEAR_LEFT:
				case FAR_LEFT:
				case IN_VIEW:
					//  rebase to origin:
					int rowToConsider = position - _centerLocation.getDistanceFromInView();
					// Move to new center position:
					rowToConsider += location.getDistanceFromInView();
					this._locations[i] = this._locations[i] && rowToConsider >= minPosition && rowToConsider <= maxPosition;
					if (this._locations[i]) {
						if (rowToConsider < rowRanges[0]) {
							rowRanges[0] = rowToConsider;
						} else if (rowToConsider > rowRanges[1]) {
							rowRanges[1] = rowToConsider;
						}
					}
					break;
				default:
					this._locations[i] = false;
				}
			}
			break;
		default:
			throw new IllegalStateException("Unsupported location for horizontal slice " + _centerLocation);
		}
	}

	/**
	 * Disables any location contained within the window size argument.
	 */
	public void disableFrom(WindowSize windowSize) {
		for (WindowLocation location : WindowLocation.values()) {
			// Only clears flags; a location off in the argument keeps its current value here.
			if (windowSize.get(location)) { 
				this._locations[location.ordinal()] = false;
			}
		}
	}

	public boolean get(WindowLocation location) {
		return _locations[location.ordinal()];
	}	
}
