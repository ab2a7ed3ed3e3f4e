package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages SerialPort instances and their listeners.
 *
 * This class centralizes port-level concerns:
 * - Port storage by path
 * - SerialPort event listener attachment/detachment
 * - Distributing serial events to interested TimingInterface instances
 */
public class PortHolder {
    private final Map<String, SerialPort> ports = new ConcurrentHashMap<>(1);
    private final Map<String, PortListener> portListeners = new ConcurrentHashMap<>(1);

    private static PortHolder instance;

    private PortHolder() {
    }

    /**
     * Lazy creation is unsynchronized; two threads calling this at once may each build an
     * instance.
     */
    public static PortHolder getInstance() {
        if (instance == null)
            instance = new PortHolder();
        return instance;
    }

    public boolean hasPort(String portPath) {
        return ports.containsKey(portPath);
    }

    public SerialPort get(String portPath) {
        return ports.get(portPath);
    }

    public SerialPort getOrCreate(String portPath) {
        // The port is created but not opened here; opening is left to the caller.
        return ports.computeIfAbsent(portPath, SerialPort::getCommPort);
    }

    /**
     * Subscribe a TimingInterface to a port's serial events.
     *
     * If the port doesn't have a listener yet, create one. Otherwise add the observer
     * to the existing listener's observer list.
     *
     * @param portPath The port path to subscribe to
     * @param timingInterface The timing interface that wants to receive events
     */
    public void subscribeToPort(String portPath, TimingInterface timingInterface) {
        Logger.log("PortHolder", "subscribeToPort called for " + portPath + " by " +
                   timingInterface.getClass().getSimpleName() + " (identity: " +
                   System.identityHashCode(timingInterface) + ")");

        PortListener listener = portListeners.get(portPath);
        // Only the first subscriber attaches the native listener; later ones join its observer
        // list.
        if (listener == null) {
            // Create new listener for this port
            SerialPort port = ports.get(portPath);
            // A port must be registered through getOrCreate first, otherwise the subscription is
            // dropped silently apart from the log.
            if (port == null) {
                Logger.log("PortHolder", "Warning: Port " + portPath + " not found in PortHolder");
                return;
            }
            Logger.log("PortHolder", "Creating new PortListener for " + portPath);
            listener = new PortListener(port);
            portListeners.put(portPath, listener);
            listener.startListening();
        }

        // Add this observer to the listener
        listener.addObserver(timingInterface);
        Logger.log("PortHolder", "Port " + portPath + " now has " + listener.observers.size() + " observers");
    }

    /**
     * Unsubscribe a TimingInterface from a port's serial events.
     *
     * @param portPath The port path to unsubscribe from
     * @param timingInterface The timing interface to remove
     */
    public void unsubscribeFromPort(String portPath, TimingInterface timingInterface) {
        Logger.log("PortHolder", "unsubscribeFromPort called for " + portPath + " by " +
                   timingInterface.getClass().getSimpleName() + " (identity: " +
                   System.identityHashCode(timingInterface) + ")");

        PortListener listener = portListeners.get(portPath);
        if (listener != null) {
            listener.removeObserver(timingInterface);
            Logger.log("PortHolder", "Port " + portPath + " now has " + listener.observers.size() + " observers");

            // If no more observers, remove the listener
            if (!listener.hasObservers()) {
                Logger.log("PortHolder", "No more observers for " + portPath + ", stopping listener");
                listener.stopListening();
                portListeners.remove(portPath);
            }
        }
    }

    /**
     * Release a port by removing its listener and closing the SerialPort object.
     *
     * Removes the port from the internal map.
     *
     * @param portPath The port path to release
     */
    public void releasePort(String portPath) {
        detachAndForget(portPath, true);
    }

    /**
     * Detach and forget maps and listeners for a port path without attempting to
     * close the {@link SerialPort} object.
     *
     * @param portPath The port path to detach and forget
     */
    public void detachAndForget(String portPath) {
        detachAndForget(portPath, false);
    }

    /**
     * A null path is ignored. The listener is detached before the port is removed, so no events
     * reach observers of a forgotten port.
     */
    private void detachAndForget(String portPath, boolean closePort) {
        if (portPath == null) {
            return;
        }

        PortListener listener = portListeners.remove(portPath);
        if (listener != null) {
            listener.stopListening();
        }

        SerialPort port = ports.remove(portPath);
        if (port != null && closePort) {
            // Close failures are logged and swallowed so the maps are still cleared.
            try {
                if (port.isOpen())
                    port.closePort();
            } catch (Throwable e) {
                Logger.log("PortHolder", "Error closing port " + portPath + ": " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Internal class that manages a single port's listener and distributes events to observers.
     */
    private static class PortListener {
        private final SerialPort port;
        /**
         * Copy-on-write lets the serial event thread iterate while observers are added or removed
         * on other threads.
         */
        private final List<TimingInterface> observers = new CopyOnWriteArrayList<>();
        private final SerialPortDataListener listener;

        public PortListener(SerialPort port) {
            this.port = port;
            this.listener = new SerialPortDataListener() {
                @Override
                public int getListeningEvents() {
                    // Bit flags for the two event kinds; their sum equals their bitwise OR because
                    // they are distinct bits.
                    return SerialPort.LISTENING_EVENT_DATA_AVAILABLE +
                           SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
                }

                @Override
                public void serialEvent(SerialPortEvent event) {
                    // Distribute the event to all observers
                    for (TimingInterface observer : observers) {
                        // Observers closed or not yet listening are skipped even while still
                        // subscribed.
                        if (!observer.isExplicitlyClosed() && observer.amListening) {
                            observer.handleSerialEvent(event);
                        }
                    }
                }
            };
        }

        public void addObserver(TimingInterface observer) {
            // Duplicate subscriptions from the same instance are ignored.
            if (!observers.contains(observer)) {
                Logger.log("PortListener", "Adding observer " + observer.getClass().getSimpleName() +
                           " (identity: " + System.identityHashCode(observer) + ")");
                observers.add(observer);
            }
        }

        public void removeObserver(TimingInterface observer) {
            Logger.log("PortListener", "Removing observer " + observer.getClass().getSimpleName() +
                       " (identity: " + System.identityHashCode(observer) + ")");
            observers.remove(observer);
        }

        public boolean hasObservers() {
            return !observers.isEmpty();
        }

        public void startListening() {
            // The library allows one data listener per port, so attaching fails if another
            // listener is already present.
            if (port.addDataListener(listener))
                Logger.log("PortListener", "Attached serial port listener to " + port.getSystemPortPath());
            else
                Logger.log("PortListener", "Failed to attach listener - port may already have one");
        }

        public void stopListening() {
            Logger.log("PortListener", "Removing serial port listener from " + port.getSystemPortPath());
            port.removeDataListener();
        }
    }
}
