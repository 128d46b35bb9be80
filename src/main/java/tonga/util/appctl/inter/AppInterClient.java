package tonga.util.appctl.inter;

import java.io.IOException;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.appctl.AppControlObj;
import tonga.util.appctl.interfaces.AppEventPoster;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

/**
 * Client side of an application link. Output written by the local application is buffered and
 * searched for a pattern that the remote side sets. The matched text is sent back over the
 * channel, and events from the remote side are written into the application's stream.
 */
public class AppInterClient implements AppEventPoster, OutputStreamDataSeparator, ObjectReceiver
{
    private String          savedTail = null;

    protected ChannelOperator       channelOper     = null;
    protected OutputStreamDataSeparator nextSeparator   = null;
    protected Writer                output          = null;
    private long                    channelId       = 0;
    protected Pattern               expectedPattern = null;

   /**
    * This is thread related AppInter Object which connects remote application
    * via a network to a local application.
    * This class is executed by Client. The purpose of this class is to
    * redirect events from local application to a remote application via
    * network (received events should be the same as locally posted events).
    * Also this is redirect to locally events from remote application
    * to a local application.
    *
    * @param chOper This is a connection to a remote server
    * @param _cid This is the channel ID which is used for communication
    *               between client and server side
    *
    */
    public AppInterClient(ChannelOperator chOper, long _cid) throws IOException
    {
        channelOper = chOper;
        channelId   = _cid;

        Logger.debugMessage("Writing object AppControlObj in to channel with id: " + channelId);
        //First of all we need to register an application
        channelOper.writeObject(new AppControlObj(AppControlObj.INIT_SESSION_INTER, channelId));
    }

    /**
     * AppIntreClient postbones writing to the channel until proper response
     * from a remote application comes. Socondary output stream is used to collect
     * data from applicaion. The output stream with localfileOutputView object must
     * be "chained" to the exiting output stream via this method.
     */
    public void setNextSeparator(OutputStreamDataSeparator nSepar)
    {
        nextSeparator = nSepar;
    }

    /**
     * This is output stream for this object.
     */
    public void setStream(Writer wStream)
    {
        Logger.reportError("Setting stream");
        output = wStream;
    }

    /**
     *  Event is Expected from application.
     */
    public synchronized Object setExpectedEvent(AppControlObj ctlObj) throws IOException
    {
        // finish_session sends no pattern: the reply is null (a null pattern killed the reader thread)
        if (ctlObj.getContext() == null)
            return null;
        // DOTALL lets '.' cross line breaks, since the buffered text can span several lines.
        expectedPattern = Pattern.compile(ctlObj.getContext(),
                                          Pattern.DOTALL);

        try
        {
            // Searches text that arrived before the pattern was set without adding new data.
            // Returns the match, or null if nothing matched yet.
            return _writeBytes(null, 0, 0);
        }
        catch (Exception e)
        {
            Logger.reportException(e);           
        }
        return null;
    }

    /**
     * Data is writen to application via this method.
     */
    public void writeString(String str) throws IOException
    {
        // Goes through writeBytes so strings follow the same buffering and matching path.
        char[] arr = new char[str.length()];
        str.getChars(0, str.length(), arr, 0);
        writeBytes(arr, 0, arr.length);
    }
    
    /**
     * Data is writen to application via this method.
     */
    public void writeBytes(char[] buff, int offset, int length) throws IOException
    {
        // A match found in ordinary output is sent to the remote side as an APP_EVENT.
        AppControlObj aco = _writeBytes(buff, offset, length);
        if(aco != null)
        {
            sendInterData(aco);
        }
    }

    /**
     * All writing must be done synchronously
     */
    public synchronized AppControlObj _writeBytes(char[] buff, int offset, int length) throws IOException
    {
        Logger.debugMessageOut("Reading bytes from application: " + expectedPattern + " : "
                + ((buff != null) ? new String(buff, offset, length) : "") + " : " + this);

        //First we need to write out bytes to the application client
        if(nextSeparator != null && buff != null)
        {
            nextSeparator.writeString(new String(buff, offset, length));
        }

        int totLen = (savedTail == null) ? 0 : savedTail.length() + length;

        //For the first time we do not need to find any result
        Logger.debugMessage("Have: " + expectedPattern + ":" + savedTail + ":"
                + ((buff != null) ? new String(buff, offset, length) : ""));
        if (expectedPattern == null)
        {
            savedTail = (savedTail == null ? "" : savedTail) +
                        ((buff != null) ? new String(buff, offset, length) : "");

            return null;
        }

        String str = (savedTail == null ? "" : savedTail) + ((buff != null) ? new String(buff, offset, length) : "");
        savedTail  = null;

        Logger.debugMessage("Comp: " + expectedPattern.pattern() + " : " + str);
        Matcher m  = expectedPattern.matcher(str);
        if (m.find())
        {
            int res    = m.end();
            savedTail  = str.substring(res);
            expectedPattern = null;
            Logger.debugMessageOut("Found in string: " + str + " : " +
                                    expectedPattern + "; tail: " + savedTail);
            return new AppControlObj(str.substring(0, res));
        }
        else
        {
            savedTail = str;
        }

        return null;
    }

    /**
     * Inter data is send via this object which than will arrive to a remote hendler.
     */
    public void sendInterData(AppControlObj ctlObj) throws IOException
    {
        channelOper.writeObject(new InterDataTransf(ctlObj, channelId));
    }

    public void sendInterData(int cmd, AppControlObj ctlObj) throws IOException
    {
        channelOper.writeObject(new InterDataTransf(cmd, ctlObj, channelId));
    }

    /**
     * This method should be invoked by a remote object ChannelOperator which
     * received an object from a client
     *
     */

    public boolean checkObject(Object obj)
    {
        if(InterDataTransf.class.isInstance(obj))
        {
            Logger.debugMessage("@#$%^&*()Have object: " + obj);
            try
            {
                // The result of SET_EXPECTED_EVENT goes back as RESPOND_EXPECTED_EVENT, even when
                // it is null. Any other command is written into the application.
                if(((InterDataTransf) obj).getCmd() == InterDataTransf.SET_EXPECTED_EVENT)
                {
                    //Now lets start waiting an event
                    sendInterData(InterDataTransf.RESPOND_EXPECTED_EVENT,
                            (AppControlObj) setExpectedEvent((AppControlObj) ((InterDataTransf) obj).getObject()));
                }
                else
                {
                    postEvent((AppControlObj) ((InterDataTransf) obj).getObject());
                }
            }
            catch (IOException ioe)
            {
                Logger.reportError("Can not post event \"" + ((InterDataTransf) obj).getObject() + "\" to application");
            }

            // Returns false for every InterDataTransf, even when posting failed. Any other object
            // yields true.
            return false;
        }

        return true;
    }

    public void postEvent(AppControlObj ctlObj) throws IOException
    {
        postToApplication(ctlObj.getContext(), ctlObj.getInterPolationFlag());
    }

    private void postToApplication(String str) throws IOException
    {
        if (output == null)
        {
            throw new IOException("No OutputStream defined");
        }
        Logger.reportError("Posting event to client: " + str + " via " + output);
        output.write(str);
        output.flush();
    }

    private void postToApplication(String str, boolean interpol) throws IOException
    {
        if (output == null)
        {
            throw new IOException("No OutputStream defined for synchronization");
        }
        Logger.debugMessage("Posting event to application: " + str);
        //The event should be followed by \n to notify the paried regexp
        output.write( interpol ? str : str + "\n");
        output.flush();
    }

    /**
     * This method should be invoked if any input/output operations are going
     * to be done on the monitored application. Invoking these operations
     * can affect output event pattern matching.
     */
    public void checkNetCtlOperation(int code)
    {
    }

    public void close() throws IOException
    {
        Logger.reportError("(*^$(#*@!!!!!!!!!!! CLOSE @@@@@@@@@@@@@@");

        // FINISH_SESSION is sent before the next separator is closed.
        try
        {
            sendInterData(new AppControlObj(AppControlObj.FINISH_SESSION, null));
        }
        finally
        {
            if (nextSeparator != null)
            {
                nextSeparator.close();
            }
        }
    }
}
