package tonga.util.appctl.inter;

import java.io.IOException;
import java.io.Writer;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.appctl.AppControl;
import tonga.util.appctl.AppControlObj;
import tonga.util.appctl.NoSuchAppException;
import tonga.util.appctl.interfaces.AppEventPoster;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputStreamDataSeparator;
import tonga.util.tsync.ThreadsSync;

/**
 * This is thread related AppInter Object which connects remote application
 * via a network to a local application.
 * This class is executed by Server. The purpose of this class is to
 * redirect events from local application to a remote application via
 * network (received events should be the same as locally posted events).
 * Also this is redirect to locally events from remote application
 * to a local application.
 */

public class AppInterServer implements AppEventPoster, OutputStreamDataSeparator, ObjectReceiver
{

    protected String                appName = null;
    protected ChannelOperator       channelOper = null;
    private long                    channelId = 0;
    /**
     * Lock and handover key shared by setExpectedEvent and checkObject.
     */
    private Boolean                 syncObject = new Boolean(true);

    public AppInterServer(String _appName, ChannelOperator chOper, long _channelId)
    {
        appName = _appName;
        channelOper = chOper;
        channelId   = _channelId;

        // Registration happens in the constructor, so AppControl routes events for this name here
        // from then on.
        AppControl.registerApplication(_appName, this);
    }

    /**
     * This method should be invoked by a remote object RemoteChannel which
     * received an object from a client
     *
     */

    public boolean checkObject(Object obj)
    {
        // A RESPOND_EXPECTED_EVENT releases the waiting setExpectedEvent. Every other command is
        // posted locally as an application event. Returns false for every InterDataTransf.
        if(InterDataTransf.class.isInstance(obj))
        {
            if(((InterDataTransf) obj).getCmd() == InterDataTransf.RESPOND_EXPECTED_EVENT)
            {
                try
                {
                    Logger.debugMessage("Object is: " + ((InterDataTransf) obj).getObject());
                    synchronized(syncObject)
                    {
                        ThreadsSync.setObjectAndNotifyThread(syncObject, ((InterDataTransf) obj).getObject());
                    }
                }
                catch (Exception e)
                {
                    Logger.reportException("Thread sync problem!!!", e);
                }
            }
            else
            {
                receiveEvent((AppControlObj) ((InterDataTransf) obj).getObject());
            }

            return false;
        }

        return true;
    }

    /**
     * This method is related with monitoring of reading and writing from an application
     * which is related
     */
    public void checkNetCtlOperation(int code)
    {
    }

    /*
     * When an external enevet arrives, this method is invoked
     */

    public void postEvent(AppControlObj ctlObj) throws IOException
    {
        channelOper.writeObject(new InterDataTransf(ctlObj, channelId));
    }

    /**
     * Sends the expected event to the remote side and waits until the
     * remote side responds.
     *
     * @return the object received with the response, or null on failure
     */
    public Object setExpectedEvent(AppControlObj ctlObj) throws IOException
    {
        // The lock is held from sending the request until waiting starts. checkObject takes the
        // same lock before handing over the response.
        synchronized(syncObject)
        {
            channelOper.writeObject(new InterDataTransf(InterDataTransf.SET_EXPECTED_EVENT, ctlObj, channelId));

            //Now we need to wait 
            ThreadsSync.startWaiting(syncObject);
        }

        try
        {
            // This is the object the client sent with RESPOND_EXPECTED_EVENT: the matched
            // AppControlObj, or null when nothing had matched yet.
            Object obj = ThreadsSync.getThRelaitedObject(syncObject);
            //Now should receive an AppControlObject
            Logger.debugMessage("Have object: " + obj);
            return obj;
        }
        catch (Exception e)
        {
            Logger.reportException("ThreadsSync exception: ", e);
        }

        return null;
    }


    
    public void receiveEvent(AppControlObj ctlObj)
    {
        try
        {
            AppControl.postApplicationEvent(appName, ctlObj);
        }
        catch(NoSuchAppException nsae)
        {
            Logger.reportException(nsae);
        }
    }

    /**
     * Writing application output to this side is rejected.
     */
    public void writeBytes(char[] buff, int offset, int length)
                                                             throws IOException
    {
        throw new IOException("This function: write(Object, int, int) should not be called.");
    }

    public void writeString(String str) throws IOException
    {
         throw new IOException("This function: write(Object, int, int) should not be called.");
    }

    public void close() throws IOException
    {
    }

    public void setNextSeparator(OutputStreamDataSeparator nSepar)
    {
    }

    public void setStream(Writer oStream)
    {
    }

}
