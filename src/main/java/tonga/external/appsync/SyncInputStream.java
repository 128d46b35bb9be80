package tonga.external.appsync;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import tonga.external.tsync.ThreadsSync;

/**
 * The SyncInputStream synchronize reading operation in 
 * VM with different threas (registred objects).
 * with InputBuffer objects.
 */
public class SyncInputStream extends BufferedReader {

    /**
     * Reading arhive which stores incoming message if will be any client.
     */
    protected Vector intputArchive = null;

    /**
     * Reads go through BufferedReader.
     */
    public SyncInputStream() throws IOException {
        super(new InputStreamReader(System.in));
    }

    public SyncInputStream(InputStream is) throws IOException {
        super(new InputStreamReader(is));
    }

    /**
     * Close the stream. Once a stream has been closed, further read()
     * invocations will read all data if exist in local 
     * buffer and will report the end of the stream after this.
     */
    public void close() {
        // null marker makes waiting readers exit
        // Readers drain the data before the marker and then get -1, also when nothing was archived.
        synchronized (this) {
            if (intputArchive == null) {
                intputArchive = new Vector();
            }
        }
        synchronized (intputArchive) {
            intputArchive.add(null);
        }
        try {
            super.close ();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }   
        // wake up waiting readers which extract null and then exit
        try {ThreadsSync.threadWaitInterrupt(this);} catch (InterruptedException ie) {}
    }

    /**
     * Read a single character. This method will block until a character is
     * available from non-empty local buffer.
     *
     * @return The value of the character, or -1 if the end of the stream has been reached
     */
    public int read() {
        char[] buff = new char[1];
        // Returns -1 only after reaching the end marker added by close.
        int res = readBytesFromArchive(buff, 0, 1);
        if (res == -1) {
            return -1;
        }
        return buff[0];
    }

    /**
     * Reades length characters from threads archive waiting if there is no data
     * for input receive.
     *
     * @param b Destination buffer to read bytes in to.
     * @param off The offset for destination buffer.
     * @param len Number of bytes to read.
     * @return The number of bytes actually readed
     */
    public int read(char[] b, int off, int len) {
        return readBytesFromArchive(b, off, len);
    }

    /**
     * Reads a single character from the underlying stream.
     * This method will block until a character is available from the stream.
     *
     * @return The value of the character, or -1 if the end of the stream has been reached
     */
    public int syncRead() throws IOException {
        // A blocking read: polling available() never sees buffered data or the end of the stream.
        return super.read();
    }

    /**
     * Reads characters from the underlying stream into the buffer.
     * This method will block until a character is available from the stream.
     *
     * @param b Destination buffer to read bytes in to.
     * @return The number of bytes actually readed
     */
    public int syncRead(char[] b) throws IOException {
        // A blocking read: polling available() never sees buffered data or the end of the stream.
        return super.read(b, 0, b.length);
    }

    /**
     * Reads length characters from the underlying stream.
     * This method will block until a character is available from the stream.
     *
     * @param b Destination buffer to read bytes in to.
     * @param off The offset for destination buffer.
     * @param len Number of bytes to read.
     * @return The number of bytes actually readed
     */
    public int syncRead(char[] b, int off, int len) throws IOException {
        // A blocking read: polling available() never sees the end of the stream (it is 0 there too).
        return super.read(b, off, len);
    }

    /**
     * Method updates input archive in the stream if will be any client.
     *
     * @param b Source buffer.
     * @param off The offset for source buffer.
     * @param len Number of bytes to write.
     */
    public void updateArchive(char[] b, int off, int len) {
            writeBytesToArchive(b, off, len);
    }

    /**
     * Method writes the given characters into the input archive
     * and wakes up the waiting readers.
     *
     * @param buff Source buffer.
     * @param offset The offset for source buffer.
     * @param length Number of bytes to write.
     */
    private void writeBytesToArchive(char[] buff, int offset, int length) {
        synchronized (this) {
            if (intputArchive == null) {
                intputArchive = new Vector();
            }
        }
        synchronized (intputArchive) {
            int size = intputArchive.size();
            InputBuffer lastBuff = null;
            // Writing continues in the last buffer. When putChars returns 0 that buffer is full
            // and a fresh one is appended. For example, 25 characters written into an empty
            // archive give buffers of 10, 10 and 5.
            if (size > 0) {
                lastBuff = 
                    (InputBuffer) intputArchive.get(size - 1);
            } else {
                lastBuff = new InputBuffer();
                intputArchive.add(lastBuff);
            }
            if (lastBuff == null) {
                // the end marker from close is last; the stream is closed
                return;
            }
            int res, sum = 0;
            while(sum < length) {
                res = lastBuff.putChars(buff, offset + sum, length - sum);
                if (res == 0) {
                    // the buffer has finished.
                    lastBuff = new InputBuffer();
                    intputArchive.add(lastBuff);
                }
                sum += res;
            }
        }
        // wake up waiting readers
        try {ThreadsSync.threadWaitInterrupt(this);} catch (InterruptedException ie) {}
    }

    /**
     * Method returns the length of input message and 
     * given pointer array with bytes from input.
     *
     * @param buff Destination buffer to read bytes in to.
     * @param offset The offset for destination buffer.
     * @param length Number of bytes to read.
     * @return the number of bytes really got.
     */
    private int readBytesFromArchive(char[] buff, int offset, int length) {
        int res = 0;
        // Loops until some characters or the end marker (-1) are obtained. An empty archive makes
        // the thread wait until writeBytesToArchive or close wakes it.
        while((res == 0) && (length > 0)) {
            // receiving data in parallel thread waiting
            if ((intputArchive == null) || (intputArchive.size() == 0)) {
                ThreadsSync.startWaiting(this);
            }
            synchronized (intputArchive) {
                res = getChars(buff, offset, length);
            }
        }
        return res;
    }
    
    private int getChars(char[] buff, int offset, int length) {
        if ((intputArchive == null) || (intputArchive.size() == 0)) {
            return 0;
        }
        int size = intputArchive.size();
        
        // number of bytes read
        int res = 0, totRes = 0;

        InputBuffer ib;

        // Always takes the head buffer. A drained one is removed and i counts removals, so at most
        // size buffers are tried. With buffers of 10, 10 and 5, a read of 12 takes 10 from the
        // first, drops it, and takes 2 from the second.
        for (int i = 0; (i < size) && (totRes < length); totRes += res) {
            // A null head is the end marker from close. It is never removed, so every later read
            // also returns -1, after any characters already copied in this call.
            ib = (InputBuffer) intputArchive.get(0);
            // obtain from interrupt notification about exiting out
            if (ib == null) {
                // it was not more data last time or in arhive
                return (totRes > 0)? totRes:-1;
            }
            res = ib.getChars(buff, offset + totRes, length - totRes);
            // remove all outdated data
            if (res == 0) {
                intputArchive.remove(0);
                i++;
            }
        }
        return totRes;
    }

}
