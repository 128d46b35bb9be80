/*
 * A PrintWriter whose print and write methods collect characters in a fixed-size char buffer
 * instead of writing to a stream. When the buffer fills, the writer passes itself to an
 * OutputDataBufferDumper and exposes the buffer through getDataArray and getItemNumber, with its
 * tags through getDataType, getObjectId and getChannelId. The count is then reset and filling
 * continues. close passes the remaining chars to the dumper the same way. The writer can also be
 * packed and unpacked, and only the filled part of the buffer is carried.
 */
package tonga.util.svm;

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

public class SVMPrintWriter extends PrintWriter implements Serializable, DataArray, OutputStreamDataSeparator, ChannelDepended {
	/**
	 * Receives the writer each time the buffer fills and on close. close sets it to null, after
	 * which close does nothing more.
	 */
	private OutputDataBufferDumper mover = null;
	private long outputId = 0;
	private long ownerId = 0;
	private long channalId = 0;
	/**
	 * SVMExecRequest creates output writers with type 1 and error writers with type 2.
	 */
	private int dataType = 1;
	private Object container = null;
	private int itemsInBuffer = 0;
	/**
	 * Nothing in this class sets it to true; only readObject can change it.
	 */
	private boolean shouldFlush = false;

	/**
	 * PrintWriter needs a target, so System.out is given, but the print and write overrides here
	 * fill the char buffer instead.
	 */
	public SVMPrintWriter(){ super(System.out); }

	public SVMPrintWriter(OutputDataBufferDumper mvr, long outputId, long ownerId, long channelId, int dataType) {
		this(mvr,outputId,ownerId,channelId,dataType,1024);
	}

	public SVMPrintWriter(OutputDataBufferDumper mvr, long outputId,long channelId, int dataType, int size) {
		this(mvr,outputId,outputId,channelId,dataType,size);
	}	
	
	public SVMPrintWriter(OutputDataBufferDumper mvr, long outputId, long ownerId, long channelId, int dataType, int size) {
		this();
		this.mover = mvr;
		this.channalId = channelId;
		this.dataType = dataType;
		this.outputId = outputId;
		this.ownerId = ownerId;
		container = new char[size];
	}
	
	public void writeString(String str) throws IOException {
		char[] arr = new char[str.length()];
		str.getChars(0, str.length(), arr, 0);
		writeBytes(arr, 0, arr.length);
	}

	public void write(char[] chars, int offset, int length) {
		try {
			writeBytes(chars, offset, length);
		} catch (IOException ioe) {
			Logger.reportException("Exception during byte writing", ioe);
		}
	}
	
	/**
	 * Copies chars in chunks that fit the buffer's free space and dumps each full buffer. For a
	 * 4-char buffer already holding 2 chars, writing 5 chars copies 2, dumps 4, resets the count
	 * and advances offset by 2. It then copies the last 3, which stay buffered until a later fill
	 * or close. With no buffer, as after close, the chars are dropped.
	 */
	public void writeBytes(char[] inBuff, int offset, int length) throws IOException {
		if((char[])container == null || ((char[])container).length == 0) return;
		int itemsLeft = length;
		int end = offset + length;
		while(itemsLeft > 0) {
			int runner = 0;
			for(runner = 0; runner + itemsInBuffer < ((char[])container).length && itemsLeft > 0 && offset+runner < end; runner++, itemsLeft--) {  //From inBuff to buffer
				((char[])container)[itemsInBuffer + runner] = inBuff[offset+runner];
			}
			itemsInBuffer += runner;
			if(itemsInBuffer >= ((char[])container).length) { //we should dump data in buffer to stream
				mover.writeBytesFromBuffer(this);
				itemsInBuffer = 0;
				offset += runner; //starting point should be moved forward
			}
		}
	}
	
	public int dumpData(OutputDataBufferDumper mover) throws IOException {
		return mover.writeBytesFromBuffer(this);
	}
	
	public int getDataType() { return dataType; }
	public boolean flushOutput() { return shouldFlush; }
	public Object getDataArray() { return container; }
	public int getItemNumber() { return itemsInBuffer; }
	public long getObjectId() { return outputId; }
	public long getObjectOwnerId() { return ownerId; }
	
	public void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObjLong(outputId);
		oos.writeObjLong(channalId);
		oos.writeObjLong(ownerId);
		oos.writeObjInt(itemsInBuffer);
		oos.writeObjInt(dataType);
		oos.writeObjBoolean(shouldFlush);
		// Only the first itemsInBuffer chars are written, so the unpacked buffer is exactly that
		// long; the dumper is not packed.
		oos.writeObjChars((char[]) container, 0, itemsInBuffer);
	}
	
	public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		outputId = ois.readObjLong();
		channalId = ois.readObjLong();
		ownerId = ois.readObjLong();
		itemsInBuffer = ois.readObjInt();
		dataType = ois.readObjInt();
		shouldFlush = ois.readObjBoolean();
		container = ois.readObjChars();
	}

	public long getChannelId() { return channalId; }
	public void setChannelId(long id) { channalId = id; }
	
	////////////////abstract functions which should be implemented
	public void setStream(Writer wStream) {}
	/**
	 * Dumps what is buffered, then calls the dumper once more with a null array and an item count
	 * of -1, and then drops the dumper. Exceptions from either call are ignored.
	 */
	public void close() { 
		if(mover != null) {
			try {
				mover.writeBytesFromBuffer(this);
			} catch (IOException ioe) {}
			container = null;
			itemsInBuffer = -1;
			try {
				mover.writeBytesFromBuffer(this);
			} catch (IOException ioe) {}
			mover = null;
		}
	}
	public void setNextSeparator(OutputStreamDataSeparator sep) {}
	
	////////////////override functions
	public boolean checkError() { return false; }
	/**
	 * Does nothing; buffered chars leave only when the buffer fills or on close.
	 */
	public void flush() {}
	public void print(boolean b) { print(new Boolean(b)); }
	public void print(char c) { write(new char[] { c }, 0, 1); }
	public void print(char[] s) {write(s, 0, s.length); }
	public void print(double d) {print(new Double(d));}
	public void print(float f) {print(new Float(f)); }
	public void print(int i) { print(new Integer(i)); }
	public void print(long l) { print(new Long(l)); }
	public void print(Object obj) { write(String.valueOf(obj)); }
	public void print(String s) {write(String.valueOf(s)); }
	public void println() { print("\n"); }
	public void println(boolean b) { println(new Boolean(b)); }
	public void println(char c) { write(new char[] { c, '\n' }, 0, 2); }
	public void println(char[] s) {write(new String(s) + "\n"); }
	public void println(double d) {println(new Double(d));}
	public void println(float f) {println(new Float(f)); }
	public void println(int i) { println(new Integer(i)); }
	public void println(long l) { println(new Long(l)); }
	public void println(Object obj) {write(String.valueOf(obj) + "\n"); }
	public void println(String s) {write(s + "\n"); }
	public void write(char[] buf) {write(buf, 0, buf.length); }
	public void write(int c) {write(new char[] { (char) c }, 0, 1); }
	/**
	 * PrintWriter.write(String) and the print and println overrides all end up here or in
	 * write(char[], int, int), which passes the chars to writeBytes.
	 */
	public void write(String s, int off, int len) { write(s.toCharArray(), off, len); }
	
	////////////////
	public SVMPrintWriter clonePW() {
		return new SVMPrintWriter(mover, outputId, ownerId, channalId, dataType, ((char[])container).length);
	}
	
	public String toString() {
		return super.toString() + " " + dataType + " " + (container != null? new String((char[])container, 0, itemsInBuffer) : "null");
	}
	
}
