/*
 * Watches a local application's output for expected text and turns matches into application events
 * without using a network channel. Text written through writeString or writeBytes is first copied
 * to the chained separator and then buffered in savedTail. setExpectedEvent installs a regular
 * expression and checks it against the buffer at once. Later writes extend the buffer and repeat
 * the check. A match is cut from the front of the buffer and handed to receiveEvent or returned.
 * postEvent writes event text to the application's Writer.
 */
package tonga.util.appctl.inter;

import java.io.IOException;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tonga.util.appctl.AppControlObj;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

/**
 * This replaces Local AppInter Object for Local Application
 */

public class AppInterLocal extends AppInterServer
{
    protected String                appName = null;
    /**
     * Output not yet consumed by a match; it grows while no pattern is set and keeps the unmatched
     * remainder after a match.
     */
    private String                  savedTail = null;
    protected OutputStreamDataSeparator nextSeparator = null;
    protected Writer                output = null;
    /**
     * Null means nothing is awaited, so writes are only buffered.
     */
    protected Pattern               expectedPattern;

    public AppInterLocal(String _appName)
    {
        // The parent constructor registers this object with AppControl under the name; the channel
        // is null and the id 0 because events stay local.
        super(_appName, null, 0);
        appName = _appName;
    }

    public void setNextSeparator(OutputStreamDataSeparator nSepar)
    {
        nextSeparator = nSepar;
    }

    public void setStream(Writer oStream)
    {
        Logger.debugMessageOut("Seting output stream: " + oStream);
        output = oStream;
    }

    /**
     * Returns null when the control object has no context; otherwise returns the match already
     * present in the buffered output, or null if there is none yet.
     */
    public synchronized Object setExpectedEvent(AppControlObj ctlObj)
    {
        // finish_session sends no pattern: the reply is null
        if (ctlObj.getContext() == null)
            return null;
        expectedPattern = Pattern.compile(ctlObj.getContext(),
                                          Pattern.DOTALL);

        Logger.debugMessage("Starting new Thread... : " + expectedPattern);
        try
        {
            // No new data is passed, so only output that arrived before the pattern was set is
            // tested.
            return _writeBytes(null, 0, 0);
        }
        catch (Exception e)
        {
            Logger.reportException(e);
        }

        return null;
    }

    public void writeString(String str) throws IOException
    {
        char[] arr = new char[str.length()];
        str.getChars(0, str.length(), arr, 0);

        writeBytes(arr, 0, arr.length);
    }

    public void writeBytes(char[] buff, int offset, int length) throws IOException
    {
        AppControlObj aco = _writeBytes(buff, offset, length);
        if(aco != null)
        {
            // A match found here is posted through AppControl, while a match found in
            // setExpectedEvent goes back to its caller.
            receiveEvent(aco);
        }
    }

    public synchronized AppControlObj _writeBytes(char[] buff, int offset, int length) throws IOException
    {
        Logger.debugMessageOut("Reading bytes from application: " + expectedPattern + " : "
                + ((buff != null) ? new String(buff, offset, length) : "") + " : " + this);

        //First we need to write out bytes to the application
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

        StringBuffer writeString = new StringBuffer((savedTail == null ? "" : savedTail) +
                        ((buff != null) ? new String(buff, offset, length) : ""));

        // Nothing is buffered, so the pattern stays set for the next write.
        if(writeString.length() == 0)
        {
            return null;
        }

        String str = writeString.toString();

        savedTail  = null;

        Logger.debugMessage("Comp: " + expectedPattern.pattern() + " : " + str);
        Matcher m  = expectedPattern.matcher(str);
        if (m.find())
        {
            // For buffer "abcOK\nxyz" and pattern "OK\n", end() is 6, so "abcOK\n" is returned and
            // "xyz" is kept.
            int res    = m.end();
            savedTail  = str.substring(res);
            // Each pattern matches once, and setExpectedEvent must be called again for the next
            // event.
            expectedPattern = null;
            Logger.debugMessageOut("Found in string: " + str + " : " + expectedPattern );
            return new AppControlObj(str.substring(0, res));
        }
        else
        {
            // The whole text is kept so a match split across writes can still be found.
            savedTail = str;
            return null;
        }
    }

    public void close() throws IOException
    {
        Logger.reportError("(*^$(#*@!!!!!!!!!!! CLOSE @@@@@@@@@@@@@@");
        // FINISH_SESSION has no context; setExpectedEvent returns null for such objects.
        receiveEvent(new AppControlObj(AppControlObj.FINISH_SESSION, null));
        if (nextSeparator != null)
        {
            nextSeparator.close();
        }
    }

    /**
     * Appllication event is posted via this method to the application.
     * @param ctlObj The object which represents an application event. If its
     *               interpolation flag is set to true, than no "\n" is going
     *               to be added to the string
     */
    public void postEvent(AppControlObj ctlObj) throws IOException
    {
        postToApplication(ctlObj.getContext(), ctlObj.getInterPolationFlag());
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
}
