/*
 * Abstract base thread that reads or writes one stream for a command and forwards data to a list
 * of OutputStreamDataSeparator objects. Subclasses provide the stream handling, stopping and
 * waiting. startReading simply launches the thread.
 */
package tonga.util.output;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Vector;

import tonga.util.output.interfaces.OutputStreamDataSeparator;

public abstract class OutputConnectionThread extends Thread{
	protected Vector dataStreamSeparators;

	public OutputConnectionThread() {
		dataStreamSeparators = new Vector(3);
	}

	public void addDataStreamSeparator(OutputStreamDataSeparator container){
		// The list is locked on itself, so subclasses should lock it too while iterating.
		synchronized(dataStreamSeparators){
			dataStreamSeparators.add(container);
		}
	}

	/**
	 * Does nothing by default; subclasses may override it.
	 */
	public void setOutAsValue(String execRefVar){}

	public abstract void setStream(OutputStream out);

	public abstract void setStream(InputStream out);

	public abstract void stopReading();

	public abstract boolean stopReadingHack(boolean hackReadingRes);

	public void startReading(){
		// Thread.start may run only once per instance, so a second call throws
		// IllegalThreadStateException.
		start();
	}

	public abstract void waitClose(boolean close                             );

	public abstract Writer getWriter();

	public abstract void updateSeparatorsWithBuffer(char[] buff, int offs, int len) throws IOException;
}
