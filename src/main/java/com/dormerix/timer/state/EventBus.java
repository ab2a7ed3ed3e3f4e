package com.dormerix.timer.state;

import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread-safe event bus that allows components to subscribe to and receive events.
 * Uses CopyOnWriteArrayList to safely handle subscription changes during notification.
 * 
 * @param <Type> The type of event this bus publishes
 */
public class EventBus<Type> {
    /**
     * Iteration uses a snapshot, so subscribing or unsubscribing during publish does not affect
     * the current round.
     */
    private final CopyOnWriteArrayList<Callback<Type>> subscribers = new CopyOnWriteArrayList<>();

    /**
     * Subscribe to events from this bus
     * @param callback The callback to invoke when events are published
     */
    public void subscribe(Callback<Type> callback) {
        subscribers.add(callback);
    }

    /**
     * Unsubscribe from this bus
     * @param callback The callback to remove
     */
    public boolean unsubscribe(Callback<Type> callback) {
        return subscribers.remove(callback);
    }

    /**
     * Publish an event to all subscribers
     * @param event The event to publish
     */
    public void publish(Type event) {
        // Callbacks run on the caller's thread, one after another, in subscription order.
        for (Callback<Type> callback : subscribers) {
            try {
                // Only Exception is caught; an Error stops delivery to the remaining subscribers.
                callback.call(event);
            } catch (Exception e) {
                // Log the exception but don't let it affect other subscribers
                Logger.log("EventBus", "Subscriber callback threw exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Clear all subscribers from this bus
     */
    public void clear() {
        subscribers.clear();
    }

    /**
     * Get the current number of subscribers to this bus
     */
    public int size() {
        return subscribers.size();
    }
}
