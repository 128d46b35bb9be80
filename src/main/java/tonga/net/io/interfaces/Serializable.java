/*
 * Contract for objects carried by the tonga streams: each writes its fields in writeObject and
 * reads them back in the same order in readObject, on an instance built by a no-argument
 * constructor.
 */
package tonga.net.io.interfaces;

import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

public interface Serializable {
	public void writeObject(ObjectOutputStream oos)throws java.io.IOException;
	public void readObject(ObjectInputStream ois) throws java.io.IOException, 
								ClassNotFoundException;
}
