/*
 * Shared entry point that starts connections and hands every resulting socket to registered
 * listeners. A passive connection binds a port and accepts sockets on the server maker's own
 * thread, passing each to notifyListeners. An active connection connects synchronously and
 * notifies once with its single socket. Failures reach callers wrapped in
 * MakingConnectionExeption. Only passive makers are tracked, so stopConnectionMaker reaches
 * listening ports but not client makers.
 */
package tonga.net.conn;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

import tonga.net.conn.interfaces.ConnectionListener;
import tonga.net.conn.interfaces.ConnectionMaker;
import tonga.util.logger.Logger;

public class ConnectionControlUnit
{
  private static ConnectionControlUnit unit = null;
  private Vector connectionListeners = null;
  private Vector connectionMakers = null;

  /**
   * Created on the first call; the same instance is returned afterwards.
   */
  public static ConnectionControlUnit getConnectionControlUnit ()
  {
    if (unit == null)
      unit = new ConnectionControlUnit();
    return unit;
  }

  public void makePassiveConnection() throws MakingConnectionExeption
  {
    makePassiveConnection(ConnectionMaker.DEFAULT_PORT);
  }

  public void makePassiveConnection(int port) throws MakingConnectionExeption
  {
    if (connectionMakers == null)
      connectionMakers = new Vector(5);

    ServerConnectionMaker scm = new ServerConnectionMaker(this, port);
    
    // The maker is recorded before binding so stopConnectionMaker can reach it. If binding fails
    // it stays in the list, and its disconnect then skips the null server socket.
    synchronized(connectionMakers)
    {
      connectionMakers.add(scm);
    }
    
    try
    {
      scm.makeConnection();
    }
    catch (IOException ioe)
    {
      throw new MakingConnectionExeption("Got IOException while making connection: " + ioe.toString());
    }
  }

  public void makeActiveConnection(String host, int port)throws MakingConnectionExeption
  {
    makeActiveConnection(host, port, ConnectionMaker.CONNECTION_EXPECTATION_TIMEOUT);
  }

  public void makeActiveConnection(String host, int port, int timeout)throws MakingConnectionExeption
  {
    Logger.debugMessage("makeActiveConnection to host " + host + "; port: " + port + "; timeout: " + timeout);

    if (connectionMakers == null)
      connectionMakers = new Vector(5);

    // Not added to connectionMakers, so stopConnectionMaker never touches this maker.
    ClientConnectionMaker ccm = new ClientConnectionMaker(this, host, port);

    try
    {
      ccm.makeConnection(timeout);
      // Listeners run on the caller's thread, only after the connect has succeeded.
      notifyListeners(ccm.getSocket());
    }
    catch (UnknownHostException uhe)
    {
      throw new MakingConnectionExeption("UnknownHostException: " + uhe.toString());
    }
    catch (IOException ioe)
    {
      throw new MakingConnectionExeption("Got IOException while making connection: " + ioe.toString());
    }
    catch (ConnectionAttemptTimeoutException cat)
    {
      throw new MakingConnectionExeption("ConnectionAttemptTimeout: " + cat.toString());
    }
  }

  public void addNewConnectionListener (ConnectionListener cl)
  {
    if (connectionListeners == null)
      connectionListeners = new Vector();

    synchronized (connectionListeners)
    {
      connectionListeners.add(cl);
    }
  }

  public void notifyListeners (Socket sct)
  {
    // With no listeners registered, the socket is passed to no one.
    if (connectionListeners == null)
      return;

    synchronized (connectionListeners)
    {
      // Callbacks run in registration order while the vector lock is held. A call to
      // addNewConnectionListener from another thread waits until every listener returns.
      for (int i=0; i<connectionListeners.size(); i++)
      {
        ConnectionListener cl = (ConnectionListener) connectionListeners.get(i);
        cl.newConnectionReceived(sct);
      }
    }
  }

  public void stopConnectionMaker ()
  {
    if (connectionMakers == null)
      return;

    synchronized(connectionMakers)
      {
      for (int i=0; i<connectionMakers.size(); i++)
        {
        ((ConnectionMaker)connectionMakers.get(i)).disconnect();
        }
      }
  }
}
