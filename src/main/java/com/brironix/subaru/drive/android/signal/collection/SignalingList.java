/*
 * A read-only view of a signaling list: size, indexed access, iteration and array copy, plus add,
 * remove and reorder signals whose payloads are lists of elements.
 */
package com.brironix.subaru.drive.android.signal.collection;

import com.brironix.subaru.drive.android.signal.Signal;

import java.util.List;

public interface SignalingList<E> extends Iterable<E>
{
    public int size();

    public E get(int location);

    public Signal<List<E>> getAddSignal();

    public Signal<List<E>> getRemoveSignal();

    public Signal<List<E>> getReorderSignal();

    public <T> T[] toArray(T[] array);
}
