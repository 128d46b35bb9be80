/*
 * Lets an object carry a numeric channel id that can be read and assigned.
 */
package tonga.net.io.interfaces;

public interface ChannelDepended {
	public long getChannelId();
	public void setChannelId(long id);
}
