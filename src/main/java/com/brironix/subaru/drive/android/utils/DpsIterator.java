package com.brironix.subaru.drive.android.utils;

import java.util.Iterator;
import java.util.List;

/**
 * An iterator for a list of values that first steps through a given range of indices and then moves outward,
 * alternating between lower and higher indices, optionally wrapping around the ends of the list.
 */
public class DpsIterator<T> implements Iterator<T>
{
	/**
	 * The list is held as passed, so later changes to it show up in hasNext() and next().
	 */
	private final List<T> _list;
	private final int _firstInitialIndex;
	private final int _lastInitialIndex;
	private final TraversalType _traversalType;
	private final boolean _wrapsAround;
	
	private int _currentIndex = 0;
	
	private int _backwardCounter = 0;
	private int _forwardCounter = 0;
	
	private int _numIterations = 0;
	
	/**
	 * Indices are checked only for a non-empty list. With an empty list, hasNext() is false from
	 * the start, so the indices are never used.
	 */
	private DpsIterator(List<T> list, int firstIndex, int lastIndex, TraversalType traversalType, boolean wrapsAround)
	{
		if (list == null)
		{
			throw new IllegalArgumentException("List must not be null");
		}
		
		// Check for a valid range of indices.
		// The indices are not checked for an empty list.
		if (!list.isEmpty())
		{
			if (firstIndex < 0 || firstIndex >= list.size())
			{
				throw new IllegalArgumentException("First index " + firstIndex + " is not contained within the list size " + list.size());
			}
			if (lastIndex < 0 || lastIndex >= list.size())
			{
				throw new IllegalArgumentException("Last index " + lastIndex + " is not contained within the list size " + list.size());
			}
			if (lastIndex < firstIndex)
			{
				throw new IllegalArgumentException("Last index " + lastIndex + " must be greater than or equal to first index " + firstIndex);

			}
		}
		
		_firstInitialIndex = firstIndex;
		_lastInitialIndex = lastIndex;
		_list = list;
		// Both outward counters start at the edges of the initial range, so the outward phase
		// begins just outside it.
		_currentIndex = _backwardCounter = _firstInitialIndex;
		_forwardCounter = _lastInitialIndex;
		
		_traversalType = traversalType;
		_wrapsAround = wrapsAround;
	}
	
	/**
	 * Creates a new DpsIterator from a given list and starting point.
	 * @param list The list to iterate over.
	 * @param startingIndex The initial position within the list to start iteration. Must be >= 0 and < list.size()
	 * @param traversalType The order in which to sequence iteration through the list.
	 * @param wrapsAround Whether iteration should wrap around the ends of the list.
	 */
	public DpsIterator(List<T> list, int startingIndex, TraversalType traversalType, boolean wrapsAround)
	{
		this(list, startingIndex, startingIndex, traversalType, wrapsAround);
	}
	
	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext()
	{
		// -1, or any index past the list, ends iteration. next() sets -1 once the outward steps
		// have covered every item outside the initial range.
		return _currentIndex >= 0 && _currentIndex < _list.size();
	}
	
	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	@Override
	public T next()
	{
		// This throws if hasNext() is false, because the index is then out of the list's range.
		T curItem = _list.get(_currentIndex);
		
		// Figure out what the next index should be.
		if (_currentIndex >= _firstInitialIndex && _currentIndex < _lastInitialIndex)
		{
			// Step forward through the selection initially.
			_currentIndex++;
		}
		else
		{
			switch (_traversalType)
			{
			case OUTWARD_LOW_INDEX_FIRST:
			case OUTWARD_HIGH_INDEX_FIRST:
				// Once the outward steps have covered every item outside the initial range, iteration
				// stops. This bounds wrapping traversals that would otherwise cycle forever.
				_currentIndex = (_numIterations >= _list.size() - (_lastInitialIndex - _firstInitialIndex + 1)) ? -1 : getNextIndex();
				break;
			default:
				throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
			}
		}
		
		return curItem;
	}
	
	/**
	 * Alternates between the two counters by the parity of _numIterations. For example, size 5,
	 * start 2, low first, no wrap gives 2, 1, 3, 0, 4, then iteration ends.
	 */
	private int getNextIndex()
	{
		int newIndex = 0;
		switch(_traversalType)
		{
		case OUTWARD_LOW_INDEX_FIRST:
			if (_numIterations++ % 2 == 0)
			{
				newIndex = --_backwardCounter;
			}
			else
			{
				newIndex = ++_forwardCounter;
			}
			break;
		case OUTWARD_HIGH_INDEX_FIRST:
			if (_numIterations++ % 2 == 0)
			{
				newIndex = ++_forwardCounter;
			}
			else
			{
				newIndex = --_backwardCounter;
			}
			break;
		default:
			throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
		}
		
		// Bounds check.
		if (newIndex < 0)
		{
			// Adding the size once is enough, because the backward counter moves one step at a
			// time. For example, -1 with size 5 becomes 4.
			if (_wrapsAround)
			{
				// Wrap around.  This will put it near the end of the list.
				newIndex += _list.size();
			}
			else
			{
				// Shift the forward counter if not wrapping around.
				newIndex = ++_forwardCounter;
			}
		}
		else if (newIndex >= _list.size())
		{
			if (_wrapsAround)
			{
				// Wrap back to the beginning.
				newIndex %= _list.size();
			}
			else
			{
				// Shift the backward counter if not wrapping around.
				newIndex = --_backwardCounter;
			}
		}
		
		return newIndex;
	}
	
	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public void remove()
	{
		throw new UnsupportedOperationException("Remove is not implemented.");
	}
	
	/**
	 * Peeks at the index of the next item.
	 * @return The index of the item next() will return, or -1 if there is none.
	 */
	public int getIndexOfNextItem()
	{
		// -1 means next() would fail, not that the list is empty.
		return hasNext() ? _currentIndex : -1;
	}

	public enum TraversalType
	{
		OUTWARD_HIGH_INDEX_FIRST,
		OUTWARD_LOW_INDEX_FIRST,
	}

}
