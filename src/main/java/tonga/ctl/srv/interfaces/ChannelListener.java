package tonga.ctl.srv.interfaces;

import tonga.ctl.srv.ServiceProvider;

/**
 * The interface ChannelListener and all its implementations
 * are listeners for channel events - adding new channel and deleting any 
 * channel. It perform notification in Session objects and 
 * ServiceProvider objects created during client side side running.
 */
public interface ChannelListener {

    /**
     * Channel event: a new channel has been added.
     */
    public final static int CHANNEL_ADDED = 41;

    /**
     * Channel event: a channel has been deleted.
     */
    public final static int CHANNEL_DELETED = 42;

    /**
     * Perform notification.
     */
    public void notifyChannelListener(ServiceProvider sp, 
                                      long channel, int eventId);
}
