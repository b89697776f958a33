package com.solritra.common.net.connection;

import com.solritra.common.CommonModule;
import com.solritra.common.lib.CRMBaseThread;
import com.solritra.common.lib.Util;
import com.solritra.common.logging.Errors;

/**
 * This is a ConnectionManager implementation that keeps a set number of connections established to a single SimpleConnectionPool.
 */
public class PersistentConnectionManager extends SimpleConnectionManager {

    // The number of milliseconds to delay between connection attempts.
    private final int msConnectAttemptInterval = 10000;
    /**
     * Created on the first startupPool call; later calls keep this single thread.
     */
    private ConnectionThread connectionThread = null;
    /**
     * Read by the connection thread and by fetchPool without this manager's lock.
     */
    protected volatile boolean shuttingDown = false;

    public PersistentConnectionManager() {
    }


    @Override
	public synchronized void startupPool() {
        if (connectionThread == null) {
            // Start the connection thread....start .
            connectionThread = new ConnectionThread();
            connectionThread.start();
        }
    }

    public synchronized void shutdownManager() {
        // Stop the connection thread ....stop.
        shuttingDown = true;
        // A manager whose startupPool never ran has no thread to stop.
        if (connectionThread == null) return;
        connectionThread.interrupt();
        try {
            connectionThread.join();
        } catch (InterruptedException ex) {
            Errors.println(ex);
        }
    }

    // This is the Thread that continually maintains the connection pool.
    class ConnectionThread extends CRMBaseThread {

        public ConnectionThread() {
        }

        @Override
		public void execute() {
            // Every 10 seconds, for as long as the manager runs, asks the pools to add connections
            // up to their limits.
            while (!shuttingDown) {
                // Establish connections....
                establishMoreConnections(false);
                // Sleep for a while and then try again.
                Util.sleepMs(msConnectAttemptInterval);
            }
        }

        @Override
		protected void handleOutOfMemory(OutOfMemoryError ome) {
            CommonModule.getInstance().getOutOfMemoryHandler().handle(ome);
        }
    }
}
