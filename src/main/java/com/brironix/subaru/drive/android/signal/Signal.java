/*
 * Contract for registering handlers that receive a value of type T when a signal dispatches.
 */
package com.brironix.subaru.drive.android.signal;

public interface Signal<T> {

    void add(Handler<T> handler);

    void addOnce(Handler<T> handler);

    void remove(Handler<T> handler);

    void removeAll();

    public static interface Handler<T> {
        void onDispatch(T data);
    }
}
