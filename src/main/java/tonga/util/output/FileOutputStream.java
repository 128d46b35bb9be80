/*
 * Writes characters to a file, or to a given Writer, through a BufferedWriter and flushes once
 * more than maximumByteFlush characters have passed through its own write methods. As a dumper it
 * takes only buffers whose data type shares a bit with its own. It treats each end marker as one
 * writer finishing and closes itself when none remain. Data type 255 adds a UTC timestamp after
 * every newline it writes.
 */
package tonga.util.output;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import tonga.util.logger.xml.XmlLogger;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.FileOutput;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

/**
* Buffered file writer that also acts as an output data dumper and separator.
*/
public class FileOutputStream extends BufferedWriter implements OutputDataBufferDumper, OutputStreamDataSeparator, FileOutput {
	/**
	 * Shared by both writeToFile methods and locked while stamping, so all stamps in one call use
	 * the same instant.
	 */
	private Calendar localCal = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ), Locale.US );
    protected int maximumByteFlush  = 256; //the maximum number of bytes written before flush() is called.
    protected int byteCount  = 0; // number of bytes written so far to the stream.
    protected int dataType   = 0;
    protected boolean isUnix   = true;
    /**
     * Starts equal to the data type and loses one set bit per end marker; see adjastWriterNum.
     */
    protected int numWriters = 0;
    
    public FileOutputStream( String file, int dType ) throws IOException, FileNotFoundException {
        super( new FileWriter( file ) ); 
        dataType = dType;
        numWriters = dType;
    }
    
    
    public FileOutputStream( String file, int dType, boolean append ) throws IOException, FileNotFoundException {
        super( new FileWriter( file, append ) ); 
        numWriters = dType;
        dataType = dType;
    }
    
    
    public FileOutputStream( File file, int dType, boolean append ) throws IOException, FileNotFoundException {
		super( new FileWriter( file, append ) );
		numWriters = dType;
		dataType = dType;
	}
    
    
    public FileOutputStream( Writer fos, int dType ) {
        super( fos );
        numWriters = dType;
        dataType = dType;
    }


    public void setMaximumDataFlush( int num ) {
        if ( num < 0 )
            return;
        
        maximumByteFlush = num;
    }


    public void write( char[] buffer, int offset, int length ) throws IOException {
        writeBytes( buffer, offset, length );
    }

    
    public void writeBytes( char[] buffer, int offset, int length ) throws IOException {
        writeToFile( buffer, offset, length );
        byteCount += length;
        checkFlush();
    }


    public void writeString( String text ) throws IOException {
        char[] chArr = new char[text.length()];
        text.getChars( 0, text.length(), chArr, 0 );
        writeToFile( chArr, 0, chArr.length );
        byteCount += chArr.length;
        checkFlush();
        
    }


    public void write( int b ) throws IOException {
        super.write( b );
        byteCount++;
        checkFlush();
    }

    /**
     * Writes the data held by the given DataArray to the file when its data type matches.
     */
    public int writeBytesFromBuffer( DataArray da ) throws IOException {
        // Example with type 3: a type-1 buffer matches, while a type-4 buffer is skipped and gets
        // 0.
        if ( (da.getDataType() & dataType) > 0 ) {
            int iNum = da.getItemNumber();
            if ( iNum == -1 ) {
                // With numWriters 3, the first end marker leaves 1 and returns 0; the second
                // leaves 0, closes the stream and returns -1, so ClientOutput drops this dumper.
                numWriters = adjastWriterNum( numWriters );
                if ( numWriters == 0 ) {
                    close();
                    return -1;
                } else {
                    return 0;
                }
            }
			char[] buff = (char[])da.getDataArray();
			// Characters written here are not added to byteCount, so they never trigger
			// checkFlush.
			writeToFile( buff, 0, iNum );
        }

        return 0;
    }


    /**
    * Writes the buffer to the underlying stream, prefixing every new line with a
    * timestamp when the data type is 255. The byteCount variable is not updated here.
    */
    public void writeToFile( char[] buff, int start, int offset ) throws IOException {
		
		// The third argument is a count of characters, as super.write takes it.
		if ( dataType != 255 ) {
			super.write( buff, start, offset );
			return;
		}
    	
		StringBuffer sb = new StringBuffer( new String( buff, start, offset ) );
		int pos = -1;
		synchronized( localCal ) {
			localCal.setTimeInMillis( System.currentTimeMillis() );
			// The stamp goes after each newline, so the chunk's first line gets none and a
			// trailing newline leaves a stamp waiting for the next line: "a\nb\n" becomes "a\n[t]
			// b\n[t] ".
			while( (pos = sb.indexOf( "\n", pos + 1 )) != -1 ) {
				sb.insert( pos + 1, "[" + XmlLogger.getXMLDateTime( localCal ) + "] " );
			}
		}
		
		
		super.write( sb.toString() );
    }


    public void writeToFile( String text ) throws IOException {
		if ( dataType != 255 ) {
			super.write( text );
			return;
		}

		StringBuffer sb = new StringBuffer( text );
		int pos = -1;
		synchronized( localCal ) {
			localCal.setTimeInMillis( System.currentTimeMillis() );
			while( (pos = sb.indexOf( "\n", pos + 1 )) != -1 ) {
				sb.insert( pos + 1, "[" + XmlLogger.getXMLDateTime( localCal ) + "] " );
				}
		}
		
		super.write( sb.toString() );
    }
    

    private void checkFlush() throws IOException {
        // The test is strictly greater: with the default of 256, a 256-char write does not flush,
        // but one more char does.
        if ( byteCount > maximumByteFlush ) {
            flush();
            byteCount  = 0;
        }
    }


	public void setNextSeparator( OutputStreamDataSeparator sep ) {
	}
	
	public void setStream( Writer wStream ) {
	}
	
	/**
	 * Drops the lowest set bit along with the zero bits below it: 6 (110) becomes 1, then 0. A
	 * value therefore needs as many calls as it has set bits to reach 0; 0 stays 0.
	 */
	protected int adjastWriterNum( int num ) {
		if ( num == 0 )
			return num;
			
		while( (num & 0x01) != 0x01 ) {
			num >>= 1;
		}
		
		return num >> 1;
	}
	
}
