package tonga.util.output;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;
import java.io.Writer;

import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputStreamDataSeparator;
import tonga.util.tsync.ThreadsSync;

/**
 * Derived from OutputConnectionThread specifically for stream instead strings.
 *
 *@see        OutputConnectionThread
 */

public class StreamConnectionThread extends OutputConnectionThread {

	private Reader ctInput = null;
	private Writer ctOutput = null;
	/**
	 * Set to false only after run has closed the input and separators, or after stopReadingHack;
	 * waitClose waits only while it is true.
	 */
	private Boolean isOpenForReadering = new Boolean( true );
	private volatile int byteCounter = 0;

	/**
	 *  Constructor for the StreamConnectionThread object
	 *
	 * @param  container              separator receiving the read data
	 * @param  makePipe               <code>true</code> to read from an internal pipe
	 *      exposed by <code>getWriter()</code>
	 * @exception  java.io.IOException  if the pipe cannot be connected
	 */
	public StreamConnectionThread( OutputStreamDataSeparator container, boolean makePipe ) throws IOException {
		this( container );
		if ( makePipe ) {
			PipedWriter pw = new PipedWriter();
			ctOutput = pw;
			ctInput = new PipedReader( pw );
		}
	}


	/**
	 *  Constructor for the StreamConnectionThread object
	 *
	 * @param  container              separator receiving the read data
	 * @exception  java.io.IOException  if the separator cannot be added
	 */
	public StreamConnectionThread( OutputStreamDataSeparator container ) throws IOException {
		addDataStreamSeparator( container );
		// Lowers the priority of this reader thread, not that of the creating thread.
		setPriority( 3 );
	}


	/**
	 *  Sets the input stream, unless an input is already set
	 *
	 * @param  iStream  The new stream value
	 */
	public void setStream( InputStream iStream ) {
		// The first input wins, so a pipe made by the constructor is never replaced by a later
		// stream.
		if ( ctInput == null ) {
			ctInput = new InputStreamReader( iStream );
		}
	}


	/**
	 *  Sets the output stream of all data separators
	 *
	 * @param  oStream  The new stream value
	 */
	public void setStream( OutputStream oStream ) {
		OutputStreamWriter osw = new OutputStreamWriter( oStream );
		for ( int i = 0; i < dataStreamSeparators.size(); i++ ) {
			synchronized ( dataStreamSeparators ) {
				( ( OutputStreamDataSeparator ) dataStreamSeparators.get( i ) ).setStream( osw );
			}
		}
	}


	/**
	 *  Gets the writer attribute of the StreamConnectionThread object
	 *
	 * @return    The writer value
	 */
	public Writer getWriter() {
		return ctOutput;
	}


	/**
	 *  Main processing method for the StreamConnectionThread object
	 */
	public void run() {

		// run holds this monitor until reading is over, so waitClose blocks on entry until then
		// and then finds isOpenForReadering false.
		synchronized ( this ) {
			int bnum = 0;
			char[] buff = new char[256];
			try {
				// The loop ends only at end of stream; closing the input from stopReading makes
				// read throw, and the catch below still closes the separators.
				while ( ( bnum = ctInput.read( buff, 0, 256 ) ) != -1 ) {
					Logger.debugMessage( "StreamConnectionThread: Have string: " + new String( buff, 0, bnum ) );
					// Counts chars, not bytes; stopReadingHack polls it to detect that data is
					// still flowing.
					byteCounter += bnum;
					updateSeparatorsWithBuffer( buff, 0, bnum );
				}
			}
			catch ( Exception ioe ) {
				Logger.reportException( ioe );
			}
			Logger.debugMessage( "closeInputAndSeparators" );
			closeInputAndSeparators( true );
			Logger.debugMessage( "Thread ended: " + Thread.currentThread() );
			isOpenForReadering = new Boolean( false );
		}
		try {
			ThreadsSync.threadWaitInterrupt( this );
		}
		catch ( Exception e ) {
		}

	}


	/**
	 *  Writes the buffer part to all data separators
	 * @param buff            data buffer
	 * @param from            start offset
	 * @param len             number of chars
	 * @exception  IOException  if a separator fails to write
	 */
	public void updateSeparatorsWithBuffer( char[] buff, int from, int len ) throws IOException {
		for ( int i = 0; i < dataStreamSeparators.size(); i++ ) {
			synchronized ( dataStreamSeparators ) {
				Logger.debugMessage( "updateSeparatorsWithBuffer: size: " + dataStreamSeparators.size() );
				( ( OutputStreamDataSeparator ) dataStreamSeparators.get( i ) ).writeBytes( buff, from, len );
			}
		}
	}


	public void stopReading() {
		closeInputAndSeparators( true );
	}


	/**
	 *  Waits until no more data arrives, then closes the separators
	 * @param noSync  <code>true</code> to skip waiting for the thread to end
	 * @return        whether the thread is still alive
	 */
	public boolean stopReadingHack( boolean noSync ) {
		if ( !noSync ) {
			try {
				int bCnt = byteCounter;
				// i grows by 100 per 100 ms sleep, so this needs about 1 s with no new chars (10
				// sleeps); any new data resets the count.
				for ( int i = 0; isAlive() && ( i < 1000 || ( byteCounter - bCnt ) != 0 ); i += 100 ) {
					if ( bCnt != byteCounter ) {
						i = 0;
						bCnt = byteCounter;
					}
					sleep( 100 );
				}
			}
			catch ( InterruptedException ie ) {
			}
		}
		if ( noSync || isAlive() ) {
			int i = 0;
			int bCnt = byteCounter;

			// i grows by 10 per 100 ms sleep, so about 10 s of silence (100 sleeps) is needed; new
			// data resets it. This also runs when noSync is true.
			while ( i < 1000 ) {
				try {
					sleep( 100 );
				}
				catch ( Exception e ) {
				}

				if ( bCnt != byteCounter ) {
					i = 0;
					bCnt = byteCounter;
				}
				else {
					i += 10;
				}
			}

		}
		// Only the separators are closed here; the input stays open.
		closeInputAndSeparators( false );
		isOpenForReadering = new Boolean( false );
		return isAlive();
	}


	/**
	 *  Closes the input (if requested) and all data separators
	 * @param checkOutput  <code>true</code> to close the input as well
	 */
	private void closeInputAndSeparators( boolean checkOutput ) {
		try {
			if ( checkOutput ) {
				if ( ctInput != null ) {
					ctInput.close();
				}
			}
		}
		catch ( IOException ioe ) {
		}
		for ( int i = 0; i < dataStreamSeparators.size(); i++ ) {
			synchronized ( dataStreamSeparators ) {
				try {
					( ( OutputStreamDataSeparator ) dataStreamSeparators.get( i ) ).close();
				}
				catch ( IOException ioe ) {
				}
			}
		}
	}


	/**
	 *  Waits until reading is finished
	 * @param noSync  <code>true</code> to return immediately
	 */
	public void waitClose( boolean noSync ) {
		Logger.debugMessage( "About to Wait for close with noSync flag: " + noSync );
		if ( noSync ) {
			return;
		}

		synchronized ( this ) {
			Logger.debugMessage( "Waiting for close" );
			if ( isOpenForReadering ) {
				ThreadsSync.startWaiting( this );
			}
		}
	}

}
