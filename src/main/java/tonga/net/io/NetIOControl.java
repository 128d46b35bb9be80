/*
 * Wraps a socket's streams and, run as a thread, reads objects until the connection is marked
 * closed. Control objects go to every registered control receiver, including this one. Channel
 * objects go to the single registered ChannelOperator, and anything else is skipped. Closing is a
 * message exchange: closeSocket sends a close code, and the receiving side's checkNetCtlObject
 * stops its loop and, for the notification code, closes its socket. Any read exception is logged
 * and ends the loop.
 */
package tonga.net.io;

import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

import tonga.net.io.dt.DataTransfer;
import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.NetCtlPkgReceiver;
import tonga.net.io.interfaces.Serializable;
import tonga.util.logger.Logger;

/**
 * Incoming objects checks here
 */
public class NetIOControl extends DataTransfer implements Runnable, NetCtlPkgReceiver
{
  public static final int CLOSE_CONNECTION = 666;
  public static final int CLOSE_CONNECTION_NOTIFICATION = 667;

  private Socket useSocket = null;
  private boolean socketClosed = false;
  private Vector netCtlPkgListeners = null;
  private ChannelOperator operator = null;

  public NetIOControl(Socket sct) throws IOException
  {
    super(sct.getInputStream(), sct.getOutputStream());
    // Self-registration below also creates the receiver vector, which run locks without a null
    // check.
    useSocket = sct;

    // Add itself to receivers List
    addNetCtlPkgReceiver(this);
  }

  public void registerChannelOperator (ChannelOperator cOp)
  {
    operator = cOp;  
  } 

  public void addNetCtlPkgReceiver (NetCtlPkgReceiver receiver)
  {
    if (netCtlPkgListeners == null)
      netCtlPkgListeners = new Vector(5);

    synchronized(netCtlPkgListeners)
    {
      netCtlPkgListeners.add(receiver);
    }
  }

  public void checkNetCtlObject (NetCtlTransferObj object)
  {
    // CLOSE_CONNECTION only ends the read loop here; the socket stays open. The notification code
    // also closes it, because the sender has already closed its end.
    if (object.operationCode == CLOSE_CONNECTION)
    {
      socketClosed = true;
    }

    if (object.operationCode == CLOSE_CONNECTION_NOTIFICATION)
    {
      socketClosed = true;
      try
      {
        useSocket.close();
      }
      catch (IOException ioe)
      {}
    }
  }

  // --- Runnable interface methods ---
  public void run ()
  {
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY + 2);
    Logger.debugMessage("NetIOControl Thread: " + Thread.currentThread());

    // The flag is checked only between reads. A blocked readObject keeps the loop alive until the
    // next object arrives or a read fails.
    while (!socketClosed)
    {
      Object rObject = null;
      try
      {
        rObject = readObject();
      }
      catch (Exception e)
      {
        Logger.reportException(e);
        return;
      }

      if (rObject != null && Serializable.class.isInstance(rObject))
      {
        if (NetCtlTransferObj.class.isInstance(rObject))
        {
          // The receiver count is read once, so receivers added during dispatch miss this object.
          // Each receiver runs under its own monitor.
          int size = 0;
          synchronized (netCtlPkgListeners)
          {
            size = netCtlPkgListeners.size();            
          }

          for (int i = 0; i < size; i++)
          {
            NetCtlPkgReceiver oRec = null;
            synchronized (netCtlPkgListeners)
            {
              oRec = (NetCtlPkgReceiver) netCtlPkgListeners.get(i);  
            }
            synchronized (oRec)
            {
              oRec.checkNetCtlObject((NetCtlTransferObj) rObject);
            }
          }  

          continue;
        }

        if (ChannelDepended.class.isInstance(rObject))
        {
          // Without an operator, channel data is logged and discarded.
          if (operator == null)
          {
            Logger.reportException(new Exception("Receive object " + rObject + "with no operator regestred"));
            continue;
          }
          operator.checkChannelData((ChannelDepended) rObject);
          continue;
        }
      }
    }
  }

  public void closeSocket (boolean serverSide) throws IOException
  {
    Logger.debugMessage("Sending message to close socket...");
    // The server side sends CLOSE_CONNECTION and keeps its socket, which stops the peer's loop.
    // The client side sends the notification and closes its socket; the peer closes its own socket
    // when the notification arrives.
    if (serverSide)
      writeObject(new NetCtlTransferObj(0, CLOSE_CONNECTION));
    else
    {
      // Inform the other side about socket closing
      writeObject(new NetCtlTransferObj(0, CLOSE_CONNECTION_NOTIFICATION));
      try
      {
        useSocket.close();
      }
      catch (IOException ioe)
      {}
    }
  }
}
