package tonga.net.conn.interfaces;

import java.net.Socket;

/**
 * Listener for new connections.
 */
public interface ConnectionListener
{
  /**
   * Called once per new socket, on the accepting thread or the caller of makeActiveConnection.
   */
  public void newConnectionReceived (Socket sct);
}
