/*
 * Extends FileOutputStream so that, on its dumper side, it can write each line with a leading "#",
 * holding an unfinished line between buffers until its newline arrives. On the last end marker it
 * does not close itself; it only returns -1 so the caller drops it. close writes any held partial
 * line first.
 */
package tonga.util.output;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;

import tonga.util.logger.Logger;
import tonga.util.output.interfaces.DataArray;

public class FileOutputStreamStd extends FileOutputStream {
	private boolean dumpBuffersAsComments = false;
	/**
	 * The current unfinished comment line, already starting with "#"; it is null between lines.
	 */
	private StringBuffer lastCommentBuff = null;
	

	public FileOutputStreamStd( String file, int dType ) throws IOException, FileNotFoundException {
		super( file, dType );
	}

	public FileOutputStreamStd( Writer oStream, int dType ) throws IOException {
		super( oStream, dType );
		
	}
	
	
	public FileOutputStreamStd( String file, int dType, boolean commentsFlag ) throws IOException, FileNotFoundException {
		super( file, dType );
		dumpBuffersAsComments = commentsFlag;
	}
	
	
	public void setCommentsOutput() {
		dumpBuffersAsComments = true;
	}
	

	public int writeBytesFromBuffer( DataArray da ) throws IOException {
		if ( (da.getDataType() & dataType) > 0 ) {
			int iNum = da.getItemNumber();
			if ( iNum == -1 ) {
				numWriters = adjastWriterNum( numWriters );
				Logger.debugMessage( "Data type: " + numWriters );
				// Unlike the parent, the stream stays open here; closing is left to close().
				if ( numWriters == 0 )
					return -1;
				
				return 0;
			}
			char[] buff = (char[])da.getDataArray();
			if ( !dumpBuffersAsComments )
				writeToFile( buff, 0, iNum );
			else
				writeToFileAsComments( buff, 0, iNum );
		}
		
		
		return 0;
	}
	
	
	public void writeToFileAsComments( char[] buff, int offset, int length ) throws IOException {
		// Null, empty or out-of-range requests are ignored without error.
		if ( buff == null || length == 0 || ((offset + length) > buff.length) )
			return;
			
			
		int counter = offset;
		// Every new buffer starts with a leading "#", including the one made here.
		if ( lastCommentBuff == null )
			lastCommentBuff = new StringBuffer( "#" );
			
		for( ; counter < offset + length ; counter++ ) {
			if ( lastCommentBuff == null ) {
				lastCommentBuff = new StringBuffer( "#" );
			}
			
			// Example: "ab\ncd" writes "#ab\n" and keeps "#cd" for the next call or for close.
			switch( buff[counter] ) {
				case '\n': {
					lastCommentBuff.append( buff[counter] );
					writeToFile( lastCommentBuff.toString() );
					lastCommentBuff = null;
					break;
				}
				
				default: {
					lastCommentBuff.append( buff[counter] );
				}
			}
		}
	}
	
	
	/**
	 * print and println write plain text through writeToFile, bypassing comment mode and
	 * byteCount.
	 */
	public void print( String text ) throws IOException {
		writeToFile( text );
	}
	
	public void println( String text ) throws IOException {
		writeToFile( text + "\n" );
	}	
	
	public void close() throws IOException {
		if ( lastCommentBuff != null ) {
			writeToFile( lastCommentBuff.toString() );
			lastCommentBuff = null;
		}
		super.close();
	}


}
