/*
 * Buffers character output from the PrintWriter API in a fixed char array and hands the array to
 * an OutputDataBufferDumper when it fills, on flush and on close. The print, println and write
 * overloads here all end in writeBytes, so the System.out writer given to the superclass is not
 * written by them. The dumper reads the pending chars back through getDataArray and getItemNumber,
 * and reads the flush request through flushOutput. One instance can be shared by a user count:
 * each init or full constructor adds a user, and only the last close releases the buffer, sending
 * a final dump with item count -1 as an end marker.
 */
package tonga.util.output;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

public class OutputPrintWriter extends PrintWriter implements Serializable, DataArray, OutputStreamDataSeparator, ChannelDepended
{
    /**
     * Receives every full buffer; it is set to null on the last close, which turns flush into a
     * no-op.
     */
    private OutputDataBufferDumper mover = null;
    private long outputId = 0;
    private long ownerId = 0;
    private long channalId = 0;
    private int dataType = 1;
    private Object container = null;
    /**
     * Number of valid chars at the start of container; it becomes -1 once the writer is closed.
     */
    private int itemsInBuffer = 0;
    private boolean initialized = false;
    /**
     * User count: raised by the full constructor and by each initPrintWriter call, lowered by
     * close.
     */
    private int streamServing = 0;
    /**
     * True only while flush is dumping, so the dumper can tell an explicit flush from a full
     * buffer.
     */
    private boolean shouldFlush = false;

    /**
     * Leaves container null and initialized false, so writes are dropped until initPrintWriter
     * supplies a dumper and a buffer.
     */
    public OutputPrintWriter()
    {
        super(System.out);
    }

    /**
     * Uses _tid as both output id and owner id, which makes this writer the owner of its own id.
     */
    public void initPrintWriter(OutputDataBufferDumper mvr,long _tid,long _cid,int dType) {
        initPrintWriter(mvr,_tid,_tid,_cid,dType);
    }

    /**
     * Every call counts one more user that close must match, but only the first call sets the
     * dumper, ids and a 1024-char buffer; later calls keep the first settings even when their
     * arguments differ.
     */
    public void initPrintWriter(OutputDataBufferDumper mvr,long _tid,long _wid,long _cid,int dType)
    {
        streamServing++;
        if (initialized) return;
        initialized = true;
        mover = mvr;
        channalId = _cid;
        dataType = dType;
        outputId = _tid;
        ownerId = _wid;
        container = new char[1024];
    }

    public OutputPrintWriter(OutputDataBufferDumper mvr,long _tid,long _wid,long _cid,int dType)
    {
        this(mvr,_tid,_wid,_cid,dType,1024);
    }

    public OutputPrintWriter(OutputDataBufferDumper mvr,long _tid,long _cid,int dType,int size) {
        this(mvr,_tid,_tid,_cid,dType,size);
    }

    public OutputPrintWriter(OutputDataBufferDumper mvr,long _tid,long _wid,long _cid,int dType,int size)
    {
        // Starts with a count of one user; a size of zero makes writeBytes discard all input.
        this();
        streamServing++;
        initialized = true;
        mover = mvr;
        channalId = _cid;
        dataType = dType;
        outputId = _tid;
        ownerId = _wid;
        container = new char[size];
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void writeString(String text) throws IOException
    {
        char [] arr = new char[text.length()];
        text.getChars(0,text.length(),arr,0);
        writeBytes(arr,0,arr.length);
    }

    /**
     * The dumper's IOException is logged here, not thrown, because PrintWriter's write cannot
     * throw it.
     */
    public void write(char[] obj,int offset,int length) {
        try {
            writeBytes(obj,offset,length);
        }
        catch (IOException ioe) {
            Logger.reportException("Exception during byte writing",ioe);
        }
    }

    public synchronized void writeBytes(char[] inBuff,int offset,int length) throws IOException
    {
        // After the last close the container is null, so later writes are discarded without error.
        if ((char[])container == null || ((char[])container).length == 0)
            return;
        int itemsLeft = length;
        // end index of the requested range in inBuff
        int end = offset + length;
        while(itemsLeft > 0) {
            int runner = 0;
            synchronized (this) {
                // Copies until the buffer is full, the request is used up, or the end index is
                // reached.
                for(;runner + itemsInBuffer < ((char[])container).length && itemsLeft > 0 &&  offset + runner < end;runner++,itemsLeft--)
                    ((char[])container)[itemsInBuffer + runner] = inBuff[offset + runner];
            }
            itemsInBuffer+= runner;
            // Only a full buffer is handed over; a partly filled one waits for a later write,
            // flush or close. For example, with a 1024-char buffer holding 1000 chars and a
            // 50-char write, the first pass copies 24, reaches 1024, dumps, resets and moves
            // offset by 24; the second pass copies the other 26 and leaves 26 buffered.
            if (itemsInBuffer >= ((char[])container).length)
            {
                mover.writeBytesFromBuffer(this);
                itemsInBuffer = 0;
                offset+=runner;
            }
        }
    }

    /**
     * Lets a caller push this buffer into any dumper; ServerOutput uses it to send one buffer to
     * several files.
     */
    public int dumpData(OutputDataBufferDumper mover) throws IOException
    {
        return mover.writeBytesFromBuffer(this);
    }

    public int getDataType() {
        return dataType;
    }

    public boolean flushOutput() {
        return shouldFlush;
    }

    public Object getDataArray()
    {
        synchronized (this) {
            return container;
        }
    }
    public int getItemNumber()
    {
        return itemsInBuffer;
    }

    public long getObjectId()
    {
        return outputId;
    }
    public long getObjectOwnerId()
    {
        return ownerId;
    }

    /**
     * The field order must match readObject. Only the filled prefix of the buffer is written, so
     * the array that is read back has exactly itemsInBuffer chars.
     */
    public void writeObject(ObjectOutputStream oos) throws IOException
    {
        oos.writeObjLong(outputId);
        oos.writeObjLong(ownerId);
        oos.writeObjLong(channalId);
        oos.writeObjInt(itemsInBuffer);
        oos.writeObjInt(dataType);
        oos.writeObjBoolean(shouldFlush);
        oos.writeObjChars((char[])container,0,itemsInBuffer);
    }
    public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        outputId = ois.readObjLong();
        ownerId = ois.readObjLong();
        channalId = ois.readObjLong();
        itemsInBuffer = ois.readObjInt();
        dataType = ois.readObjInt();
        shouldFlush = ois.readObjBoolean();
        container = ois.readObjChars();
    }

    public long getChannelId()
    {
        return channalId;
    }
    public void setChannelId(long id)
    {
        channalId = id;
    }
    public void setStream(Writer wStream) {}

    public void close()
    {
        // Only the call that brings the count to zero does anything further.
        streamServing--;
        if (streamServing != 0)
            return;
        if (mover != null) {
            try {
                // Sends the pending chars first. Then the buffer is nulled and the count set to -1
                // for a second dump, which ServerOutput treats as the end marker. Errors in both
                // dumps are ignored, so the dumper reference is dropped either way.
                mover.writeBytesFromBuffer(this);
            }
            catch (IOException ioe) {
            }
            container = null;
            itemsInBuffer = -1;
            try {
                mover.writeBytesFromBuffer(this);
            }
            catch (IOException ioe) {
            }
            mover = null;
        }
    }
    public void setNextSeparator(OutputStreamDataSeparator sep) {}

    public String toString()
    {
        // A count of -1 is the closed state with a null container, so the ids are printed instead
        // of the text.
        if (itemsInBuffer > -1)
            return "OutputPrintWriter: channalId: "+channalId+" : "+new String((char[])container,0,itemsInBuffer)+" : dataType: "+dataType;
        else
            return "OutputPrintWriter: Closing stream ident: oid: "+outputId+" : wid : "+ownerId+" : dataType: "+dataType;
    }

    public boolean checkError() {
        // Always false, because write failures are logged in write instead of being recorded.
        return false;
    }

    public void flush() {
        if (mover == null)
            return;
        try {
            shouldFlush = true;
            // The count is reset only if the dump succeeds, so after an exception the chars stay
            // buffered, while finally still lowers the flag.
            mover.writeBytesFromBuffer(this);
            itemsInBuffer = 0;
        }
        catch (IOException ioe) {
            Logger.reportException("Exception during flush",ioe);
        }
        finally {
            shouldFlush = false;
        }
    }

// java.io.PrintWriter operation
    public void print(boolean b) {
        // Primitives are boxed and go through print(Object), then write(String), then
        // write(String,int,int), so each one reaches writeBytes.
        print(new Boolean(b));
    }
    public void print(char c) {
        write(new char[] {c},0,1);
    }
    public void print(char[] s) {
        write(s,0,s.length);
    }
    public void print(double d) {
        print(new Double(d));
    }
    public void print(float f) {
        print(new Float(f));
    }
    public void print(int i) {
        print(new Integer(i));
    }
    public void print(long l) {
        print(new Long(l));
    }
    public void print(Object obj) {
        write(String.valueOf(obj));
    }
    public void print(String s) {
        // String.valueOf turns a null s into the text null instead of failing.
        write(String.valueOf(s));
    }
    public void println() {
        print("\n");
    }

    public void println(boolean b) {
        println(new Boolean(b));
    }

    public void println(char c) {
        write(new char[] {c,'\n'},0,2);
    }

    public void println(char[] s) {
        write(new String(s)+"\n");
    }

    public void println(double d) {
        println(new Double(d));
    }

    public void println(float f) {
        println(new Float(f));
    }

    public void println(int i) {
        println(new Integer(i));
    }

    public void println(long l) {
        println(new Long(l));
    }

    public void println(Object obj) {
        write(String.valueOf(obj)+"\n");
    }

    public void println(String s) {
        // Concatenation writes a null s as the text null followed by a newline.
        write(s+"\n");
    }

    public void write(char[] buf) {
        write(buf,0,buf.length);
    }

    public void write(int c) {
        write(new char[]{(char)c},0,1);
    }

    public void write(String s,int off,int len) {
        // PrintWriter's write(String) calls this, so every string from print and println passes
        // through here.
        write(s.toCharArray(),off,len);
    }
}
