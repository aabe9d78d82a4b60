/*
 * A read-only view of a signaling map. It offers HashMap-style queries plus add and remove signals
 * whose payloads are lists of values. It declares no put or remove methods, and clone() is
 * declared to return a plain Map copy.
 */
package com.brironix.subaru.drive.android.signal.collection;

import com.brironix.subaru.drive.android.signal.Signal;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SignalingMap<K, V>
{
    public Signal<List<V>> getAddSignal();

    public Signal<List<V>> getRemoveSignal();

    public Map<K, V> clone();

    public boolean containsKey(Object key);

    public boolean containsValue(Object value);

    public V get(Object key);

    public boolean isEmpty();

    public Set<K> keySet();

    public int size();

    public Collection<V> values();
}
