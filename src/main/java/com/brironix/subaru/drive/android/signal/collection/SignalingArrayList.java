/*
 * An ArrayList that reports changes to observers. The overridden add, addAll, remove, removeAll
 * and clear methods each call the ArrayList implementation first, then dispatch a fresh list of
 * the affected elements. Added elements go on the add signal and removed elements go on the remove
 * signal, so listeners see the updated contents. Each instance creates its own signals from the
 * static _signalFactory, so the static injection must have run before the first instance is built.
 */
package com.brironix.subaru.drive.android.signal.collection;

import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E>
{
    private static final long                         serialVersionUID = 4281171889657403472L;

    @Inject
    static SignalFactory                              _signalFactory;

    /**
     * Field initializers read the static factory at construction time; if it is still null,
     * construction throws a NullPointerException.
     */
    protected final SignalFactory.SignalImpl<List<E>> _addSignal       = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<E>> _removeSignal    = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<E>> _reorderSignal   = _signalFactory.createSignal();

    @Override
    public boolean add(final E object)
    {
        // ArrayList.add always returns true, so the false branch only matters if a subclass
        // changes that.
        if (super.add(object))
        {
            // Each dispatch gets a new list, so listeners never hold a reference to the backing
            // list itself.
            final List<E> list = new ArrayList<>();
            list.add(object);
            _addSignal.dispatch(list);
            return true;
        }
        else
        {
            return false;
        }
    };

    @Override
    public void add(final int index,
                    final E object)
    {
        // An out-of-range index throws here, before any signal is dispatched.
        super.add(index, object);
        final List<E> list = new ArrayList<>();
        list.add(object);
        _addSignal.dispatch(list);
    };

    @Override
    public boolean addAll(final Collection<? extends E> collection)
    {
        if (super.addAll(collection))
        {
            // The payload is a copy of the argument collection. An empty collection makes
            // super.addAll return false, so nothing is dispatched.
            _addSignal.dispatch(new ArrayList<>(collection));
            return true;
        }
        else
        {
            return false;
        }
    };

    @Override
    public boolean addAll(final int index,
                          final Collection<? extends E> collection)
    {
        if (super.addAll(index, collection))
        {
            // The payload lists the inserted elements only, not the index where they were
            // inserted.
            _addSignal.dispatch(new ArrayList<>(collection));
            return true;
        }
        else
        {
            return false;
        }
    };

    @Override
    public void clear()
    {
        // Clearing an empty list dispatches nothing.
        if (!isEmpty())
        {
            // The snapshot must be taken before super.clear empties the backing array, otherwise
            // listeners would receive no elements.
            final List<E> list = (List<E>) clone();
            super.clear();
            _removeSignal.dispatch(list);
        }
    }

    @SuppressWarnings("element-type-mismatch")
    @Override
    public E remove(final int index)
    {
        final List<E> list = new ArrayList<>();
        final E removedElement = super.remove(index);
        // Dispatch happens only when the removed element is non-null. An invalid index throws from
        // super.remove before any signal is sent.
        if (removedElement != null)
        {
            list.add(removedElement);
            _removeSignal.dispatch(list);
        }
        return removedElement;
    };

    @Override
    public boolean remove(final Object object)
    {
        if (super.remove(object))
        {
            final List<E> list = new ArrayList<>();
            // Casting the argument is safe here because super.remove returned true, meaning an
            // equal element was in the list.
            list.add((E) object);
            _removeSignal.dispatch(list);
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean removeAll(final Collection<?> collection)
    {
        final List<E> removed = new ArrayList<>();
        // Gathering runs before the removal because afterwards the elements are gone. Duplicates
        // are kept: for a list [a, b, a] and a collection {a}, the payload is [a, a].
        for (final E element : this)
        {
            if (collection.contains(element))
            {
                removed.add(element);
            }
        }
        if (super.removeAll(collection))
        {
            // The payload is the elements that were actually removed, gathered before the removal.
            _removeSignal.dispatch(removed);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The three getters expose the signals under the read-only Signal type, so callers can observe
     * but not dispatch.
     */
    @Override
    public Signal<List<E>> getAddSignal()
    {
        return _addSignal;
    }

    @Override
    public Signal<List<E>> getRemoveSignal()
    {
        return _removeSignal;
    }

    @Override
    public Signal<List<E>> getReorderSignal()
    {
        return _reorderSignal;
    }
}
