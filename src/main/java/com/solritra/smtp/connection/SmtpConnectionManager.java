package com.solritra.smtp.connection;

import com.solritra.common.lib.ErrorMonitor;
import com.solritra.common.lib.VArray;
import com.solritra.common.logging.ComponentLoggerRegistry;
import com.solritra.common.net.connection.HostPort;
import com.solritra.common.net.connection.PersistentMultipleConnectionManager;
import com.solritra.common.net.connection.SocketConnection;
import com.solritra.common.net.connection.SocketConnector;
import com.solritra.common.net.dns.MailHost;
import com.solritra.common.net.dns.MailHostEnumeration;
import com.solritra.common.net.dns.MailHostList;
import com.solritra.common.net.dns.MailHostResolver;
import com.solritra.smtp.SMTPModule;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A factory for the SMTP System.
 */
public class SmtpConnectionManager extends PersistentMultipleConnectionManager
{
    /**
     * Instantiates the SmtpConnectionManager by creating and populating
     * connection pools, and starting a their connection managers.
     */
    public SmtpConnectionManager(VArray vHosts)
    {
        //Monitor the number of times we have been unable to
        //establish a new smtp connection for the pool
        int cEstablishFailuresWarning = 10;
        int cEstablishFailuresCritical = 50;
        ErrorMonitor errorMonitor = new ErrorMonitor();
        // Escalation thresholds for failed attempts to establish a pool connection: code 1016
        // after 10 failures and code 3025 after 50.
        errorMonitor.addEscalation(cEstablishFailuresWarning, 1016);
        errorMonitor.addEscalation(cEstablishFailuresCritical, 3025);
        setErrorMonitor(errorMonitor);

        //Walk the list of hosts to send the email to
        for (int i = 0; i < vHosts.size(); i++)
        {
            HostPort server = (HostPort) vHosts.elementAt(i);
            InetAddress ina = null;
            try
			{
				// An unresolved name leaves ina null. The empty catch sends it to the MX lookup
				// instead of failing the constructor.
				ina = server.getInetAddress();
			} 
            catch (UnknownHostException e1){}
            if (ina != null)
            {
                
                //Create a connector to get sockets from the remote server,
                //create a connection pool, and add it as a connection pool
                //for this connection manager.
                SocketConnector sc = new SocketConnector(server);
                // The connector is attached to the HostPort, so the pool opens its sockets through
                // it.
                server.setSocketBuilder(sc);
                SmtpConnectionPool pool = new SmtpConnectionPool(this, server);
                super.addConnectionPool(pool);
            }
            else
            {
                //The server doesn't resolve as a hostname, so we should
                //find the MX records, and get connections for each of them.
                addPoolsForMXRecords(server);
            }
        }
        
        //Run the pool
        startupPool();
    }
    
    /**
     * This method is called if the target server cannot be found
     * directly, so the connection manager assumes that it is
     * looking for a mail domain, and should look up the MX records.
     */
    private void addPoolsForMXRecords(HostPort hostPort)
    {
        //First get the MailHostList for the specified hostname
        MailHostList hostList = getMailHostList(hostPort);
        // A non-zero result adds no pool and only logs a line, so the manager can end up with no
        // pool for this host.
        if (hostList.getResult() == MailHostList.OK)
        {
            //Walk through the hosts, creating a connection pool for each
            MailHostEnumeration hostEnumeration = hostList.getElements();
            while (hostEnumeration.hasMoreElements())
            {
                MailHost host = hostEnumeration.nextMailHost();
                
                ComponentLoggerRegistry.getComponentLogger("MS").println("Creating connection pool for mail host: " + host.getName());
                
                //Create the connector
                HostPort hp = new HostPort(host.getAddress().getHostName(),
                        hostPort.getPort(), hostPort.getMaxConnections());
                SocketConnector sc = new SocketConnector(hp);
                hp.setSocketBuilder(sc);
                
                //Create the pool
                SmtpConnectionPool pool = new SmtpConnectionPool(this, hp);
                super.addConnectionPool(pool);
            }
        }
        else
        {
            ComponentLoggerRegistry.getComponentLogger("MS").println("Can't find mail host records for: " + hostPort.getHost());
        }
    }
    
    /**
     * Gets the MailHostList for the hosts associated with this host.
     */
    private MailHostList getMailHostList(HostPort hostPort)
    {
        return MailHostResolver.getMailHosts(hostPort.getHost());
    }
    
    @Override
    public SocketConnection fetchConnection(boolean wait, boolean requiresEncryption)
    {
   	 SmtpConnection smtp = (SmtpConnection) super.fetchConnection(wait, requiresEncryption); 
        // if the connection is not alive
        int i = 0;
        // Read on every fetch. It bounds the replacement attempts. With a value of 3, up to four
        // connections are checked in total.
        int maxFetchConnections = (Integer)SMTPModule.getInstance().getParameterCallback().getSysParamValue("MS.MaxFetchConnection", "valueNoCache");
        // Each stale connection is released with a timeout exception before the next fetch. Once
        // the attempts run out, the last connection fetched is returned as it is. A fetch that
        // gives none returns null.
        while (smtp != null && !smtp.isAlive() && i++ < maxFetchConnections)
       {
       	// free the connection and get another one
       	smtp.releaseConnection(new Exception("Time out"));
       	smtp = (SmtpConnection) super.fetchConnection(wait, requiresEncryption);          	
       }
       ComponentLoggerRegistry.getComponentLogger("MS").println("good connection!");
       return smtp;
    }
}
