/*
 * Writes values in a self-describing tagged format over DataOutputStream, for the tonga
 * ObjectInputStream to read back. Each public writeObj method sends an int type tag before its
 * value. writeObject frames an object with IS_OBJECT and EO_OBJECT around a null flag, the class
 * name and whatever the object's own writeObject emits through these same methods.
 */
package tonga.net.io.os;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import tonga.net.io.interfaces.ObjectTransferControl;
import tonga.net.io.interfaces.Serializable;
import tonga.util.logger.Logger;

public class ObjectOutputStream extends DataOutputStream
{
/**
 * Type tags, each sent as a 4-byte int; both ends compare against these constants, so renumbering
 * one breaks the format.
 */
public static final int IS_STRING = 1;
public static final int IS_INT = 2;
public static final int IS_BYTE = 3;
public static final int IS_LONG = 4;
public static final int IS_BOOLEAN = 5;
public static final int IS_SARRAY = 6;
public static final int IS_BARRAY = 7;
public static final int IS_CARRAY = 8;
public static final int IS_UTF_STRING = 9;
public static final int IS_OBJECT = 10;
public static final int EO_OBJECT = 11;

/**
 * Null flags written right after IS_OBJECT; they share values with IS_STRING and IS_INT but are
 * read at a different position.
 */
public static final int OBJ_IS_NULL = 1;
public static final int OBJ_IS_NOT_NULL = 2;


private static boolean debugFlag = Boolean.getBoolean("debug.ObjectOutputStream");

private ObjectTransferControl tnfCtl = null;

	public ObjectOutputStream(OutputStream _opStream, ObjectTransferControl _ctl){
		super(_opStream);
		tnfCtl = _ctl;
	}
        
	public ObjectTransferControl getObjectTransferControl(){
		return tnfCtl;
	}

	public void writeObject(Object _obj) throws IOException{
                if (debugFlag) Logger.debugMessage("Writing object: "+_obj);
		writeInt(IS_OBJECT);
		writeInt(_obj == null? OBJ_IS_NULL : OBJ_IS_NOT_NULL);
		if (_obj != null){
			if (!isSerializable(_obj))
			{
				close();
				throw new IOException("object is not tonga.net.io.interfaces.Serializable: "+_obj.toString());
			}

			// The class name is sent as a byte array taken from getBytes in the platform charset;
			// the reader rebuilds it with new String and passes it to Class.forName.
			writeObjBytes(_obj.getClass().getName());
			((Serializable)_obj).writeObject(this);
		}
		writeInt(EO_OBJECT);
	}

	public void writeObjStringArray(String[] _arr) throws IOException{
	// -1 stands for a null array; for 0 and -1 no elements follow, which matches the reader.
	int arrLength = (_arr == null)? -1: _arr.length;
		writeInt(IS_SARRAY);
		writeInt(arrLength);
		if (arrLength > 0){
			for(int i = 0;i<arrLength;i++)
			{
				writeObjStringUTF(_arr[i]);
			}
		}
	}
	public void writeObjString(String _str) throws IOException{
                if (debugFlag) Logger.debugMessage("Sending data type: 1"+_str);
		writeInt(IS_STRING);
		writeObjStringUTF(_str);
	}
	
	public void writeObjByte(byte bt) throws IOException{
		writeInt(IS_BYTE);
		// write(int) keeps only the low 8 bits, so exactly one byte follows the tag.
		write(bt);
	}

	/**
	 * Public raw-array writers emit IS_BARRAY or IS_CARRAY, the length and the data with no outer
	 * tag, matching readObjBytes and readObjChars.
	 */
	public void writeObjBytes(byte buff[], int offset, int length)throws IOException{
		writeBytes(buff, offset, length);
	}

	public void writeObjChars(char buff[], int offset, int length)throws IOException{
		writeChars(buff, offset, length);
	}

	public void writeObjInt(int _int) throws IOException{
		writeInt(IS_INT);
		writeInt(_int);
	}

	public void writeObjBoolean(boolean _bl) throws IOException{
		writeInt(IS_BOOLEAN);
		writeBoolean(_bl);
	}

	public void writeObjLong(long _long) throws IOException{
		writeInt(IS_LONG);
                if (debugFlag) Logger.debugMessage("Sending data long "+_long);
		writeLong(_long);
	}

	public void close()throws IOException{
		super.close();
	}

//private methods
	private void writeObjBytes(String _str) throws IOException{
                if (_str == null)  writeBytes(null, 0, 0);
                else { byte[] strBytes = _str.getBytes(); writeBytes(strBytes, 0, strBytes.length); }
	}
	private  void writeBytes(byte buff[], int offset, int bLen) throws IOException{
	int length = (buff == null)? -1 : bLen;
		if (debugFlag) Logger.debugMessage("Sending data String("+
                        ((buff == null)? null : new String(buff, offset, bLen))
                        +") with length: "+length);
		writeInt(IS_BARRAY);
		writeInt(length);
		if (length == -1) return;
		write(buff, offset, bLen);
	}

	private  void writeChars(char buff[], int offset, int bLen) throws IOException{
	int length = (buff == null)? -1 : bLen;
		if (debugFlag) Logger.debugMessage("Sending data String("+((buff == null)? null : new String(buff, offset, bLen))
		+") with length: "+length);
		writeInt(IS_CARRAY);
		writeInt(length);
		if (length == -1) return;
                if (debugFlag) Logger.debugMessage("Sending data: "+(new String(buff, offset, bLen)));
		// writeUTF throws UTFDataFormatException if the chars encode to more than 65535 bytes; the
		// length written above is the char count.
		writeUTF(new String(buff, offset, bLen));
	}

	private  void writeObjStringUTF(final String str)throws IOException{
		writeInt(IS_UTF_STRING);
		// The char count only marks null as -1 for the reader, and writeUTF adds its own
		// byte-length prefix, so "ab" becomes 9, 2, the short 2, then the two bytes.
		int length = (str == null)? -1 : str.length();
		writeInt(length);
		if (length == -1) return;
		writeUTF(str);
	}



private static boolean isSerializable(Object _obj){
	return (
	((serializableClass == null)? (serializableClass = classForName("tonga.net.io.interfaces.Serializable")):
		(serializableClass)).isAssignableFrom(_obj.getClass()));
}

private static Class serializableClass;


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
}//end class
