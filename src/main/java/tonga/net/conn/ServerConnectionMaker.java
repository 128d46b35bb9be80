/*
 * Binds a server port and, on its own thread, accepts sockets in a loop, passing each to the
 * control unit's notifyListeners. makeConnection binds and starts the thread; because a Thread
 * starts only once, each instance listens only once. disconnect sets CLOSED_CONNECTION and closes
 * the server socket. This makes a blocked accept throw, so the loop sees the status and ends.
 */
package tonga.net.conn;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import tonga.net.conn.interfaces.ConnectionMaker;
import tonga.util.logger.Logger;

/**
 * Server socket connection maker.
 */
class ServerConnectionMaker extends Thread implements ConnectionMaker, Runnable
{
  private ServerSocket server = null;
  private int connectionStatus = -1;
  private int port = DEFAULT_PORT;
  private ConnectionControlUnit ccUnit = null;

  public ServerConnectionMaker (ConnectionControlUnit _ccu)
  {
    // port -> DEFAULT_PORT
    ccUnit = _ccu;
  }

  public ServerConnectionMaker (ConnectionControlUnit _ccu, int _port)
  {
    this(_ccu);
    port = _port;
  }

  public void setConnectionEnvironment(String _host, int _port)
  {
    if (connectionStatus == ALREADY_CONNECTED)
      return;
    else
      port = _port;
  }

  public void makeConnection () throws IOException
  {
    server = new ServerSocket(port);
    connectionStatus = ALREADY_CONNECTED;
    start();
  }

  public void makeConnection (int timeout) throws IOException
  {
    // Timeout parameter is not needed
    makeConnection();
  }
    
  public void run ()
  {
    // Accept failures are ignored and retried until the status becomes CLOSED_CONNECTION.
    while (connectionStatus != CLOSED_CONNECTION)
    {
      try
      {
        Socket sck = server.accept();
        ccUnit.notifyListeners(sck);
      }
      catch (IOException ioe)
      {}
    }
  }

  public void disconnect ()
  {
    Logger.debugMessage("Disconecting");
    connectionStatus = CLOSED_CONNECTION;
    if (server != null)
    {
      try
      {
        server.close();
      }
      catch (IOException ioe)
      {}
    }
  }
}
