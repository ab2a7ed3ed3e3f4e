package com.dormerix.timer.server;

import com.dormerix.timer.Logger;
import com.dormerix.timer.state.EventState;

/**
 * Starts the on-site results server.
 */
public class ServerManager {
    private static final int PORT = 8090;

    /**
     * @return the running server, or null if it could not be started
     */
    public static OnSiteServer create(EventState eventState) {
        try {
            return new OnSiteServer(eventState, PORT);
        } catch (Exception e) {
            Logger.log("ServerManager", "Failed to start on-site server", e);
            return null;
        }
    }
}
