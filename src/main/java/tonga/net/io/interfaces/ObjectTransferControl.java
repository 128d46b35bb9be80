/*
 * Common contract for object transports; DataTransfer implements it and hands itself to the tonga
 * streams.
 */
package tonga.net.io.interfaces;

public interface ObjectTransferControl {
	public Object readObject() throws java.io.OptionalDataException, 
						ClassNotFoundException, java.io.IOException;
	public void writeObject(Object obj) throws java.io.IOException;
	public void close();
}
