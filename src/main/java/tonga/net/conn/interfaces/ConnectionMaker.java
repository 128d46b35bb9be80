/*
 * Contract shared by the client and server connection makers, with the status codes they track, a
 * 60000 ms default connect timeout and a default port.
 */
package tonga.net.conn.interfaces;

import java.io.IOException;
import java.net.UnknownHostException;

import tonga.net.conn.ConnectionAttemptTimeoutException;

public interface ConnectionMaker
{
  /**
   * In milliseconds; the client maker compares it with elapsed System.currentTimeMillis.
   */
  public static final int CONNECTION_EXPECTATION_TIMEOUT = 60000;
  public static final int READY_TO_CONNECT = 1;
  public static final int ALREADY_CONNECTED = 2;
  public static final int CLOSED_CONNECTION = 3;
  public static final int DEFAULT_PORT = 33950;

  public void makeConnection () throws UnknownHostException, ConnectionAttemptTimeoutException, IOException;
  public void makeConnection(int timeOut) throws UnknownHostException, ConnectionAttemptTimeoutException, IOException;
  public void setConnectionEnvironment(String host, int port);

  public void disconnect ();
}
