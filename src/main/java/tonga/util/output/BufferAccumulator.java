/*
 * Gathers written characters in a fixed char array and hands the whole accumulator to its
 * OutputDataBufferDumper each time the array fills; the dumper reads getDataArray and
 * getItemNumber itself. Characters short of a full array wait for a later write or for close.
 * close sends the partial buffer, then makes a second call with no array and a count of -1, which
 * acts as the end marker. writeObject and readObject carry the ids, the count, the flag and the
 * filled characters.
 */
package tonga.util.output;

import java.io.IOException;
import java.io.Writer;

import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

/**
 * Collects written characters into a buffer and hands the full buffer to its
 * OutputDataBufferDumper.
 */
public class BufferAccumulator implements Serializable, DataArray, OutputStreamDataSeparator, ChannelDepended  {
	private OutputDataBufferDumper mover = null;
	private long outputTypeId = 0;
	private long ownerId = 0;
	private long channalId = 0;
	private int dataType = 1;
	private Object container = null;
	/**
	 * Number of filled slots; after close it is -1, which marks the end of the stream.
	 */
	private int itemsInBuffer = 0;
	private boolean shouldFlush = false;
	
	public BufferAccumulator() {
	}
	
	public BufferAccumulator( OutputDataBufferDumper mvr, long _tid, long _cid, int dType ) {
		this( mvr, _tid, _cid, dType, 1024 );
	}
	
	/**
	 * Uses the type id as the owner id too, so getObjectId equals getObjectOwnerId; ClientOutput
	 * needs that equality before it passes this accumulator's end marker on to its dumpers.
	 */
	public BufferAccumulator( OutputDataBufferDumper mvr, long _tid, long _cid, int dType, int size ) {
		this( mvr, _tid, _tid, _cid, dType, size );
	}


	public BufferAccumulator( OutputDataBufferDumper mvr, long _tid, long _wid, long _cid, int dType, int size ) {
		mover = mvr;
		channalId = _cid;
		dataType = dType;
		outputTypeId = _tid;
		ownerId = _wid;
		container = new char[size];
	}
	
	
	public void writeString( String text ) throws IOException {
		char[] arr = new char[text.length()];
		text.getChars( 0, text.length(), arr, 0 );
		
		writeBytes( arr, 0, arr.length );
	}

	public void write( String text ) throws IOException {
		writeString( text );
	}


	public void write( char[] buff, int offset, int length ) throws IOException {
		writeBytes( buff, offset, length );
	
	}


	public void writeBytes( char[] inBuff, int offset, int length ) throws IOException {
		// A null container (as after close) or a zero-length one drops the write silently.
		if ( container == null || ((char[])container).length == 0 )
			return;

		int itemsLeft = length;
		
		// Example with a 4-char array and 10 chars written: the first two passes each fill and
		// dump 4 chars, and the third copies the last 2 and leaves itemsInBuffer at 2 without
		// dumping.
		while( itemsLeft > 0 ){
			int runner = 0;
			for( runner = 0; (runner+itemsInBuffer < ((char[])container).length) && (itemsLeft > 0); itemsLeft--, runner++ ){
				((char[])container)[itemsInBuffer+runner] = inBuff[offset+runner];
			}
			
			itemsInBuffer += runner;
			
			// The dumper must finish with the array during this call, because the count is reset
			// here and the next write overwrites the array.
			if ( itemsInBuffer >= ((char[])container).length ) { 
				mover.writeBytesFromBuffer( this );
				itemsInBuffer = 0;
			}
			offset += runner;
		}
	}

	public int dumpData( OutputDataBufferDumper mover ) throws IOException {
		return mover.writeBytesFromBuffer( this );
		
	}

	public int getDataType() {
		return dataType;
	}


	public boolean flushOutput() {
		return shouldFlush;
	}


	public Object getDataArray() {
		return container;
	}


	public int getItemNumber() {
		return itemsInBuffer;
	}


	public long getObjectId() {
		return outputTypeId;
	}

	public long getObjectOwnerId() {
		return ownerId;
	}

	public void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObjLong( outputTypeId );
		oos.writeObjLong( ownerId );
		oos.writeObjLong( channalId );
		oos.writeObjInt( itemsInBuffer );
		oos.writeObjInt( dataType );
		oos.writeObjBoolean( shouldFlush );
		oos.writeObjChars( (char[])container, 0, itemsInBuffer );
	}


	public void readObject(ObjectInputStream ois) throws IOException,ClassNotFoundException {
		outputTypeId = ois.readObjLong();
		ownerId = ois.readObjLong();
		channalId = ois.readObjLong();
		itemsInBuffer = ois.readObjInt();
		dataType = ois.readObjInt();
		shouldFlush = ois.readObjBoolean();
		container = ois.readObjChars();
	}


	public long getChannelId() {
		return channalId;
	}


	public void setChannelId(long id) {
		channalId = id;
	}
	
	public void setStream( Writer wStream ) {
	} 
	
	/**
	 * The first call sends the partial buffer, which may hold zero items. The second call, with a
	 * null array and a count of -1, is the end marker: a dumper such as ClientOutput unregisters
	 * the accumulator and file dumpers count down their writers. Clearing mover makes a repeated
	 * close do nothing.
	 */
	public void close() throws IOException {
		if ( mover != null ) {
			mover.writeBytesFromBuffer( this );
			container = null;
			itemsInBuffer = -1;
			mover.writeBytesFromBuffer( this );
			mover = null;
		}
	} 
	
	public void setNextSeparator( OutputStreamDataSeparator sep ) {
	}
	

}
