/*
 * Implements Output by sending characters for one client channel through a ChannelOperator, with
 * two default writers for normal and error text. Each buffer that reaches writeBytesFromBuffer
 * goes to the channel and then to the dumpers registered under its object id, such as file
 * streams. A dumper leaves the table after replying -1, and waitUntilAllDDClosed blocks until the
 * table is empty. getConnectionThread builds the writer chain for each new connection thread.
 */
package tonga.util.output;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.util.appctl.inter.AppInterClient;
import tonga.util.appctl.sync.AppSyncClient;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.Output;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.output.interfaces.OutputStreamDataSeparator;
import tonga.util.tsync.ThreadsSync;

/**
 * This is a simple output class that writes data to the channel of the client.
 * 
 *
 */
public class ClientOutput implements Output, OutputDataBufferDumper {
	private ChannelOperator chOperator = null;
	private long channelId = 0;
	private OutputPrintWriter defultOut = null;
	private OutputPrintWriter defultError = null;
	/**
	 * Maps a Long object id to a Vector of dumpers; the map's monitor guards the table and each
	 * Vector's own monitor guards its list.
	 */
	private Hashtable outputDataDumpers = new Hashtable(5);
	
	public ClientOutput( ChannelOperator _ctl, long _channelId ) {
		chOperator = _ctl;
		channelId = _channelId;
		// Both default writers use 5 as id and owner id and differ only in data type: 1 for
		// output, 2 for errors.
		defultOut = new OutputPrintWriter( this, 5L, 5L, channelId, 1 );
		defultError = new OutputPrintWriter( this, 5L, 5L, channelId, 2 );
	}

	public void updateTlogWithOutput() {
	}

	public OutputConnectionThread getConnectionThread( String fileName, boolean append, boolean pipedOutput, long id,  long ownerId, int dataType ) throws IOException, FileNotFoundException {
		return getConnectionThread( fileName, append, pipedOutput, id, ownerId, dataType, -1 );
	}


	public OutputConnectionThread getConnectionThread( String fileName, boolean append, boolean pipedOutput,  long id, long ownerId, int dataType, int sepFlag ) throws IOException, FileNotFoundException {
		return getConnectionThread( fileName, append, pipedOutput, id, ownerId, dataType, sepFlag, null );
	}


	public OutputConnectionThread getConnectionThread( String fileName, boolean append, boolean pipedOutput,  long id, long ownerId, int dataType, int sepFlag, Object extObj ) throws IOException, FileNotFoundException {
		OutputStreamDataSeparator actSep = null;
		// A supplied OutputPrintWriter is re-initialised for this channel and reused; any other
		// object is ignored and a new writer is made.
		if ( extObj != null && (OutputPrintWriter.class).isInstance(extObj) ) {
			((OutputPrintWriter)extObj).initPrintWriter( this, id, ownerId, channelId, dataType );
			actSep = (OutputStreamDataSeparator)extObj;
		} else {
			actSep = new OutputPrintWriter( this, id, ownerId, channelId, dataType );
		}
		
		
		chOperator.registerChannelThreadObject( channelId, actSep );
		
		
		// sepFlag 0 puts an AppSyncClient in front and 1 an AppInterClient, each added as a
		// channel object receiver and forwarding to the writer; any other value, such as the -1
		// default, leaves the writer unwrapped.
		if ( sepFlag == 0 ) {
			AppSyncClient as = new AppSyncClient( chOperator, channelId );
			chOperator.addObjectReceiver( as, channelId );
			as.setNextSeparator( actSep );
			actSep = as;
		}
		
		if ( sepFlag == 1 ) {
			AppInterClient as = new AppInterClient( chOperator, channelId );
			chOperator.addObjectReceiver( as, channelId );
			as.setNextSeparator( actSep );
			actSep = as;
		}
		
		if ( !pipedOutput )
			return new StreamConnectionThread( actSep );
		else
			return new StreamConnectionThread( actSep, pipedOutput );
	}

	
	public void addOutputDumper( OutputDataBufferDumper odbd, long id ) {
		Vector vec = null;
		
		// The Vector is created under the map lock, so two threads adding dumpers for the same id
		// share one list.
		synchronized( outputDataDumpers ){
			vec  = (Vector)outputDataDumpers.get( new Long( id ) );
		
			if ( vec == null ) {
				vec = new Vector();
				outputDataDumpers.put( new Long( id ), vec );
			}
			
			synchronized( vec ) {
				vec.add( odbd );
			}
		}
	}
	
	
	public void removeOutputDumper( OutputDataBufferDumper odbd, long id ) {
		Vector vec = null;
		synchronized( outputDataDumpers ) {
			vec = (Vector)outputDataDumpers.get( new Long( id ) );
		}
		
		if ( vec != null ) {
			synchronized( vec ) {
				vec.remove( odbd );
			}
		}
	}


	public void addStream( String stName ) throws FileNotFoundException, IOException {
	}

	public void addStreamAbsPath( String stName ) throws FileNotFoundException, IOException {
	}

	public void closeStream( String stName ) throws IOException {
	}


	public void printlnToOutput( String text ) throws IOException {
		printToOutput( text + "\n" );
	}


	public void printlnToError( String text ) throws IOException {
		printToError( text + "\n" );
	}


	public void printlnToTlog( String text ) throws IOException {
		printToTlog( text + "\n" );
	}


	public void printlnToStream( String stName, String text ) throws IOException {
	}


	public void printToOutput( String text ) throws IOException {
		if ( text == null )
			return;
			
		char[] chArr = new char[text.length()];
		text.getChars( 0, text.length(), chArr, 0 );
		defultOut.writeBytes( chArr, 0, text.length() );
	}


	public void printToError( String text ) throws IOException {
		if ( text == null )
			return;
			
		char[] chArr = new char[text.length()];
		text.getChars( 0, text.length(), chArr, 0 );
		defultError.writeBytes( chArr, 0, text.length() );
	}


	public void printToTlog( String text ) throws IOException {
	}


	public void printToLog( String text ) throws IOException {
	}


	public void printlnToLog( String text ) throws IOException {
	}


	public void combineVarsAndTlog( HashMap varMap ) {
	}


	public FileOutputStream getStream( String stName ) {
		return null;
	}


	public void printToStream( String stName, String text ) throws IOException {
	}

	/**
	 * Writes the buffer to the channel and writes the data that was given as an
	 * argument to each of the registered OutputDataDumpers aoutgoing ouput.
	 */
	public int writeBytesFromBuffer( DataArray bad ) throws IOException {
		// A count of -1 is the end marker: the array is removed from the channel's thread objects,
		// and the dumpers see it before the channel write, after which -1 is returned.
		if ( bad.getItemNumber() == -1 ) {
			chOperator.removeChannelThreadObject( channelId, bad );
			writeDataToDumpers( bad );
			chOperator.writeObject( bad );
			return -1;
		}
		
		
		chOperator.writeObject( bad );
		
		return writeDataToDumpers( bad );
	}


	private int writeDataToDumpers( DataArray da ) {
		// An end marker reaches the dumpers only from the owning writer, where object id equals
		// owner id; any other end marker returns 0 at once.
		if ( da.getItemNumber() < 0 ) {
			if ( da.getObjectId() != da.getObjectOwnerId() )
				return 0;
		}
		
		Vector vec = null;
		synchronized( outputDataDumpers ) { 
			vec = (Vector)outputDataDumpers.get( new Long( da.getObjectId() ) );
		}
		
		if (  vec == null )
			return 0;
		
		synchronized ( vec ) {
			for( int i = 0; i < vec.size() ; i++ ) {
				try {
					// dumpData calls back into this dumper with the array. A reply of -1 drops the
					// dumper, and i-- keeps the next dumper from being skipped. An IOException is
					// logged and the dumper stays.
					int res = da.dumpData( (OutputDataBufferDumper)vec.get( i ) );
					if ( res == -1 )
						vec.remove( i-- );
				} catch( IOException ioe ) {
					Logger.reportException( ioe );
				}
			}
		}

		if ( vec.size() == 0 ) {
			synchronized( outputDataDumpers ) {
				synchronized( vec ) {
					// Rechecked under both locks because another thread may have added a dumper or
					// replaced the list since the loop ended.
					if ( vec.size() == 0 && outputDataDumpers.get( new Long( da.getObjectId() ) ) == vec )
						outputDataDumpers.remove( new Long( da.getObjectId() ) );
				}
			}
			
			try {
				// Passes the same map object that waitUntilAllDDClosed gives to
				// ThreadsSync.startWaiting; any exception is ignored.
				ThreadsSync.threadWaitInterrupt( outputDataDumpers );
			} catch( Exception e ) {
				
			}
		}

		return 0;
	}


	public void waitUntilAllDDClosed() {
		int size = 0;
		
		synchronized( outputDataDumpers ) {
			size = outputDataDumpers.size();
		}
		
		// Returns at once when no dumper lists exist; otherwise it waits on the map and rereads
		// the size under the lock after each wake-up.
		while( size > 0 ) {
			ThreadsSync.startWaiting( outputDataDumpers );
			synchronized( outputDataDumpers ) {
				size = outputDataDumpers.size();
			}
		}
	}


	public void close() {
		defultOut.close();
		defultError.close();
	}
	

	public void close( HashMap varMap ) {
		close();
	}


	public void flushOut() {
		defultOut.flush();
	}


	public void flushErr() {
		defultError.flush();
	}


	public Writer getLevelOutWriter() {
		return null;
	}


	public Writer getLevelErrWriter() {
		return null;
	}


	private void getChars( String text, char arr ) {
	}


	public long getChannelId() {
		return channelId;
	}
}
