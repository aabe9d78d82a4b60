/*
 * A HashMap that reports value changes to observers. Insertions dispatch the new values on the add
 * signal, and removals dispatch the removed values on the remove signal, always after the map
 * itself has changed. Signals are built per instance from the static _signalFactory, which must be
 * injected before construction. Payloads carry values only, not keys.
 */
package com.brironix.subaru.drive.android.signal.collection;

import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V>
{
    private static final long                         serialVersionUID = 6199928296346095212L;

    @Inject
    static SignalFactory                              _signalFactory;

    protected final SignalFactory.SignalImpl<List<V>> _addSignal       = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<V>> _removeSignal    = _signalFactory.createSignal();

    @Override
    public void clear()
    {
        // The values are copied before clearing so listeners get what was removed. An empty map
        // dispatches nothing.
        final List<V> removedValues = new ArrayList<>(values());
        super.clear();
        if (!removedValues.isEmpty())
        {
            _removeSignal.dispatch(removedValues);
        }
    }

    @Override
    public V put(final K key,
                 final V value)
    {
        // Replacing a key still announces the new value as an add, and the old value is not sent
        // on the remove signal. For example, put("k", v2) over v1 dispatches [v2] on the add
        // signal and nothing on the remove signal.
        final V previousValue = super.put(key, value);
        final List<V> list = new ArrayList<>();
        list.add(value);
        _addSignal.dispatch(list);
        return previousValue;
    }

    @Override
    public void putAll(final Map<? extends K, ? extends V> newMap)
    {
        for (final java.util.Map.Entry<? extends K, ? extends V> entry : newMap.entrySet())
        {
            // This calls super.put rather than put, so entries are not announced one by one; a
            // single batch dispatch follows the loop.
            super.put(entry.getKey(), entry.getValue());
        }
        // The payload is every value from the argument, including values that replaced existing
        // ones.
        if (!newMap.isEmpty())
        {
            _addSignal.dispatch(new ArrayList<>(newMap.values()));
        }
    }

    @Override
    public V remove(final Object key)
    {
        // A key that is absent, or mapped to null, yields null, so no remove signal is sent.
        final V removedValue = super.remove(key);
        if (removedValue != null)
        {
            final List<V> list = new ArrayList<>();
            list.add(removedValue);
            _removeSignal.dispatch(list);
        }
        return removedValue;
    }

    /**
     * This adds a bulk removal by key list. Keys that are absent are skipped, and the signal fires
     * once with all removed values, or not at all.
     */
    public void removeAll(final List<? extends K> keys)
    {
        final List<V> removedValues = new ArrayList<>();
        for (final K key : keys)
        {
            final V removedValue = super.remove(key);
            if (removedValue != null)
            {
                removedValues.add(removedValue);
            }
        }
        if (!removedValues.isEmpty())
        {
            _removeSignal.dispatch(removedValues);
        }
    }

    @Override
    public Signal<List<V>> getAddSignal()
    {
        return _addSignal;
    }

    @Override
    public Signal<List<V>> getRemoveSignal()
    {
        return _removeSignal;
    }

    /**
     * The result is a plain HashMap copy, so changes to the clone are not signaled.
     */
    @Override
    public Map<K, V> clone()
    {
        return new HashMap<>(this);
    }
}
