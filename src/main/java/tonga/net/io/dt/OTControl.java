/*
 * A one-int control record that DataTransfer sends to announce that following objects use the
 * other serialization format; it implements both serialization interfaces so either stream can
 * carry it.
 */
package tonga.net.io.dt;

import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

public class OTControl	implements Serializable,java.io.Serializable
{
	static final int SWITCH_TO_JAVA_OBJECT_IO = 1;
	static final int SWITCH_TO_TONGA_OBJECT_IO = 2;


	int controlField = SWITCH_TO_TONGA_OBJECT_IO;
	
	public OTControl(){controlField = SWITCH_TO_TONGA_OBJECT_IO;}
	public OTControl(int cnt){controlField = cnt;}
	

	/*
		methods implemented by interface tonga.net.io.interfaces.Serializable
	*/
	public void writeObject(ObjectOutputStream oos)throws java.io.IOException{
		// Written as a tagged int, IS_INT then the value, which readObjInt expects back.
		oos.writeObjInt(controlField);
	}

	public void readObject(ObjectInputStream ois) throws java.io.IOException, 
			ClassNotFoundException
	{
		controlField = ois.readObjInt();
	}

	/*
		same methods for the java.io object streams
	*/
	public void writeObject(java.io.ObjectOutputStream oos)throws java.io.IOException{
		oos.writeInt(controlField);
	}

	public void readObject(java.io.ObjectInputStream ois) throws java.io.IOException
	{
		controlField = ois.readInt();
	}




}
