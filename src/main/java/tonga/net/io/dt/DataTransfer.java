/*
 * Carries objects over one raw stream pair, choosing per object between the tonga wire format and
 * standard Java serialization. writeObject sends null and tonga Serializable objects through
 * tOutStream, and other java.io.Serializable objects through a java.io.ObjectOutputStream.
 * Whenever the format changes, it first writes an OTControl marker on the stream in use.
 * readObject consumes these markers and switches its reader to match. Each direction keeps its own
 * mode flag, and both start in tonga mode, so the two ends must begin alike.
 */
package tonga.net.io.dt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tonga.net.io.interfaces.ObjectTransferControl;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

public class DataTransfer implements ObjectTransferControl {


public static final boolean IS_TONGA_OBJECT_STREAM = true;
public static final boolean IS_JAVA_OBJECT_STREAM = false;

	/**
	 * Lock used only by writeObject, so a write never waits behind a blocked readObject, while
	 * concurrent writes cannot separate a switch marker from the object that follows it.
	 */
	private Boolean syncWritingObj = new Boolean(true);
	private InputStream inStream = null;
	private OutputStream outStream = null;

	private ObjectInputStream tInStream = null; //object in stream
	private ObjectOutputStream tOutStream = null; //object out stream	

	private java.io.ObjectInputStream jInStream = null; //object in stream
	private java.io.ObjectOutputStream jOutStream = null; //object out stream

	/**
	 * Set to IS_TONGA_OBJECT_STREAM (true) at start; each flag flips only when a switch marker is
	 * read or written.
	 */
	private boolean mainStreamIN = IS_TONGA_OBJECT_STREAM;
	private boolean mainStreamOUT = IS_TONGA_OBJECT_STREAM;

	public DataTransfer (InputStream inStm, OutputStream outStm){
		inStream = inStm;
		outStream = outStm;
		tInStream = new ObjectInputStream(inStream,this);
		tOutStream = new ObjectOutputStream(outStream,this);
	}


public synchronized Object readObject() throws java.io.OptionalDataException, 
							ClassNotFoundException, java.io.IOException
{
Object obj = null;
	// The reader for the current mode reads one object; if it is a switch marker, the mode flips
	// and the next object is read in the other format within the same call, so markers never reach
	// the caller.
	if (mainStreamIN == IS_JAVA_OBJECT_STREAM)
	{
		obj = jInStream.readObject();
			if (otControlClass == null) otControlClass = classForName("tonga.net.io.dt.OTControl");
		if(otControlClass.isInstance(obj) && 
			((OTControl)obj).controlField == OTControl.SWITCH_TO_TONGA_OBJECT_IO)
		{//switch to Tonga object In stream
			mainStreamIN = IS_TONGA_OBJECT_STREAM;
			jInStream = null;
			obj = tInStream.readObject();
		}
		return obj;
	}
	else  if (mainStreamIN == IS_TONGA_OBJECT_STREAM)
	{
		obj = tInStream.readObject();
			if (otControlClass == null) otControlClass = classForName("tonga.net.io.dt.OTControl");
		if(otControlClass.isInstance(obj) && 
			((OTControl)obj).controlField == OTControl.SWITCH_TO_JAVA_OBJECT_IO)
		{//switch to Java object In stream
			mainStreamIN = IS_JAVA_OBJECT_STREAM;
			// Created only after the marker, so its constructor reads the stream header that the
			// writer's new java.io.ObjectOutputStream emits right after that marker.
			jInStream = new java.io.ObjectInputStream(inStream);
			// only the Java types the harness itself sends; any other class is refused
			jInStream.setObjectInputFilter(java.io.ObjectInputFilter.Config.createFilter(
					"java.lang.*;java.util.*;tonga.**;!*"));
			obj = jInStream.readObject();
		}
		return obj;
	}
	return null;
}



public void writeObject(Object obj) throws java.io.IOException{
synchronized (syncWritingObj)
{
	// null takes the tonga branch, so a null is sent in tonga format as IS_OBJECT, OBJ_IS_NULL,
	// EO_OBJECT.
	if ((obj == null) || 
			((tongaSerializableClass == null)? (tongaSerializableClass = classForName("tonga.net.io.interfaces.Serializable")):
		(tongaSerializableClass)).isInstance(obj))
	{//if Tonga Object, write with TongaObjectOutputStream
		if (mainStreamOUT == IS_JAVA_OBJECT_STREAM)
		{
			jOutStream.writeObject(new OTControl(OTControl.SWITCH_TO_TONGA_OBJECT_IO));
			// The Java stream is dropped rather than closed, since closing it would also close
			// outStream; the next switch to Java builds a fresh one with a new header.
			jOutStream = null;
			mainStreamOUT = IS_TONGA_OBJECT_STREAM;
		}
		tOutStream.writeObject(obj);
	}
	else if (((javaSerializableClass == null)? (javaSerializableClass = classForName("java.io.Serializable")):
			(javaSerializableClass)).isInstance(obj)) //Java Object
	{
		if (mainStreamOUT == IS_TONGA_OBJECT_STREAM)
		{
			tOutStream.writeObject(new OTControl(OTControl.SWITCH_TO_JAVA_OBJECT_IO));
			jOutStream = new java.io.ObjectOutputStream(outStream);
			mainStreamOUT = IS_JAVA_OBJECT_STREAM;
		}
		jOutStream.writeObject(obj);
	}
	else
		throw new IOException("Object is not serializable.");
}
}

public void close(){
	try{
		if (inStream != null) inStream.close();
		if (outStream != null) outStream.close();
	}
	catch(IOException ioe){}
}
private static Class otControlClass;
private static Class tongaSerializableClass;
private static Class javaSerializableClass;

/**
 * Turns a missing class into an unchecked NoClassDefFoundError; it fills the cached Class fields
 * on first use.
 */
static Class classForName(String className)
{
	try
	{
		return Class.forName(className);
	}
	catch(ClassNotFoundException e)
	{
		throw new NoClassDefFoundError(e.getMessage());
	}
}



}//end of class
