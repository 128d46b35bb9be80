/*
 * Reads the tagged binary format produced by the tonga ObjectOutputStream on top of
 * DataInputStream. Every value starts with an int type tag that each method checks; a mismatch
 * closes the stream and throws IOException, so one bad tag ends the connection. readObject reads a
 * class name and creates the instance by reflection. The instance's readObject then pulls its
 * fields back through the typed methods here, which must match the writer's calls one for one.
 */
package tonga.net.io.os;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import tonga.net.io.interfaces.ObjectTransferControl;
import tonga.net.io.interfaces.Serializable;
import tonga.util.logger.Logger;

public class ObjectInputStream extends DataInputStream {

private static boolean debugFlag = Boolean.getBoolean("debug.ObjectInputStream");

private InputStream stream;
private ObjectTransferControl tnfCtl = null;

	public ObjectInputStream(InputStream _ipStream, ObjectTransferControl _ctl){
		super(_ipStream);
		tnfCtl = _ctl;
	}

	public ObjectTransferControl getObjectTransferControl(){
		return tnfCtl;
	}

	public Object readObject() throws java.io.IOException, 
							ClassNotFoundException, java.io.OptionalDataException
	{
	String rdString = null;
	Class objClass = null;
	Object obj = null;
		if (debugFlag) Logger.debugMessage("Start reading object!!! "+Thread.currentThread() +
					" : "+System.currentTimeMillis());
		// Expected layout: IS_OBJECT, a null flag, and for a non-null object its class name as a
		// byte array and its fields, then EO_OBJECT. An OTControl arrives as 10, 2, 7, 25, the 25
		// name bytes, 2, the control value, 11: 53 bytes in all.
		int rd = readInt();
		if (rd != ObjectOutputStream.IS_OBJECT)
		{
			close();
			throw new IOException("Recieved data is not Object as supposed to be: "+rd);
		}
		// Any value other than OBJ_IS_NULL counts as a present object; for null nothing more is
		// read before the end tag, and null is returned.
		if (readInt() != ObjectOutputStream.OBJ_IS_NULL)
		{
			rdString = new String(readObjBytes());
			if (rdString == null)
			{
				close();
				throw new ClassNotFoundException("Can not find the class: null");
			}
			objClass = Class.forName(rdString);
			if (!isSerializable(objClass))
			{
				close();
				throw new IOException("object is not Serializable: "+objClass.toString());
			}
			try{
				// newInstance needs an accessible no-argument constructor, otherwise one of the
				// IOExceptions below follows; the new object then reads its own fields from this
				// stream.
				obj = objClass.newInstance();
				((Serializable)obj).readObject(this);
			}
			catch(InstantiationException ie){
				Logger.reportException(ie);
				close();
				throw new IOException("Can not instantiate object: "+objClass.toString());
			}
			catch(IllegalAccessException iae){
				Logger.reportException(iae);
				close();
				throw new IOException("Can not access object constructor: "+objClass.toString());
			}
		}
		// The end tag confirms that the object's readObject consumed exactly what its writeObject
		// produced.
		rd = readInt();
		if (rd!= ObjectOutputStream.EO_OBJECT)
		{
			close();
			throw new IOException("End Of Object is not reached: "+objClass.toString());
		}
		if (debugFlag) Logger.debugMessage("End reading object!!! Object: "+obj +
									" : "+Thread.currentThread() +
							" : "+System.currentTimeMillis());
		return obj;
	}

	public String[] readObjStringArray() throws java.io.IOException{
	int rd = readInt();

		if (rd != ObjectOutputStream.IS_SARRAY){
			close();
			throw new IOException("Recieved data is not String aray as supposed to be: "+rd);
		}
		return _readObjStringArray();
	}
	private String[] _readObjStringArray() throws java.io.IOException{
	int arrLength = -1;
	String[] arr = null;

		// A length of -1 marks a null array and 0 gives an empty one; each element carries its own
		// IS_UTF_STRING tag and may itself be null.
		if ((arrLength = readInt()) == -1) return null;
		arr = new String[arrLength];
		for (int i=0; i< arrLength; i++)
		{
			arr[i] = _privateReadObjStringUTF();
		}
		return arr;
	}

	/**
	 * Strings carry two tags: IS_STRING here, then IS_UTF_STRING inside _privateReadObjStringUTF.
	 */
	public String readObjString() throws java.io.IOException{
	int rd = readInt();
		if (debugFlag) Logger.debugMessage("Getting data type1: "+rd);
		if (rd != ObjectOutputStream.IS_STRING)
		{
			close();
			throw new IOException("Recieved data is not a String as supposed to be: "+rd);
		}
		return _readObjString();
	}

	private String _readObjString() throws java.io.IOException{
		return _privateReadObjStringUTF();

	}

	public int readObjInt() throws java.io.IOException{
	int rd = readInt();
		if (rd != ObjectOutputStream.IS_INT)
		{
			close();
			throw new IOException("Recieved data is not int as supposed to be: "+rd);
		}
		// The tag and the value are both 4-byte big-endian ints, so an int costs 8 bytes on the
		// wire.
		return readInt();
	}

	public boolean readObjBoolean() throws java.io.IOException{
	int rd = readInt();
		if (rd != ObjectOutputStream.IS_BOOLEAN)
		{
			close();
			throw new IOException("Recieved data is not boolean as supposed to be: "+rd);
		}
		return (readBoolean());
	}

	public long readObjLong() throws java.io.IOException{
	int rd = readInt();
	long ld;
		if (rd != ObjectOutputStream.IS_LONG)
		{
			close();
			throw new IOException("Recieved data is not long as supposed to be: "+rd);
		}
		ld = readLong();
		if (debugFlag) Logger.debugMessage("data long "+ld);
		return ld;
	}

	public byte[] readObjBytes() throws java.io.IOException{
		return _privateReadObjBytes();
	}

	public byte readObjByte() throws java.io.IOException{
	int rd = readInt();
		if (rd != ObjectOutputStream.IS_BYTE)
		{
			close();
			throw new IOException("Recieved data is not byte as supposed to be: "+rd);
		}
		return (readByte());
	}

	public char[] readObjChars() throws java.io.IOException{
		return _privateReadObjChars();
	}

	public void close() throws java.io.IOException{
		super.close();
	}


	private byte[] _privateReadObjBytes() throws java.io.IOException{
	int length = -1, readSum = 0;
	byte[] byteArr;
	int rd = readInt();
		if (rd != ObjectOutputStream.IS_BARRAY)
		{
			close();
			throw new IOException("Recieved data is not byte array as supposed to be: "+rd);
		}
		if ((length = readInt()) == -1) return null;
		byteArr = new byte[length];
		if (debugFlag) Logger.debugMessage("Getting data type Bytes with length: "+length);
		// read may return fewer bytes than asked, so the loop repeats until length bytes have
		// arrived, and a negative return means the stream ended early. For example, 25 bytes
		// delivered as 16 then 9 ends with readSum 25.
		for(;readSum<length;)
		{
			int rdBytes = read(byteArr,readSum, length-readSum);
			if (rdBytes < 0) throw new EOFException();
			readSum +=rdBytes;
		}
		if (debugFlag) Logger.debugMessage("Got data: "+(new String(byteArr))+
				"; Read bytes: "+readSum);
	
		return byteArr;
	}

	private char[] _privateReadObjChars() throws java.io.IOException{
	int length = -1, readSum = 0;
	String str;

	int rd = readInt();
		if (rd!= ObjectOutputStream.IS_CARRAY)
		{
			close();
			throw new IOException("Recieved data is not char array as supposed to be: "+rd);
		}
		// The written length only signals null as -1; readUTF's own two-byte prefix decides how
		// much text is consumed.
		if ((length = readInt()) == -1) return null;
		if (debugFlag) Logger.debugMessage("Getting data type Bytes with length: "+length);
		
		str = readUTF();
		return str.toCharArray();
	}

	private String _privateReadObjStringUTF() throws java.io.IOException{
	int length = -1, readSum = 0;
	String str;

		int rd = readInt();
		if (rd != ObjectOutputStream.IS_UTF_STRING)
		{
			close();
			throw new IOException("Recieved data is not UTF String as supposed to be: "+rd);
		}
		if ((length = readInt()) == -1) return null;
		if (debugFlag) Logger.debugMessage("Getting data type Bytes with length: "+length);
		
		str = readUTF();
		return str;
	}

private static boolean isSerializable(Class cl){
	return 
	((serializableClass == null)? (serializableClass = classForName("tonga.net.io.interfaces.Serializable")):
		(serializableClass)).isAssignableFrom(cl);
}

private static Class serializableClass;

/**
 * Wraps ClassNotFoundException in NoClassDefFoundError, so callers need no catch.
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
