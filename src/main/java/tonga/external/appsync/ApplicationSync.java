package tonga.external.appsync;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import tonga.external.appsync.interfaces.Defs;
import tonga.external.appsync.interfaces.SyncEventListener;

/**
 * The class ApplicationSync implements separate thread which
 * letening input stream for tags "@SYNC_DATA:" and "@".
 * All core from this tags send to the SyncEventListener implementation
 * registered as private class parameter.
 * It implemets stiglton pattern. So the constructors and initApplicationSync
 * method must called only once for application.
 */
public class ApplicationSync extends Thread {

    /**
     * This stiglton pattern object.
     */
    private static ApplicationSync thisObject = null;

    /**
     * The instance of registred event listenner.
     */
    private SyncEventListener registredListenner = null;

    /**
     * The reader object which synhronizes standart input with 
     * other threads in virtual machine.
     */
    private SyncInputStream inputReader = null;

    /**
     * The temporary buffer for reading from standart input.
     */
    private char[] buff = new char[10];

    /**
     * This flag check for shutdown() metnod has been called.
     */
    private boolean close = false;

    /**
     * Construct the instance of the object with empty listenner reading
     * from standart input.
     * Calling notifyListenner() method will throw NullPointerException.
     */
    protected ApplicationSync() throws IOException {
        inputReader = new SyncInputStream();
    }

    /**
     * Construct the instance of the object reading from standart input.
     *
     * @param _isl the listenner for processing of received synch events.
     */
    protected ApplicationSync(SyncEventListener _isl) throws IOException {
        registredListenner = _isl;
        inputReader = new SyncInputStream();
    }

    /**
     * Construct the instance of the object reading from the given stream.
     *
     * @param _isl the listenner for processing of received synch events.
     * @param _istream an input stream from which events will read.
     */
    protected ApplicationSync(SyncEventListener _isl, InputStream _istream) 
            throws IOException {
        registredListenner = _isl;
        inputReader = new SyncInputStream(_istream);
    }

    /**
     * Initialise the object of this class with empty listenner. Must calls
     * once for application.
     *
     * @return gotten instance.
     */
    public static ApplicationSync initApplicationSync() throws IOException {
        // Only the first call of any initApplicationSync overload creates the instance; later
        // calls ignore their arguments.
        if (thisObject == null){
            thisObject = new ApplicationSync();
        }
        return thisObject;
    }

    /**
     * Initialise the new object of this class.
     *
     * @param isl the listenner for processing of received synch events.
     * @return gotten instance.
     */
    public static ApplicationSync initApplicationSync(SyncEventListener isl) 
            throws IOException {
        if (thisObject == null) {
            thisObject = new ApplicationSync(isl); 
        } 
        return thisObject;
    }

    /**
     * Initialise the new object of this class.
     *
     * @param isl the listenner for processing of received synch events.
     * @param istream an input stream for the synch events.
     * @return gotten instance.
     */
    public static ApplicationSync initApplicationSync(SyncEventListener isl, 
                                                      InputStream istream) 
            throws IOException {
        if (thisObject == null) {
            thisObject = new ApplicationSync(isl, istream); 
        } 
        return thisObject;
    }
    
    /**
     * Returns the initialised object of this class.
     *
     * @return gotten instance.
     */
    public static ApplicationSync getApplicationSync() {
        return thisObject;
    }
    
    /** 
     * Posts an event into SYNC_DATA channel.
     *
     * @param event The string for posting.
     */
    public void postEvent(String event){
        // The event is framed by the same tags lookForCmdString searches for, and the flush sends
        // it out at once.
        System.out.println("@SYNC_DATA:"+event+"@");
        System.out.flush();
    }

    /**
     * Try to stop function of this thread. Sets the close flag and closes
     * the input reader.
     * (for rehavier see SyncInputStream)
     */
    public void shutDown() {
        // close is set before the reader is closed, so the loop stops after its current read.
        // Closing also puts the end marker into the archive, so readers of getStdInputReader get
        // the buffered data and then -1.
        close = true;
        inputReader.close();
    }

    /**
     * Gives the reader from which synchronized data can be read.
     * The reader object which synhronizes standart input with 
     * other threads in virtual machine.
     * @return Reader object.
     */
    public Reader getStdInputReader() {
        return inputReader;
    }

	/**
	* Listen to the standart input for look for string between 
	* "@SYNC_DATA:" and "@" tags.
	* @see #lookForCmdString()
	*/
    public void run(){ 
        try { 
            lookForCmdString();
        } catch (IOException ioe) {
            inputReader.close();
            ioe.printStackTrace();
        }   
        // The reader is closed when scanning ends for any reason, so archive readers are not left
        // waiting.
        inputReader.close();    
    }

    /**
     * Just call registred listenner to well known mathod.
     *
     * @param text synch data string.
     */
    private void notifyListenner(String text){
        registredListenner.eventReceived(text);
    }

    /**
     * Listen to the the standart input to look for strings between 
     * "@SYNC_DATA:" and "@" tags. 
     * @return always null.
     */
     protected String lookForCmdString() throws IOException {
        int res = 0;
        char[] buff = new char[10];
        String after = null;
        while (!close) {
            // Reads at most 10 characters, so a tag may arrive split across reads. The unfinished
            // part is carried over in after.
            res = inputReader.syncRead(buff, 0, 10);
            if (res == -1) {
                // the held-back tail is plain text: it goes to the archive at the end of the stream
                if (after != null) updateArchive(after);
                break;
            }
            String text = ((after == null)?"":after) + 
                new String(buff, 0, res);
            after = null;
            int resB = 0, 
                resE = 0;
            while (true) {
                // resE points just past the previous closing '@', so each tag is found once.
                resB = text.indexOf("@SYNC_DATA:", resE);
                if (resB == -1) {
                    break;
                }
                // The closing tag is the next '@' after the opening one, so an event's text cannot
                // contain '@'.
                resE = text.indexOf("@", resB + 1);
                if (resE == -1) {
                    // the closing tag has not been got. Save and go to next step.
                    updateArchive(text, 0, resB);
                    // The unfinished tag is kept whole and scanned again together with the next
                    // chunk.
                    after = text.substring(resB);
                    break;
                } else {
                    updateArchive(text, 0, resB);
                }
                // The event starts BASE_LENGTH characters past the opening '@' and ends just
                // before the closing one.
                String find = text.substring(resB + Defs.BASE_LENGTH, resE);
                notifyListenner(find);
                // increase position for next moving position of cursor for finding tag.
                resE++;
            }
            // no leading tag for begin has been found.
            if (after == null) {
                // With no open tag, the last BASE_LENGTH characters are held back, since they may
                // be the start of a tag cut by the read; the rest goes to the archive. For a
                // 30-character text with no event, the first 30 - BASE_LENGTH are archived. A tail
                // no longer than BASE_LENGTH is carried over whole.
                if (text.length() - resE > 
                        Defs.BASE_LENGTH) {
                    // store the all but protobase length core.
                    int wrlen = text.length() - Defs.BASE_LENGTH;
                    after = text.substring(wrlen);
                    updateArchive(text.substring(0, wrlen));
                } else {
                    // store all confused tail of the text
                    after = text.substring(resE);
                }
            }
        }
        return null;
    }

    /**
     * Method updates input archive in the stream if will be any client.
     *
     * @param text writing string.
     */
    private void updateArchive(String text) {
        char[] chArr = new char[text.length()];
        text.getChars(0, text.length(), chArr, 0);
        inputReader.updateArchive(chArr, 0, chArr.length);
    }

    /**
     * Method updates input archive in the stream if will be any client.
     *
     * @param text writing string.
     * @param offset the array offset.
     * @param length the array length.
     */
    private void updateArchive(String text, int offset, int length) {
        char[] chArr = new char[length];
        // String.getChars takes an end index, not a count, so this copies text from offset up to
        // length. Callers always pass offset 0.
        text.getChars(offset, length, chArr, 0);
        inputReader.updateArchive(chArr, 0, chArr.length);
    }

    /**
     * Dummy main class for Teting of the ApplicationSync
     * for text commands (String for examle) reading.
     *
     * @param argv command line presentation.
     */
    public static void main(String[] argv) {
        ApplicationSync as = null;
        try {
            as = ApplicationSync.initApplicationSync(
                new SyncEventListener() {
                    public void eventReceived(String text) {
                        System.out.println("Recieve event: "+text);
                    }
                }
            );
        } catch(IOException ioe) {
            ioe.printStackTrace();
            return;
        }
        // The thread is started before reading. rd.read blocks until the thread puts text that is
        // not an event into the archive.
        as.start();
        int res = -1;
        char[] chArr = new char[256];
        Reader rd = as.getStdInputReader();
        try {
            while((res = rd.read(chArr, 0, 256)) != -1){
                System.out.println("Output: "+res+" : \""+
                    new String(chArr, 0, res)+"\"");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
