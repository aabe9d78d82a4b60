package com.brironix.subaru.drive.android.signal;

/**
 * Signal message which dispatches the new and old value.
 *
 * @param <T> The type of the values.
 */
public class ChangeSignalMessage<T> extends SignalMessage<T> {
    /**
     * The new value is stored as the base class data. Only the previous value is kept here, and
     * either one may be null.
     */
    private T _oldValue;

    /**
     * Construct message containing the new and old values.
     *
     * @param oldValue The old value.
     * @param newValue The new value.
     * @param sender   The sender of the message.
     */
    public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
        super(newValue, sender);

        _oldValue = oldValue;
    }

    /**
     * Gets the new value from the message.
     *
     * @return The new value from the message.
     */
    public T getNewValue() {
        // This is the same object as getData().
        return getData();
    }

    /**
     * Gets the old value from the message.
     *
     * @return The old value from the message.
     */
    public T getOldValue() {
        return _oldValue;
    }
}
