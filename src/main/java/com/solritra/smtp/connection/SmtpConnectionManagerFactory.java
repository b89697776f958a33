package com.solritra.smtp.connection;

import com.solritra.common.lib.HashCache;
import com.solritra.common.lib.VArray;
import com.solritra.common.net.connection.SocketConnection;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * The class SmtpConnectionManagerFactory provides the ability to manage the connection resources for SMTP, locally
 * and globally.
 */
public class SmtpConnectionManagerFactory
{
    /** The global cache for all connection managers. */
    private HashCache factory;
    
    /**
     * Constructor for the SmtpConnectionManagerFactory class.
     * 
     * @param limit  The limit for the hash cache.
     */
    public SmtpConnectionManagerFactory(int limit)
    {
        // create the cache of connection managers
        if (factory == null)
        {
            factory = new HashCache(limit);
        }
    }

    /**
     * Fetches a connection from the named connection manager, creating the manager if needed.
     *
     * @param name  The name of the connection pool.
     * @param vHosts  The collection of hosts to create the connection pool from.
     * @param requiresEncryption  Indicates if an encrypted connection is being or not being requested.
     * @return A socket connection from the connection pool.
     */
    public SocketConnection fetchConnection(String name, VArray vHosts, boolean wait, boolean requiresEncryption)
    {
        // get the smtp connection manager
        SmtpConnectionManager manager = (SmtpConnectionManager) factory.get(name);
        // The lookup is unsynchronized. Creation goes through the synchronized add, which rechecks
        // the key, so two threads missing at once still build only one manager per name.
        if (manager == null)
        {
            // add the connection manager to the cache of managers
            addSmtpConnectionManager(name, vHosts);        
            // returned the mutated manager
            manager = (SmtpConnectionManager) factory.get(name);                   
        }
        // The connection is fetched outside the factory lock, so a slow fetch does not block
        // lookups for other names.
        return manager.fetchConnection(wait, requiresEncryption);     
    }

    /**
     * Add the connection manager with the specified name and collection of hosts to the cache.
     *
     * @param name  The connection manager name.
     * @param vHosts  The collection of hosts to build a connection pool from.
     */
    public synchronized void addSmtpConnectionManager(String name, VArray vHosts)
    {
        //check to see if the connection manager is already there
        if (factory.containsKey(name))
        {
            return;
        }

        //now lets get a manager
        SmtpConnectionManager smtpConnectionManager = new SmtpConnectionManager(vHosts);

        factory.put(name, smtpConnectionManager);
    }

    /**
     * Shuts down the named SmtpConnectionManager, or all of them in the
     * factory when the name is null.
     */
    public synchronized void shutdown(String name)
    {
        ArrayList<String> names = new ArrayList<String>();
        //Derive a list of smtp connection managers to shut down
        if (name == null)
        {
            Enumeration keys = factory.getKeys();
            while (keys.hasMoreElements())
            {
                names.add((String) keys.nextElement());
            }
        }
        else
        {
            names.add(name);
        }
        //Walk them, shutting down their pool.
        for (String mgrName : names)
        {
            SmtpConnectionManager manager = (SmtpConnectionManager)factory.get(mgrName);
            // Unknown names are skipped. Managers stay in the cache after shutdown, so a later
            // fetch by the same name reaches the same manager.
            if (manager != null)
            {
                manager.shutdownPool();
                manager.shutdownManager();
            }
        }
    }
}
