/*
 * Works as a fixed-size ring buffer of preallocated objects that are reused rather than freed. All
 * state changes happen under the instance lock.
 */
package com.elnonex.commonlib.utils;

import java.lang.reflect.Array;

/**
 * Thread-safe FIFO over capacity objects built up front. getNextObj hands out the next free object
 * (null when all are queued) and counts it queued; dequeue returns the oldest (null when empty).
 */
public class ArrayQueueMT<T> {
    private final T[] items;
    /**
     * Queued slots run from head for count entries, wrapping modulo the capacity.
     */
    private int head;
    private int count;

    public ArrayQueueMT(Class<T[]> arrayClass, Class<T> itemClass, int capacity) {
        // Array.newInstance is needed because a generic array cannot be created directly.
        // itemClass must have an accessible no-arg constructor; otherwise the reflective failure
        // is rethrown as IllegalArgumentException.
        items = arrayClass.cast(Array.newInstance(itemClass, capacity));
        try {
            for (int i = 0; i < capacity; i++) {
                items[i] = itemClass.getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized T getNextObj() {
        if (count == items.length) {
            return null;
        }
        // Example: with capacity 4, head 3 and count 2, (3 + 2) % 4 gives slot 1, the first slot
        // after the queued ones.
        T item = items[(head + count) % items.length];
        count++;
        return item;
    }

    public synchronized T dequeue() {
        if (count == 0) {
            return null;
        }
        // The returned object stays in the array. Once count drops, getNextObj can hand it out
        // again, so the caller must finish with it before it is refilled.
        T item = items[head];
        head = (head + 1) % items.length;
        count--;
        return item;
    }
}
