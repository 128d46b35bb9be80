package tonga.ctl.srv.interfaces;

import tonga.ctl.srv.ServiceProvider;

/**
 * The interface NewServiceProviderListener defines the listener for new
 * Service Provider. If some new Service Provider is availavle in some condition 
 * such as "some session is waiting for a free slot" this class will be registered 
 * in SrvProvControlUnit. If and when some new Service Provider will be comparible 
 * in current conditions it notifyes the given method of the implementation of this
 * interface.
 */
public interface NewServiceProviderListener {

    /**
     * Notification about some new free Service Provider.
     *
     * @param sp the appropriate Service Provider by ce condition.
     * @return 1 if the listener must be removed after this notification.
     */
    public int haveNewServiceProvider(ServiceProvider sp);
}
