package com.solritra.smpp.connection;

import com.solritra.common.ParameterCallback;
import com.solritra.common.lib.CRMBaseThread;
import com.solritra.common.lib.CRMTime;
import com.solritra.common.lib.List;
import com.solritra.common.logging.CRMError;
import com.solritra.common.logging.ComponentLogger;
import com.solritra.common.logging.ComponentLoggerRegistry;
import com.solritra.common.net.connection.SocketConnection;
import com.solritra.smpp.SMPPModule;
import com.solritra.smpp.protocol.Connection;
import com.solritra.smpp.protocol.NotBoundException;
import com.solritra.smpp.protocol.SMPPRuntimeException;
import com.solritra.smpp.protocol.event.ConnectionObserver;
import com.solritra.smpp.protocol.event.ReceiverExitEvent;
import com.solritra.smpp.protocol.event.SMPPEvent;
import com.solritra.smpp.protocol.message.BindResp;
import com.solritra.smpp.protocol.message.DataSM;
import com.solritra.smpp.protocol.message.DeliverSM;
import com.solritra.smpp.protocol.message.EnquireLink;
import com.solritra.smpp.protocol.message.SMPPPacket;
import com.solritra.smpp.protocol.message.SMPPRequest;
import com.solritra.smpp.protocol.message.SMPPResponse;
import com.solritra.smpp.protocol.message.Unbind;
import com.solritra.smpp.protocol.message.UnbindResp;
import com.solritra.smpp.protocol.version.SMPPVersion;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

/**
 * Wrapper around an SMPP Connection bound as a receiver. It initiates the
 * bind and sends the queued requests and responses. When a response to a
 * request arrives, the request is acknowledged and removed from the send queue.
 */
public final class SmppReceiverConnection extends SocketConnection implements ConnectionObserver
{
	/**
	 * This is the fallback for both bind TON and NPI when the configured value is
	 * ISmppServer.VALUE_NOT_SET.
	 */
	private static int TON_UNKNOWN = 0;

	private long lastAccessTime;

	private Date boundTime = null;

	private SmppConnectionManager connectionMgr;

	private int sendEnquireInterval = 60000;

	/**
	 * Delivered requests that still await our response. Shutdown waits for this list to empty.
	 */
	private List unackedRequestList = new List();

	/**
	 * The outgoing queue is shared by the sender thread, the enquire thread, close and
	 * packetReceived, and is guarded by its own monitor. notifyAll wakes the sender.
	 */
	private List smppSendList = new List();

	private Connection sConnection = null;

	private boolean exiting = false;

	private String lastError;
	
	private String debugPrefix;

	private int connectionId;

	private static int nextConnectionId = 0;

	EnquireThread enquireThread = null;

	/**
	 * This bounds both the sender's idle wait and the drain wait, so a missed notify costs at most
	 * 30 s.
	 */
	private static int waitPeriod = 30000;

	/**
	 * SMPP response timeout.
	 */
	private long responseTimeout = 0;

	private int defaultSocketTimeout = 5 * 60 * 1000;

	private final long WAIT_FOR_SHUTDOWN = 10 * 60 * 1000;

	public static final int SUCCESS						   = 0;
	public static final int SMPP_PERMANENT_CONNECTION_ERROR  = 1;
	public static final int SMPP_TEMPORARY_CONNECTION_ERROR = 2;
	public static final int SMPP_PERMANENT_MESSAGE_ERROR	   = 3;
	public static final int SMPP_TEMPORARY_MESSAGE_ERROR	   = 4;
	public static final int SMPP_SEMIPERMANENT_MESSAGE_ERROR = 5;

	SmppReceiverConnection( SocketConnection sconn, SmppConnectionManager mgr )
	{
		super( sconn );		
		connectionMgr = mgr;
		
		// The configured interval is in seconds.
		if ( mgr.getSmppProperties().getDataRow().getEnqInterval() * 1000 > sendEnquireInterval )
			sendEnquireInterval = mgr.getSmppProperties().getDataRow().getEnqInterval() * 1000;

		// The timeout is read in milliseconds under the parameter's lock, and the parameter is
		// then registered as immutable and cached.
		ParameterCallback callback = SMPPModule.getInstance().getParameterCallback();
		synchronized( callback.getParameterLock( "SS.SmppResponseTimeOutSeconds" ) )
		{
			responseTimeout = ( ( Long ) callback.getSysParamValue(
					"SS.SmppResponseTimeOutSeconds",
					"millis" ) ).longValue();
			callback.registerImmutableCached( "SS.SmppResponseTimeOutSeconds" );
		}

		new CRMBaseThread()
		{
			protected void handleOutOfMemory(OutOfMemoryError e)
			{
		        SMPPModule.getInstance().getOutOfMemoryHandler().handle(e);
			}
			public void execute()
			{
				while( true )
				{
					if( exiting )
					{
						break;
					}

					SMPPPacket packetClone = null;
					SMPPPacket packet = null;

					synchronized( smppSendList )
					{
						while( true )
						{
							if( exiting )
							{
								// Just exit the thread.
								break;
							}

							packet = ( SMPPPacket ) smppSendList.getListHead();

							// A sent request back at the head is not resent; the thread waits for
							// its response or its discard time. Anything queued behind it waits as
							// well.
							if( packet == null ||
								( ( packet instanceof SMPPRequest ) && ( ( SMPPRequest ) packet ).isSent() ) )
							{
								// Don't send anything.
								if( ( packet != null ) &&
									( packet instanceof SMPPRequest ) && ( ( SMPPRequest ) packet ).isSent() &&
									( CRMTime.getCurrentMillis() > ( ( SMPPRequest ) packet ).getDiscardTime() ) )
								{
									// We have sent a request and we need a response. It's been too long and we haven't
									// received a response. Thus, we need to assume we will never receive a response.
									ComponentLogger out = ComponentLoggerRegistry.getComponentLogger("SMPP");
									out.println( debugPrefix + " Did not receive a response from the SMPP server for request: " + packet + ", discarding request" );
									
									// Ack with a null response so that the waiter gives up.
									( ( SMPPRequest ) packet ).ack( null );
									// ack(null) makes the waiter's waitForResponse return null,
									// which callers treat as no response. The packets queued behind it
									// are looked at at once, without a wait.
									smppSendList.remove( packet );
									smppSendList.notifyAll();
									continue;
								}

								try
								{
									smppSendList.wait( waitPeriod );
								}
								catch (InterruptedException ex){}
							}
							else if( packet != null )
							{
								// The clone is sent outside the lock so other threads can queue
								// meanwhile. The original stays queued so that sent state, discard
								// time and response matching apply to it.
								packetClone = ( SMPPPacket ) packet.clone();

								// A request stays queued until packetReceived matches its response
								// or it is discarded. A response is removed at once, since nothing
								// answers it.
								if( packet instanceof SMPPRequest )
								{
									// It's a request. Move to the bottom.
									smppSendList.moveToTail( packet );
								}
								else 
								{
									smppSendList.remove( packet );
								}

								break;
							}
						}
					}

					if (exiting)
					{
						break ;
					}
					try
					{
						if (packetClone instanceof SMPPRequest)
						{
							if (packetClone instanceof Unbind)
							{
								sConnection.unbind( (Unbind)packetClone );
							}
							else // regular packet.
							{
								sConnection.sendRequest((SMPPRequest)packetClone);
							}
							ComponentLoggerRegistry.getComponentLogger("SRVV").println(debugPrefix + "Sent request " + packetClone + " at " + CRMTime.getCurrentDate());
							( (SMPPRequest)packet ).markAsSent();
							( ( SMPPRequest ) packet ).setDiscardTime( CRMTime.getCurrentMillis() + responseTimeout );
						}
						else
						{
							sConnection.sendResponse((SMPPResponse)packetClone);
							ComponentLoggerRegistry.getComponentLogger("SRVV").println(debugPrefix + "Sent response " + packetClone + " at " + CRMTime.getCurrentDate());

							// remove the request packet from the unackedRequestList
							synchronized (unackedRequestList)
							{
								// Removing the answered request and notifying wakes
								// releaseConnection while it waits for this list to drain.
								SMPPRequest req = (SMPPRequest)unackedRequestList.getQualified(packetClone);
								unackedRequestList.remove(req);
								unackedRequestList.notifyAll();
							}
						}
						updateLastAccessTime();
					}
					catch(IOException x)
					{
						lastError = "IOException in SMPPReceiverConnection thread " +
						x.getMessage();
						// Ends the sender thread and releases with forceUnbind true, so close
						// skips the queued unbind that this thread could no longer send. A release
						// waiting for our responses is told first, since none can go out now and it
						// holds the lock that releaseConnection needs.
						synchronized (unackedRequestList)
						{
							exiting = true;
							unackedRequestList.notifyAll();
						}
						releaseConnection( x, true );
						break;
					}
					catch (NotBoundException e)
					{
						lastError =
							"NotBoundException in SMPPReceiverConnection thread " +
						e.getMessage();
						releaseConnection(e, true);
						break;
					}
				}
				ComponentLogger out = ComponentLoggerRegistry.getComponentLogger("SMPP");
			    out.println(debugPrefix + " SMPPReceiverConnection thread exited");				
			}
		}.start();
	}

	int connect()
	{
		int result =-1;

		try
		{
			Socket sock = getSocket();

			//get the connection id for this connection.
			connectionId = getNextConnectionId();

			// Set only here, so any log line written before connect prints null as its prefix.
			debugPrefix = sock.getInetAddress().getHostAddress() + "-" +
			connectionId + ": ";

			//set the socket timeout to 5 minutes, or the response timeout if that is longer.
			long socketTimeout = defaultSocketTimeout;
			// The read timeout is never shorter than the response timeout. With responseTimeout
			// 600000 it becomes 10 minutes instead of 5.
			if (responseTimeout > socketTimeout)
			{
				socketTimeout = responseTimeout;
			}

			sock.setSoTimeout( ( int ) socketTimeout);

			sConnection = new Connection(sock);
			sConnection.autoAckLink(true);
			SmppHostPort target = connectionMgr.getSmppProperties();
			int bindTON = target.getBindTON();
			if (bindTON == ISmppServer.VALUE_NOT_SET)
			{
				bindTON = TON_UNKNOWN;
			}

			int bindNPI = target.getBindNPI();
			if (bindNPI == ISmppServer.VALUE_NOT_SET)
			{
				bindNPI = TON_UNKNOWN;
			}

			ComponentLogger out = ComponentLoggerRegistry.getComponentLogger("SMPP");

			out.println("Binding to the SMSC..");
			BindResp resp;
			sConnection.setInterfaceVersion(SMPPVersion.getVersion( target.getDataRow().getSmppVersion() ));
			resp = sConnection.bind(
					Connection.RECEIVER,
					target.getLoginName(),
					target.getPassword(),
					target.getDataRow().getSystemType(),
					bindTON,
					bindNPI,
					target.getDataRow().getAddressRange(),
					true );

			// Any nonzero status is replaced below, so connect only ever returns SUCCESS or
			// SMPP_TEMPORARY_CONNECTION_ERROR.
			result = resp.getCommandStatus();
			// The observer and the enquire thread are started only after a successful bind.
			if (resp.getCommandStatus() == SUCCESS)
			{
				out.println("Bound to SMSC as a receiver: " + debugPrefix );
				boundTime =  new Date(CRMTime.getCurrentMillis());
				updateLastAccessTime();
				sConnection.addObserver(this);
				// Start the enquire thread
				enquireThread = new EnquireThread();
				enquireThread.start();
			}
			else
			{
				result = SMPP_TEMPORARY_CONNECTION_ERROR;
				lastError = "Bind Failed, error code = " + resp.getCommandStatus();
			}
		}
		catch (SMPPRuntimeException ex)
		{
			result = SMPP_TEMPORARY_CONNECTION_ERROR;
			lastError = "SMPP bind failed " + ex.getMessage();
		}
		catch (IOException ex)
		{
			result = SMPP_TEMPORARY_CONNECTION_ERROR;
			lastError = "SMPP Bind failed " + ex.getMessage();
		}
		catch(Exception ex)
		{
			result = SMPP_TEMPORARY_CONNECTION_ERROR;
			lastError = "SMPP Bind failed " + ex.getMessage();
		}
		finally
		{
			// A failed bind releases with a non-null exception, so it does not wait for the
			// unacked list to drain.
			if (result != SUCCESS)
			{
				String error = debugPrefix + "" + lastError;
				ComponentLogger out = ComponentLoggerRegistry.getComponentLogger("SMPP");
			    out.println(error);
				releaseConnection ( new Exception( "Bind Failed - " + error) );
			}
		}

		return result;
	}

	public void packetReceived( Connection myConnection, SMPPPacket smppPacket )
	{
		ComponentLogger out = ComponentLoggerRegistry.getComponentLogger("SMPP");
		out.println("Packet received: Id = " + Integer.toHexString(smppPacket.getCommandId()));
		if ( smppPacket instanceof SMPPRequest )
		{
			// Check if the request sent from the SMSC is deliver_sm
			if ( smppPacket instanceof DeliverSM || smppPacket instanceof DataSM)
			{
				// Store the packet in the unacked request list.
				synchronized (unackedRequestList)
				{
					// The request is stored before the manager can answer it. The sender thread
					// takes this same lock to remove it once the response has gone out.
					unackedRequestList.insert(smppPacket);

					// Hand the request over to the connection manager.
					connectionMgr.handleNewRequest( this, (SMPPRequest)smppPacket );
				}

			}
			else if (smppPacket instanceof Unbind)
			{
				ComponentLogger srLogger = ComponentLoggerRegistry.getComponentLogger("SR");
				srLogger.println( debugPrefix + " SMSC requested unbind" );

				 try
				 {
					   // send out the unbind response right away.
					   sConnection.unbind(new UnbindResp((Unbind)smppPacket));
				 }
				 catch (Exception e){}
				 finally
				 {
				 	// The SMSC's unbind is answered directly rather than through the queue. Errors
				 	// in that reply are ignored, and the connection is always released.
				 	releaseConnection( new Throwable( "SMSC has requested an UNBIND" ), false );
				 }

				return;
			}
		}
		else
		{
	        // Response from SC. Ack the original request and drop it from the send queue.
            synchronized (smppSendList)
            {
                // Responses are matched against queued requests. One with no match, for example a
                // request already discarded on timeout, is logged and dropped.
                SMPPRequest orig = (SMPPRequest) smppSendList.getQualified( smppPacket );

                if (orig != null)
                {
                    orig.ack( (SMPPResponse) smppPacket );
                    smppSendList.remove( orig );
                    smppSendList.notifyAll();
                }
                else
                {
                    ComponentLogger srLogger = ComponentLoggerRegistry.getComponentLogger( "SR" );

                    srLogger.println( this.toString() + " ignoring acknowledgement " + smppPacket );
                }
            }
		}
	}

	public void update( Connection myConnection, SMPPEvent ev )
	{
		// Only a receiver exit is acted on.
		switch( ev.getType() )
		{
			case SMPPEvent.RECEIVER_EXIT:
			{
				receiverExit( myConnection, (ReceiverExitEvent) ev );
				break;
			}
		}
	}

	public void sendResponse( SMPPResponse response )
	{
		synchronized( smppSendList )
		{
			smppSendList.insert( response );
			smppSendList.notifyAll();
		}
	}

	public String getLastError()
	{
		return lastError;
	}

	public String getErrorRecipient()
	{
		return "";
	}

	public void finalize()
	{
		close();
	}

	public void close()
	{
		close( false );
	}
	
	/**
	 * A bound connection that is not forced sends its Unbind through the sender thread and waits.
	 * With no response it falls back to force_unbind. The finally part always runs.
	 */
	synchronized private void close( boolean forceUnbind )
	{
		// When user of this method wants to close the connetion,
		// we should send them an unbind message so that the SMSC's
		// will be able to cleanly release this session.
		try 
		{
			if (sConnection != null)
			{
				try
				{
					if (sConnection.getState() == Connection.BOUND)
					{
						SMPPResponse response = null;
						
						if( !forceUnbind )
						{
							ComponentLogger out = ComponentLoggerRegistry.getComponentLogger("SMPP");
							out.println(debugPrefix + " - Unbinding from the SMSC");
							Unbind u = (Unbind)sConnection.newInstance(SMPPPacket.UNBIND);
							synchronized(smppSendList)
							{
							 	smppSendList.insert(u);
							 	smppSendList.notifyAll();
							}
						
						 	// Wait a minute longer than the response timeout so that we
						 	// never wait for a response for ever; beyond that the low
						 	// level socket timeouts take over.
							 long waitTimeout = responseTimeout + 60000;
							 response = u.waitForResponse(waitTimeout);
						}
						
						if( response == null )
						{
							ComponentLogger out = ComponentLoggerRegistry.getComponentLogger("SMPP");
							out.println(debugPrefix + "calling for a forced unbind");
							sConnection.force_unbind();
						}
					}
				}
				catch ( Exception e )
				{
					lastError = e.getMessage();
					ComponentLogger out = ComponentLoggerRegistry.getComponentLogger("SMPP");				
					out.println(debugPrefix + lastError);
				}
			}			
		}
		finally
		{
			// Set the exiting flag so that the worker threads exit.
			exiting = true;
			if (enquireThread != null)
			{
				enquireThread.interrupt();
			}
			// Outstanding requests are acked with null, so any thread blocked in waitForResponse,
			// including the enquire thread, returns.
			cleanupQueue();
			if (sConnection != null)
			{
				try
				{
					sConnection.closeLink();
				}
				catch( Exception ex )
				{
					// Nothing to do, hopefully.
				}
				finally
				{
					sConnection = null;
				}
			}	
		}
	}

	public boolean isAlive()
	{
		// Assume that this connection, if it still has a socket,
		// is still alive.
		if (super.getSocket() == null)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	private void updateLastAccessTime()
	{
		lastAccessTime = CRMTime.getCurrentMillis();
	}

	public long getLastAccessTime()
	{
		return lastAccessTime;
	}
	
	public void releaseConnection( Throwable e )
	{
		releaseConnection( e, false );
	}

	synchronized private void releaseConnection( Throwable e, boolean forceUnbind )
	{
		// Only when there is no error or the pool is shutting down does it wait for our responses
		// to every delivered request. It re-checks every waitPeriod and gives up with warning 1034
		// once more than WAIT_FOR_SHUTDOWN has passed. It does not wait once the connection is
		// exiting, since the sender thread that would send them has stopped.
		if( e == null || 
			( getConnectionPool() != null && getConnectionPool().isShutdownInProgress() ) )
		{
			synchronized (unackedRequestList)
			{
				long startTime = CRMTime.getCurrentMillis();
				while(unackedRequestList.itemCount() > 0 && !exiting)
				{
					ComponentLogger out = ComponentLoggerRegistry.getComponentLogger("SMPP");
					out.println(debugPrefix + "Unacked request list is greater that 0," +
							" waiting to release the connection");
					try
					{	
						// wait releases the list's lock, so the sender thread can remove entries
						// and notify.
						unackedRequestList.wait(waitPeriod);
					}
					catch(InterruptedException  ex){}
	
					if( CRMTime.getCurrentMillis() - startTime > WAIT_FOR_SHUTDOWN )
					{
						String errorMsg = debugPrefix + 
							"releasing connection even though the unacked request" +
							" queue is not empty ";
						new CRMError( 1034, errorMsg ).
							escalateWarning();
						break;
					}	
				}
			}
		}

		close( forceUnbind );

		if( getConnectionPool() != null )
		{
			super.releaseConnection( e );
		}
	}

	public String getDebugPrefix()
	{
		return debugPrefix;
	}

	public long getSmppServerId()
	{
		return connectionMgr.getSmppProperties().getID();
	}

	private void receiverExit( Connection myConnection, ReceiverExitEvent ev )
	{
		ComponentLogger out = ComponentLoggerRegistry.getComponentLogger("SMPP");
		if ( ev.getReason() == ReceiverExitEvent.EXCEPTION )
		{
			// If a receiver exit was the result of an exception,
			// then log it for debugging purposes.
			Throwable t = ev.getException();
			out.println(debugPrefix + " - Receiver thread died due to exception:" );
			out.println(debugPrefix + " - Exception: " + t.getMessage());
		}
		else
		{
			if( ev.getReason() == ReceiverExitEvent.BIND_TIMEOUT )
			{
				out.println( debugPrefix + " - Bind timed out waiting for response." );
			}
			out.println(debugPrefix + " - Receiver thread has exited normally.");
		}
		releaseConnection( ev.getException() );
	}

	private void cleanupQueue()
	{
		// Ack all requests with null response.
		synchronized( smppSendList )
		{
			while( smppSendList.itemCount() > 0 )
			{
				SMPPPacket packet = (SMPPPacket) smppSendList.removeHead();

				if (packet instanceof SMPPRequest)
				{
					( (SMPPRequest) packet ).ack( null );
				}
			}
			smppSendList.notifyAll();
		}
	}

	/**
	 * Ids are shared by all instances and start at 1.
	 */
	private static synchronized int getNextConnectionId()
	{
		return ++nextConnectionId;
	}

	class EnquireThread extends CRMBaseThread
	{		
	    protected void handleOutOfMemory(OutOfMemoryError e)
	    {
	        SMPPModule.getInstance().getOutOfMemoryHandler().handle(e);
	    }
		public void execute()
		{
			boolean closeConnection = false;

			// The enquire link fires 2 s before the interval: the default 60000 gives 58000 ms of
			// idle time. Each send updates the last access time and so postpones it.
			long temp_interval = sendEnquireInterval - 2000;
			long millisFromLastSent;
			long delay;
			for( ;; )
			{
				if( exiting )
				{
					break;
				}

				try 
				{
					millisFromLastSent = CRMTime.getCurrentMillis() - getLastAccessTime();

					if( millisFromLastSent >= temp_interval )
					{
						// We will just handle the
						// ResponseTimeout by putting the enquireLink
						// request in the smppSendList and sending it to
						// the SMSC.
						EnquireLink sm = (EnquireLink)sConnection.newInstance(SMPPPacket.ENQUIRE_LINK);
						synchronized(smppSendList)
						{
							if(exiting)
							{
								break;
							}
							smppSendList.insert(sm);
							smppSendList.notifyAll();
						}
						// Null comes back when the sender thread discards the request on timeout
						// or cleanupQueue acks it during close.
						SMPPResponse response = sm.waitForResponse();
						if(response == null )
						{
							lastError = "Did not receive response for enquire_link command";
							if( !exiting )
							{
								// A missing response closes the connection unless a close is
								// already under way.
								closeConnection = true;
							}
						}
						ComponentLogger out = ComponentLoggerRegistry.getComponentLogger("SMPP");
						out.println(debugPrefix + " - Received the enquire_link response from the SMSC " + response);
					}
					else
					{
						delay = temp_interval - millisFromLastSent;
						if( delay > 0 )
						{
							try
							{
								Thread.sleep( delay );
							}
							catch (InterruptedException ex){}
						}
					}
				} 
				catch( Exception e )
				{
					lastError = e.getMessage();
					ComponentLogger out = ComponentLoggerRegistry.getComponentLogger("SMPP");				
					out.println(debugPrefix + lastError);
				}
				finally
				{
					if ( closeConnection )
					{
						String errorMsg = debugPrefix + 
							"Closing connection - " + lastError;
						ComponentLogger out = ComponentLoggerRegistry.getComponentLogger("SMPP");				
						out.println(errorMsg);
						new CRMError( 1031, errorMsg ).
						escalateWarning();
						close();
					}
				}
			}
			ComponentLogger out = ComponentLoggerRegistry.getComponentLogger("SMPP");				
			out.println(debugPrefix + "Exiting the thread responsible for sending enquire_link");
		}
	}
}
