/*
 * Opens an outgoing TCP socket to a host and port, retrying every five seconds until a connect
 * succeeds or the timeout passes. The status moves from READY_TO_CONNECT to ALREADY_CONNECTED on
 * success and to CLOSED_CONNECTION on disconnect. Once connected, new host and port values are
 * ignored. Callers fetch the socket with getSocket after makeConnection returns.
 */
package tonga.net.conn;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import tonga.net.conn.interfaces.ConnectionMaker;

/**
 * Client socket connection maker.
 */
class ClientConnectionMaker implements ConnectionMaker
{
  private Socket socket = null;
  private int connectionStatus = -1;
  private String host = "localhost";
  private int port = DEFAULT_PORT;
  private ConnectionControlUnit ccUnit = null;

  public ClientConnectionMaker (ConnectionControlUnit _ccu)
  {
    // host -> localhost
    // port -> DEFAULT_PORT
    ccUnit = _ccu;
    connectionStatus = READY_TO_CONNECT;
  }

  public ClientConnectionMaker (ConnectionControlUnit _ccu, String _host, int _port)
  {
    ccUnit = _ccu;
    host = _host;
    port = _port;

    connectionStatus = READY_TO_CONNECT;
  }

  public void setConnectionEnvironment (String _host, int _port)
  {
    // Keeps the target fixed while connected. Before connecting, and again after disconnect, the
    // values are replaced.
    if (connectionStatus == ALREADY_CONNECTED)
      return;
    else
    {
      host = _host;
      port = _port;
    }
  }

  public void makeConnection () throws  UnknownHostException,
                                        ConnectionAttemptTimeoutException,
                                        IOException
  {
    makeConnection(CONNECTION_EXPECTATION_TIMEOUT);
  }

  public void makeConnection (int timeOut) throws UnknownHostException,
                                                  ConnectionAttemptTimeoutException,
                                                  IOException
  {
    long timeStamp = System.currentTimeMillis();

    // If a socket already exists this returns at once, so a second call does not reconnect. At
    // least one attempt is always made: with timeOut 0, the first failure sleeps 5000 ms, then
    // elapsed 5000 > 0 throws.
    while (socket == null)
    {
      try
      {
        socket        = new Socket(host, port);
        connectionStatus = ALREADY_CONNECTED;
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();

        try
        {
          Thread.currentThread().sleep(5000);
        }
        catch (InterruptedException ie)
        {}

        socket = null;

        // Elapsed time is checked only after the sleep. A 60000 ms timeout can therefore end up to
        // about 5 s plus one connect attempt late.
        if ((System.currentTimeMillis() - timeStamp) > timeOut)
          throw new ConnectionAttemptTimeoutException ("No connection made in " + timeOut + "mc. Reason: " + ioe.toString());
      }
    }
  }

  public Socket getSocket ()
  {
    return socket;
  }

  public void disconnect ()
  {
    connectionStatus = CLOSED_CONNECTION;
  }
}
