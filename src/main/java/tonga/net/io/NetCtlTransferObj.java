/*
 * Control message carrying an operation code, a channel id and an optional payload, serialized
 * field by field through the package's own object streams.
 */
package tonga.net.io;

import java.io.IOException;

import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

public class NetCtlTransferObj implements Serializable
{
  public int operationCode = 0;
  public long channelId = 0;
  public Object obj = null;

  public NetCtlTransferObj ()
  {}

  public NetCtlTransferObj (long chId, int code)
  {
    operationCode = code;
    channelId                 = chId;
  }

  public NetCtlTransferObj (long chId, int code, Object obj)
  {
    operationCode = code;
    channelId         = chId;
    this.obj = obj;
  }

  // --- Serializable interface methods ---
  public void writeObject (ObjectOutputStream oos) throws IOException
  {
    // The payload goes through the transfer control, so it can be any object that control can
    // write, including null.
    oos.writeInt(operationCode);
    oos.writeLong(channelId);
    oos.getObjectTransferControl().writeObject(obj);
  }

  public void readObject (ObjectInputStream ois) throws IOException, ClassNotFoundException
  {
    // Reads must follow write order: int code, long channel id, then the payload through the
    // transfer control. Any mismatch shifts every later field.
    operationCode = ois.readInt();
    channelId             = ois.readLong();
    obj = ois.getObjectTransferControl().readObject();
  }

}
