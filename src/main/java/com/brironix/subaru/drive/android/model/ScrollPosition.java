package com.brironix.subaru.drive.android.model;

import java.io.Serializable;

/**
 * A reading position: the scroll offset, the first and last visible indexes (articles in a folio,
 * tiles in an article) and the focused one. Equality ignores the options, which only tell the
 * views how to apply the position.
 */
public class ScrollPosition implements Serializable
{
	/**
	 * Positions are stored serialized in the folio table, so changing this or the fields breaks
	 * reading stored positions.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every folio and article that starts at, or is reset to, the beginning.
	 */
	public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

	public enum ScrollPositionOptions
	{
		NONE,
		FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE
	}

	private final int _offset;
	private final int _firstIndex;
	private final int _lastIndex;
	private final int _focusIndex;
	/**
	 * Not final and not part of equals or hashCode, but serialized with the position.
	 */
	private ScrollPositionOptions _options = ScrollPositionOptions.NONE;

	public ScrollPosition(int offset, int firstIndex, int lastIndex, int focusIndex)
	{
		_offset = offset;
		_firstIndex = firstIndex;
		_lastIndex = lastIndex;
		_focusIndex = focusIndex;
	}

	public int getOffset()
	{
		return _offset;
	}

	public int getFirstIndex()
	{
		return _firstIndex;
	}

	public int getLastIndex()
	{
		return _lastIndex;
	}

	public int getFocusIndex()
	{
		return _focusIndex;
	}

	public ScrollPositionOptions getOptions()
	{
		return _options;
	}

	public void setOptions(ScrollPositionOptions options)
	{
		// A null option is stored as NONE, so getOptions never returns null.
		_options = options == null ? ScrollPositionOptions.NONE : options;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ScrollPosition))
			return false;
		ScrollPosition other = (ScrollPosition) obj;
		return _offset == other._offset && _firstIndex == other._firstIndex && _lastIndex == other._lastIndex
				&& _focusIndex == other._focusIndex;
	}

	@Override
	public int hashCode()
	{
		// Matches equals by leaving the options out. Overflow only wraps the int. (1, 2, 3, 4)
		// gives ((1*31+2)*31+3)*31+4 = 31810.
		return ((_offset * 31 + _firstIndex) * 31 + _lastIndex) * 31 + _focusIndex;
	}

	@Override
	public String toString()
	{
		return "[ScrollPosition offset=" + _offset + " first=" + _firstIndex + " last=" + _lastIndex + " focus="
				+ _focusIndex + " " + _options + "]";
	}
}
