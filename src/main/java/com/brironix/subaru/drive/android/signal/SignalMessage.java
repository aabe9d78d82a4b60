package com.brironix.subaru.drive.android.signal;

/**
 * Signal message which only dispatches the new data.
 *
 * @param <T> The type of the data.
 */
public class SignalMessage<T> {
    /**
     * Neither the data nor the sender is checked, so both may be null. A message only keeps the
     * references it is given and does not copy them.
     */
    private T _data;
    private Object _sender;

    /**
     * Constructs a signal message from the data and sender.
     *
     * @param data   The data which will be received by Signal.Handlers.
     * @param sender The sender of the signal message.
     */
    public SignalMessage(T data, Object sender) {
        _data = data;
        _sender = sender;
    }

    /**
     * Gets the data from the signal message.
     *
     * @return The data from the signal message.
     */
    public T getData() {
        return _data;
    }

    /**
     * Gets the sender from the signal message.
     *
     * @return The sender from the signal message.
     */
    public Object getSender() {
        // Who sent the message. It can be used to ignore messages an object sent itself.
        return _sender;
    }
}
