/*
 * Declares what a channel offers: writing objects, registering receivers and objects under a long
 * id, checking channel-bound objects, and reading named properties.
 */
package tonga.net.io.interfaces;

import java.io.IOException;

public interface ChannelOperator {
	public void checkChannelData(ChannelDepended depObj);
	public void writeObject(Object o) throws IOException;
	public void addObjectReceiver(ObjectReceiver recv, long id);
	public void removeChannelThreadObject(long id, Object o);
	public void registerChannelThreadObject(long id,Object o);
	public Object getChannelProperty(String propertyName);
}
