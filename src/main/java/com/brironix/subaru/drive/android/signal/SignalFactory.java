/*
 * Creates SignalImpl objects, which keep handlers in a weak map and pass a data value to them on
 * dispatch. add keeps a handler until it is removed, while addOnce drops it once a dispatch picks
 * it up. Map access locks on the signal, but handlers run outside the lock.
 */
package com.brironix.subaru.drive.android.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory {

    @Inject
    public SignalFactory() {
    }

    public <T> SignalImpl<T> createSignal() {
        return new SignalImpl<T>();
    }

    public static class SignalImpl<T> implements Signal<T> {
        // handlers mapped to whether they are removed after the next dispatch
        private WeakHashMap<Handler<T>, Boolean> _listeners;

        private SignalImpl() {
            // Weak keys let a handler that nothing else references be collected and stop receiving
            // dispatches, so callers must keep their own reference.
            _listeners = new WeakHashMap<Signal.Handler<T>, Boolean>();
        }

        @Override
        public void add(Handler<T> handler) {
            synchronized (this) {
                // Adding again replaces the flag, so add after addOnce makes the handler
                // permanent.
                _listeners.put(handler, false);
            }
        }

        @Override
        public void addOnce(Handler<T> handler) {
            synchronized (this) {
                _listeners.put(handler, true);
            }
        }

        @Override
        public void remove(Handler<T> handler) {
            synchronized (this) {
                _listeners.remove(handler);
            }
        }

        @Override
        public void removeAll() {
            synchronized (this) {
                _listeners.clear();
            }
        }

        public void dispatch(T data) {
            // Handlers are copied under the lock and called outside it, so a handler may add or
            // remove handlers; one-shot entries are removed before they run, and the call order
            // follows the hash map, not insertion.
            List<Handler<T>> listeners = new ArrayList<Signal.Handler<T>>();
            synchronized (this) {
                Iterator<Map.Entry<Handler<T>, Boolean>> it = _listeners.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Handler<T>, Boolean> entry = it.next();
                    listeners.add(entry.getKey());
                    if (entry.getValue()) {
                        it.remove();
                    }
                }
            }

            for (Handler<T> handler : listeners) {
                handler.onDispatch(data);
            }
        }
    }
}
