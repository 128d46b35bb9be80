/*
 * Tracks one logical channel on a ServiceProvider: its id, its start time, the receivers that get
 * incoming objects and control codes, and the worker objects still active on it. Incoming objects
 * reach receivers through checkChannelReceivers. Both close paths pass code 3 to every receiver,
 * ask the provider to delete the channel by id, and drop the ThreadsSync info. closeServerChannel
 * can block until clearToClose wakes it, and closeLocalChannel blocks until removeThreadObject has
 * emptied the worker list.
 */
package tonga.ctl.srv;

import java.io.IOException;
import java.util.Vector;

import tonga.ctl.srv.interfaces.Defs;
import tonga.net.io.NetCtlTransferObj;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.logger.Logger;
import tonga.util.misc.IDGenerator;
import tonga.util.tsync.ThreadsSync;

class DataChannel {

    /**
     * Defaults to a freshly generated id; the second constructor replaces it with an id supplied
     * by the caller.
     */
    private long channelId   = IDGenerator.generateID();
    private long startTime   = 0;
    private Vector receivers = null;
    private Vector threadObjects = null;
    private ServiceProvider srvProvider = null;

    public DataChannel(ServiceProvider sProv) {

        srvProvider = sProv;
        startTime = System.currentTimeMillis();
    }

    public DataChannel(ServiceProvider sProv, long _channelId) {

        srvProvider = sProv;
        channelId = _channelId;
        startTime = System.currentTimeMillis();
    }

    public long getChannelId() {
        return channelId;
    }

    /**
     * Milliseconds elapsed since this channel was constructed.
     */
    public long getElapsedTime() {

        return System.currentTimeMillis()-startTime;
    }
    
    public void addObjectReceiver(ObjectReceiver oRcv) {

        if (receivers == null)
            receivers = new Vector();
    
        receivers.add(oRcv);
    }

    /**
     * Offers the object to receivers in order, each under its own lock, and stops at the first
     * whose checkObject returns false, so later receivers never see it. The count is read once up
     * front, so receivers added in the meantime are skipped.
     */
    public void checkChannelReceivers(Object obj) {

        int size = 0;

        if (receivers == null) {

            Logger.reportException(new Exception("receivers equals null when object "+obj+"has been received"));
            return;
        }

        synchronized (receivers) {
            size = receivers.size();
        }

        for (int i = 0; i < size;) {

            ObjectReceiver oRec = null;

            synchronized (receivers) {
                oRec = (ObjectReceiver)receivers.get(i);
            }

            synchronized (oRec) {

                Logger.debugMessage("Checking : "+oRec);
                if (oRec.checkObject(obj)) {
                    i++;
                } else
                    return;
            }
        }
    }

    /**
     * With sendInfo set, the CLOSE_CHANNEL request is sent and any write IOException is ignored.
     * The thread then waits on this channel until clearToClose interrupts the wait.
     */
    public void closeServerChannel(boolean sendInfo) {

        if (sendInfo) {

            // remote host send cancel NetCtlTransferObj
            try {
                srvProvider.writeObject(new NetCtlTransferObj(channelId,ServiceProvider.CLOSE_CHANNEL));
            } catch (IOException ioe){}
            // and we wait for close
            ThreadsSync.startWaiting(this);
        }

        // notify channel receivers
        notifyChannelReceivers(3);

        // server delete channel
        srvProvider.deleteChannel(channelId);

        ThreadsSync.deleteThreadInfo(this);
    }

    public void clearToClose() {

        try {
            ThreadsSync.threadWaitInterrupt(this);
        } catch (InterruptedException ie) {}
    }

    /**
     * Waits until every registered worker object has been removed. Each removeThreadObject call
     * wakes this loop, which then rechecks the size.
     */
    public void closeLocalChannel() {

        Logger.debugMessage("CLOSE: Close client: start");
        // now we should lock working thread
        // for test this method
        // if there are some active threads are launched
        // it could be incomplete test results obtained
        if (threadObjects != null)
            synchronized (this) {
                while (threadObjects.size() > 0) {
                    ThreadsSync.startWaiting(this);
                }
            }       

        Logger.debugMessage("CLOSE: Close client: continue");
        // notify channel receivers
        notifyChannelReceivers(3);

        // server delete channel
        srvProvider.deleteChannel(channelId);

        // we should return cancel info to server
        // unless the side mode is 4 or 1
        if (!(ServiceSideControl.getSideMode()==Defs.SERVER_INIT_MODE ||
              ServiceSideControl.getSideMode()==Defs.SERVER_SIDE_MODE)) {

            try {

                // Only non-server side modes send CLOSE_CHANNEL with this channel id back. A
                // failed write is ignored and closing carries on.
                NetCtlTransferObj ntco = new NetCtlTransferObj(channelId,ServiceProvider.CLOSE_CHANNEL);
                Logger.debugMessage("CLOSE: sending object back: "+ntco);
                srvProvider.writeObject(ntco);

            } catch (IOException ioe){}

            Logger.debugMessage("CLOSE: Close client: object sent back");
        }

        ThreadsSync.deleteThreadInfo(this);
    }

    /**
     * Holds the receivers lock and then each receiver's own lock while calling
     * checkNetCtlOperation, so every receiver counted at the start gets the code.
     */
    public void notifyChannelReceivers(int code) {

        int size = 0;

        if (receivers == null) {
            return;
        }

        synchronized (receivers) {
            size = receivers.size();
        }

        for (int i = 0; i < size;) {

            ObjectReceiver oRec = null;

            synchronized (receivers) {

                oRec = (ObjectReceiver)receivers.get(i);

                synchronized (oRec) {
                    oRec.checkNetCtlOperation(code);
                }
                i++;
            }
        }
    }

    public void registerThreadObject(Object thObj) {

        if (threadObjects == null)
            threadObjects = new Vector();

        synchronized (this) {
            threadObjects.add(thObj);
        }
    }

    /**
     * Removing an object that is not in the list still wakes any waiter, which simply rechecks the
     * list.
     */
    public void removeThreadObject(Object thObj) {

        if (threadObjects == null)
            return;

        synchronized (this) {
            threadObjects.remove(thObj);
            try {
                ThreadsSync.threadWaitInterrupt(this);
            } catch (Exception e) {}
        }
    }
}
