/*
 * Runs a SameVM executor that serves another process over a localhost socket, using three threads
 * that share only static state. runReceiver reads objects from the DataTransfer into receiveQueue.
 * run() takes them in order, executes each SVMExecRequest through SameVM and queues the resulting
 * status on sendQueue, and runSender writes queued objects back through writeObject.
 * initSameVM(port) must run first, since both loops use dataTransf and the sender writes through
 * svmObject. A control object with status 2 ends the receiver; run() then finishes, queues a
 * closing control object and releases the sender to drain its queue and close the connection.
 */
package tonga.util.svm;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import tonga.net.io.dt.DataTransfer;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.svm.interfaces.SVMEventReciever;
import tonga.util.tsync.ThreadsSync;

public class SameVMExternal extends SameVM implements Runnable, OutputDataBufferDumper {
  private static SameVMExternal svmObject = null;
  private static boolean exitReceiver = false;
  private static boolean exitSender = false;
  private static DataTransfer dataTransf = null;
  private static Vector sendQueue = new Vector();
  /**
   * Filled by runReceiver and consumed in order by run(); a null entry carries no work and only
   * wakes the consumer.
   */
  protected static Vector receiveQueue = new Vector();
  /**
   * Lock shared by every writeObject call, so objects from the sender thread and from callers such
   * as writeBytesFromBuffer are not interleaved on the stream.
   */
  private static Boolean sendSyncObject = new Boolean(true);
  private static Hashtable execQueue = new Hashtable();
  private static SVMEventReciever eventReciever = null;
  static Class svmCtlObjectClass;
  static Class svmExecRequestClass;

  protected SameVMExternal() {
  }

  private SameVMExternal(int connPort) throws Exception {
    Socket sct = new Socket("localhost", connPort);
    dataTransf = new DataTransfer(sct.getInputStream(), sct.getOutputStream());
  }

  public static SameVMExternal getSameVM() {
    return svmObject;
  }

  /**
   * Only the first initSameVM call creates the instance; later calls return it unchanged, even if
   * it was created without a connection.
   */
  public static SameVMExternal initSameVM()
  {
    if (svmObject == null)
      svmObject = new SameVMExternal();
    return svmObject; }

  public static SameVMExternal initSameVM(int connPort) throws Exception {
    if (svmObject == null)
      svmObject = new SameVMExternal(connPort);
    return svmObject;
  }

  public static void setSendQueue(Vector vec) {
    sendQueue = vec;
  }

  public static void runReceiver() {
    while (!exitReceiver) {
      Object rdObj = null;
      try {
        rdObj = dataTransf.readObject();
      } catch (Exception e) {
        Logger.reportException(e);
        exitReceiver = true;
        // The null entry wakes run(), which then sees exitReceiver set and an empty queue and
        // leaves its loop.
        registerInQueue(null, receiveQueue);
        continue;
      }
      // A status-2 control object stops further reads but is still queued, so run() receives it
      // and stops too.
      if (svmCtlObjectClass == null) { svmCtlObjectClass = loadClass("tonga.util.svm.SVMCtlObject"); } if ((svmCtlObjectClass.isInstance(rdObj)) && (((SVMCtlObject)rdObj).getStatus() == 2))
      {
        exitReceiver = true;
      }
      registerInQueue(rdObj, receiveQueue);
    }
  }

  public static void runSender()
  {
    try {
      while (true) {
        // run() queues its final control object and sets exitSender in one block on this same
        // lock, so this loop cannot stop before that object is written.
        synchronized (sendQueue) {
          if ((sendQueue.size() == 0) && (exitSender))
            break;
        }
        svmObject.writeObject(getFromQueue(sendQueue));
      }
    }
    catch (IOException ioe) {
      Logger.reportException(ioe);
    }
    // Reached after the queue is drained or a write fails; the connection is closed and any
    // registered receiver is told with event 2.
    dataTransf.close();
    if (eventReciever != null) {
      eventReciever.eventRecieved(2);
    }
  }

  public static void registerForSend(Object obj)
  {
    registerInQueue(obj, sendQueue);
  }

  protected static void registerInQueue(Object obj, Vector queue) {
    Logger.debugMessage(new StringBuffer().append("registerInQueue: ").append(queue).append(" ").append(": object: ").append(obj).toString());
    synchronized (queue) {
      queue.add(obj);
    }
    try {
      ThreadsSync.threadWaitInterrupt(queue);
    }
    catch (InterruptedException ie)
    {
    }
  }

  /**
   * Blocks until the queue holds an element, then removes the oldest, so entries leave in the
   * order registerInQueue added them.
   */
  protected static Object getFromQueue(Vector queue) {
    int size = 0;
    while (size == 0) {
      synchronized (queue) {
        size = queue.size();
      }
      if (size == 0)
        ThreadsSync.startWaiting(queue);
    }
    Object retObj = null;
    synchronized (queue) {
      retObj = queue.remove(0);
    }
    return retObj;
  }

  public void run() {
    boolean execOK = true;
    // Keeps draining while work remains or the receiver is still reading, and stops at once when
    // proceedWithObject reports a status-2 control object.
    while ((execOK) && ((receiveQueue.size() > 0) || (!exitReceiver))) {
      execOK = proceedWithObject(getFromQueue(receiveQueue));
    }
    synchronized (sendQueue) {
      registerInQueue(new SVMCtlObject(2, 1), sendQueue);
      exitSender = true;
    }
    synchronized (this) {
      try {
        // Signals this object so a close call waiting for completion can return.
        ThreadsSync.threadWaitInterrupt(this);
      }
      catch (Exception e) {
      }
    }
    Logger.debugMessage(new StringBuffer().append("Done with SamveVM: ").append(this).toString());
  }

  protected static boolean proceedWithObject(Object newObject) {
    if (newObject == null)
      return true;
    Logger.debugMessage(new StringBuffer().append("Have object : ").append(newObject).toString());
    if (svmExecRequestClass == null) { svmExecRequestClass = loadClass("tonga.util.svm.SVMExecRequest"); } if (svmExecRequestClass.isInstance(newObject)) {
      SVMExecStatus prepStat = SameVM.proceedWithObject((SVMExecRequest)newObject);
      registerInQueue(prepStat, sendQueue);
      return true;
    }if (svmCtlObjectClass == null) { svmCtlObjectClass = loadClass("tonga.util.svm.SVMCtlObject"); } if ((svmCtlObjectClass.isInstance(newObject)) && (((SVMCtlObject)newObject).svmStatus == 2))
    {
      return false;
    }
    return true;
  }

  public int writeBytesFromBuffer(DataArray da) throws IOException {
    // An item number of -1 is only logged as the end of that output; the array is written either
    // way and 0 is always returned.
    if (da.getItemNumber() == -1) {
      Logger.debugMessage(new StringBuffer().append("Done with output: ").append(da).toString());
    }
    writeObject(da);
    return 0;
  }

  public void writeObject(Object obj) throws IOException {
    Logger.debugMessage(new StringBuffer().append("Writing object: ").append(obj).toString());
    synchronized (sendSyncObject) {
      Logger.debugMessage(new StringBuffer().append("Writing object(in synchronized): ").append(obj).toString());
      dataTransf.writeObject(obj);
    }
    Logger.debugMessage(new StringBuffer().append("Done with writing: ").append(obj).toString());
  }

  public PrintWriter genSVMPrintWriter(long outputId, long ownerId, long channalId, int outputType)
  {
    return new SVMPrintWriter(getSameVM(), outputId, ownerId, channalId, outputType);
  }

  public void close(boolean destroySvm, boolean waitCompetion) {
    try {
      if (dataTransf != null) {
        writeObject(new SVMCtlObject(2, destroySvm ? 2 : 3));
      }
      if (waitCompetion) {
        synchronized (this) {
          // Waits only if run() has not yet released the sender; run() signals this object at its
          // end.
          if (!exitSender) {
            ThreadsSync.startWaiting(this);
          }
        }
      }
    }
    catch (Exception e) {
      Logger.reportException(e);
    }
  }

  public void registerEventReciever(SVMEventReciever eventReciever)
  {
    SameVMExternal.eventReciever = eventReciever;
  }

  public static void main(String[] argv)
  {
    // The port defaults to 31801; a non-numeric argument exits with status 2 and a failed
    // connection with status 1.
    int port = 31801;
    if (argv.length > 0) {
      try {
        port = Integer.parseInt(argv[0]);
      }
      catch (NumberFormatException nfe) {
        Logger.reportException(nfe);
        System.exit(2);
      }
    }
    SameVMExternal svm = null;
    try {
      svm = initSameVM(port);
    }
    catch (Exception e) {
      Logger.reportException(e);
      System.exit(1);
    }
    Thread svmThread = new Thread(svm, "SameVM main thread.");
    svmThread.start();
    Thread rth = new Thread() {
      public void run() {
        SameVMExternal.runReceiver();
      }
    };
    Thread sth = new Thread() {
      public void run() {
        SameVMExternal.runSender();
      }
    };
    rth.start();
    sth.start();
  }

  // Resolves a class by name, turning a missing class into a linkage error
  static Class loadClass(String className)
  {
    try {
      return Class.forName(className); } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
