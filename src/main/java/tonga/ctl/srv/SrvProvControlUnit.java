package tonga.ctl.srv;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import tonga.ctl.flow.FlowControl;
import tonga.ctl.srv.interfaces.ChannelListener;
import tonga.ctl.srv.interfaces.Defs;
import tonga.ctl.srv.interfaces.NewServiceProviderListener;
import tonga.net.conn.ConnectionControlUnit;
import tonga.net.conn.interfaces.ConnectionListener;
import tonga.net.conn.interfaces.ConnectionMaker;
import tonga.net.io.NetIOControl;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;

/**
 * The interface for all functionality related to Service Provider Management.
 * This class implements singleton pattern and represents management interface
 * (depending on environment it could be server side or client side).
 */
public class SrvProvControlUnit implements ConnectionListener {

    /**
     * Singleton pattern object.
     */
    private static SrvProvControlUnit ctrlUnit = null;
    /**
     * Vector of all providers on server.
     */
    protected Vector serviceProviders = null;
    /**
     * List of listeners called after new service provider will be available.
     */
    protected Vector serviceProviderListeners = null;

    /**
     * Default constructor.
     */
    protected SrvProvControlUnit() throws Exception {
        // Server init mode listens even when the port is zero; see the three-argument constructor.
        this(Defs.SERVER_INIT_MODE, ConnectionMaker.DEFAULT_PORT);
    }

    /**
     * Constructor creates SrvProvControlUnit instance.
     * 
     * @param _sideMode Argument _sideMode specifies the side mode identifier
     *  (see the side mode constants in Defs).
     */
    protected SrvProvControlUnit(int _sideMode) throws Exception {
        this(_sideMode, ConnectionMaker.DEFAULT_PORT);
    }

    /**
     * Constructor creates SrvProvControlUnit instance.
     * 
     * @param _sideMode Argument _sideMode specifies the side mode identifier
     *  (see the side mode constants in Defs).
     * @param port the port for passive connection. In server side mode no
     *  passive connection is made if this parameter is set to zero (0).
     */
    protected SrvProvControlUnit(int _sideMode, int port) throws Exception {
		// The side mode is stored first. newConnectionReceived and requestForService read it back
		// from ServiceSideControl, not from a field here.
		ServiceSideControl.setSideMode(_sideMode);
		// Every instance starts with one local provider that has no net connection. So
		// serviceProviders is non-null after construction and getLocalServiceProvider finds that
		// provider; closeServices and updateLocalProviderParameters depend on this.
		addLocalServiceProvider(null);
        // Listen in server side mode with a non-zero port, or always in server init mode whatever
        // the port. Client modes never listen here.
        if (((port != 0) &&
				(_sideMode == Defs.SERVER_SIDE_MODE)) ||
				(_sideMode == Defs.SERVER_INIT_MODE)) {
			// listen for incoming connections on the port
			ConnectionControlUnit ccu = 
				ConnectionControlUnit.getConnectionControlUnit();
			ccu.addNewConnectionListener(this);
			ccu.makePassiveConnection(port);
        }
    }

    /**
     * Returns the instance of SrvProvControlUnit. If SrvProvControlUnit instance wasn't 
     * created yet, that this method creates it with the default side mode and port.
     * 
     * @return SrvProvControlUnit obtained object by default parameters.
     */
    public static SrvProvControlUnit getSrvProvControlUnit() throws Exception {
        // Only the first successful call creates the instance. Later calls return it whatever
        // overload or arguments they use.
        if (ctrlUnit != null) {
            return ctrlUnit;
        }
        // If the constructor throws, ctrlUnit stays null and the next call tries again.
        ctrlUnit = new SrvProvControlUnit();
        return ctrlUnit;
    }

    /**
     * Returns the instance of SrvProvControlUnit. If SrvProvControlUnit instance wasn't 
     * created yet, that this method creates it with the sideMode parameter.
     *
     * @param _sideMode Argument _sideMode specifies the server side identifier.
     * @return SrvProvControlUnit obtained object by default parameters.
     */
    public static SrvProvControlUnit getSrvProvControlUnit(int _sideMode) throws Exception {
        // An existing instance is returned even if its side mode differs from _sideMode.
        if (ctrlUnit != null) {
            return ctrlUnit;
        }
        ctrlUnit = new SrvProvControlUnit(_sideMode);
        return ctrlUnit;
    }

    /**
     * Returns the instance of SrvProvControlUnit. If SrvProvControlUnit instance wasn't 
     * created yet, that this method creates it with the sideMode and port parameters.
     *
     * @param _sideMode Argument _sideMode specifies the server side identifier.
     * @param port the port for passive connection.
     * @return SrvProvControlUnit obtained object by default parameters.
     */
    public static SrvProvControlUnit getSrvProvControlUnit(int _sideMode, int port) 
            throws Exception {
        // An existing instance is returned unchanged; _sideMode and port apply only to the first
        // creation.
        if (ctrlUnit != null) {
            return ctrlUnit;
        }
        ctrlUnit = new SrvProvControlUnit(_sideMode, port);
        return ctrlUnit;
    }

    /**
     * The side mode is identify the side of connection (server side or client one).
     * This method sets the side mode.
     *
     * @param _mode the side mode.
     * @see ServiceSideControl#setSideMode
     */
    public static void setSideMode(int _mode) {
        ServiceSideControl.setSideMode(_mode);
    }

    /**
     * The side mode is identify the side of connection (server side or client one).
     * This method returns current side mode.
     *
     * @return the side mode.
     * @see ServiceSideControl#getSideMode
     */
    public static int getSideMode() {
        return ServiceSideControl.getSideMode();
    }

    /**
     * Returns ServiceProviderLocal (local service provider for server) if it has 
     * been created.
     * 
     * @return the object of ServiceProviderLocal subclass if it exists and null
     *  otherwice.
     */
    public ServiceProvider getLocalServiceProvider() {
        ServiceProvider sp;

        if (serviceProviders == null) {
            return null;
        }
        synchronized (serviceProviders) {
            for (int num = 0; num < serviceProviders.size(); num++) {
                sp = (ServiceProvider) serviceProviders.get(num);
                // Returns the first local provider in insertion order, which is the one added by
                // the constructor unless a local one was inserted before it.
                if (sp instanceof ServiceProviderLocal) {
                    return sp;
                }
            }
        }
        return null;
    }

    /**
     * Perform processing actions when new connection recieved.
     * 
     * @param sct incoming socket.
     */
    public void newConnectionReceived(Socket sct) {
        ServiceProvider sp = null;
        try {
            // on the server side the incoming connection is a remote service
            if ((ServiceSideControl.getSideMode() == 
                    Defs.SERVER_INIT_MODE) || 
                (ServiceSideControl.getSideMode() == 
                    Defs.SERVER_SIDE_MODE)) {
                // Server modes wrap the socket as a remote provider, client modes as a local one.
                sp = addRemoteServiceProvider(new NetIOControl(sct));
            } else {
                sp = addLocalServiceProvider(new NetIOControl(sct));
            }
            // send notification and start services
            notifyNewServiceProviderListener(sp);
            // Listeners hear about the provider before its net control thread starts.
            sp.startNetCtlThread();
        } catch (Exception e) {
            // Any failure is logged. A provider added before the failure is removed from the list
            // and the socket is closed.
            Logger.reportException(e);
            if ((sp != null) && (serviceProviders != null)) {
                synchronized (serviceProviders) {
                    serviceProviders.remove(sp);
                }
            }
            try {
                sct.close();
            } catch (IOException ioe) {
                Logger.reportException(ioe);
            }
        }
    }

    /**
     * Returns the list of Service Providers.
     * 
     * @return the array  of Service Providers object.
     */
    public Object[] getServiseProviders() {
        if (serviceProviders == null) {
            return new Object[0];
        }
        // Vector.toArray copies the elements, so callers get a snapshot and cannot change the list
        // through it.
        return serviceProviders.toArray(); 
    }

    /**
     * Returns number of Service Providers.
     * 
     * @return value of number of Service Providers.
     */
    public int getServiseProviderNum() {
        if (serviceProviders == null) {
            return 0;
        }
        return serviceProviders.size(); 
    }

    /**
     * Call this method to find the appropriate service according requarements 
     * given in parametrs.
     * 
     * @param parametrs The hashtable of parameters. The Object key is the 
     *          String type.
     * @param env the environment table used for comparing providers.
     * @param connVal this parameter specifies the method of service choice. A
     *          non-negative value selects the service with lowest workload,
     *          a negative value selects the sequential service choice.
     * @return The remote Object of SerivceProvider.
     */
    public ServiceProvider requestForService(Hashtable parametrs, 
                                             EnvTable env, int connVal)
            throws ServiceRequestTimeoutException {
        Logger.debugMessage("requestForService with "+parametrs+"; mode: "+
            ((connVal > 0)?"sequential":"less loaded"));
        // Only server side mode searches. Server init mode and client modes always get null.
        if (ServiceSideControl.getSideMode() == 
                 Defs.SERVER_INIT_MODE) {
            return null;
        } else if (ServiceSideControl.getSideMode() == 
                       Defs.SERVER_SIDE_MODE) {
            return findServiceProvider(parametrs, env, connVal);
        }
        return null;
    }
    
    /**
     * Stops the connection maker, then closes every provider. An IOException from one provider is
     * logged and the others are still closed. Providers stay in the list afterwards.
     */
    public void closeServices() { 
        // close connection maker if exists
        ConnectionControlUnit ccu = 
            ConnectionControlUnit.getConnectionControlUnit();
        ccu.stopConnectionMaker();

        // close service providers
        synchronized (serviceProviders) {
            for (int i = 0; i < serviceProviders.size(); i++) {
                try {
                    ((ServiceProvider) serviceProviders.get(i)).closeService();
                } catch (IOException ioe) {
                    Logger.reportException(ioe);
                }
            }
        }
    }

    /**
     * Add remote Service Provider by the net io interface.
     * 
     * @param ctl The interface for net i/o.
     * @return the added ServiceProvider object.
     */
    private ServiceProvider addRemoteServiceProvider(NetIOControl ctl) 
            throws Exception {
        if (serviceProviders == null) {
            serviceProviders = new Vector();
        }
        ServiceProvider sp = new ServiceProviderRemote(ctl);
        synchronized (serviceProviders) {
            serviceProviders.add(sp);
        }
        return sp;
    }

    /**
     * Add local Service Provider by the net io interface.
     * 
     * @param ctl The interface for net i/o.
     * @return the added ServiceProvider object.
     */
    private ServiceProvider addLocalServiceProvider(NetIOControl ctl)
            throws Exception {
        if (serviceProviders == null) {
            serviceProviders = new Vector();
        }
        // The provider takes the current init environment parameters from FlowControl;
        // updateLocalProviderParameters reloads them later.
        ServiceProvider sp = new ServiceProviderLocal(ctl,
                                        FlowControl.getInitEnvParam());
        synchronized (serviceProviders) {
            serviceProviders.add(sp);
        }
        return sp;
    }

    /**
     * Add local Service Provider by the net io interface.
     * 
     * @param ctl The interface for net i/o.
     * @param ncl The Channel Listener object.
     * @return the added ServiceProvider object.
     */
    private ServiceProvider addLocalServiceProvider(NetIOControl ctl, 
                    ChannelListener ncl) throws Exception {

        if (serviceProviders == null) {
            serviceProviders = new Vector();
        }
        // This overload gives no parameters. The channel listener is attached before the provider
        // is added, so it is in place before other threads can reach the provider through the
        // list.
        ServiceProviderLocal spl = new ServiceProviderLocal(ctl, null);
        spl.addChannelListener(ncl);
        synchronized (serviceProviders) {
            serviceProviders.add(spl);
        }
        return spl;
    }

    /**
     * If Local Service Provider exist then its parameters must be updated 
     * because they could be changed in time of Server (Client) running.
     * This method updates it with in local provider method.
     */
    public void updateLocalProviderParameters() throws Exception {
        Logger.debugMessage("updateLocalProviderParameters: ");
        // if local provider exists then its parameters must be updated
        ServiceProviderLocal spl = 
            (ServiceProviderLocal) getLocalServiceProvider();
        spl.setProviderParameters(FlowControl.getInitEnvParam());
    }

    /**
     * Find appropriate Service Provider for the given service parameters.
     *
     * @param parametrs The hashtable of parameters. The Object key is the 
     *          String type.
     * @param env the environment table used for comparing providers.
     * @param cVal this parameter specifies the method of service choice. A
     *                non-negative value selects the service with lowest
     *                workload, a negative value selects the sequential
     *                service choice.
     * @return the ServiceProvider object.
     */
    private ServiceProvider findServiceProvider(Hashtable parametrs, 
                        EnvTable env, int cVal) {
        Logger.debugMessage("findServiceProvider with "+parametrs);
        if (serviceProviders == null) {
            return null;
        }
        int provIdex = 0;
        ServiceProvider providerArr[] = null;
    
        synchronized (serviceProviders) {
            // Sized for the case where every provider matches; only the first provIdex slots are
            // filled.
            providerArr = new ServiceProvider[serviceProviders.size()];
            // collect all matching providers
            for (int num = 0; num < serviceProviders.size(); num++) {
                ServiceProvider sp;          
                sp = (ServiceProvider) serviceProviders.get(num);
                Logger.debugMessage("Comparing with: "+sp+"; cVal: "+cVal);
                if (sp.compareProviderParam(parametrs, env, cVal)) {
                    providerArr[provIdex++] = sp;
                }
            }
        }
    
        if (provIdex == 0) {
            return null;
        }
    
        if (provIdex > 1) {
            // A candidate replaces the current pick only if both its workload and its elapsed time
            // are no greater; ties go to the later provider. With A (load 2, time 5) before B
            // (load 1, time 7), A is kept because B's time is larger.
            if (cVal > -1) {   // less load
                int lowestLoadIndex = 0;
                for (int i = 1; i < provIdex; i++) {
                    Logger.debugMessage("Comparing with: "+providerArr[i]+
                        "; workload: "+
                            providerArr[i].getWorkLoad()+
                        "; last time used: "+
                            providerArr[i].getElapsedTime());
                    // if current provider is less loaded and less time used
                    if ((providerArr[i].getWorkLoad() <= 
                            providerArr[lowestLoadIndex].getWorkLoad()) &&
                        (providerArr[i].getElapsedTime() <= 
                            providerArr[lowestLoadIndex].getElapsedTime())) {
                        lowestLoadIndex = i;
                    }
                }
                // This mode sets the used flag on the pick but clears no other provider's flag.
                providerArr[lowestLoadIndex].setUsedFlag();
                return providerArr[lowestLoadIndex];
            } else {           // sequential load
                // Round robin over the matches in list order. The first match flagged as used last
                // is cleared and the one after it is picked, wrapping to the start. With three
                // matches and index 1 flagged, index 2 is returned; with index 2 flagged, index 0;
                // with none flagged, index 0.
                int lastUsed = 0;
                for (int i = 0; i < provIdex; i++) {
                    if (providerArr[i].wasUsedLast()) {
                        if (i == (provIdex - 1)) {
                            lastUsed = 0;
                        } else {
                            lastUsed = i + 1;
                        }
                        providerArr[i].unsetUsedFlag();
                        break;
                    }
                }
                providerArr[lastUsed].setUsedFlag();
                return providerArr[lastUsed];
            }
        } else {
            // A single match is always chosen and flagged.
            providerArr[0].setUsedFlag();
            return providerArr[0];
        }
    }

    /**
     * If some listener is registered then send notidication about
     * new ServiceProvider wii be available shortly.
     *
     * @param sp A new ServiceProvider.
     */
    private void notifyNewServiceProviderListener(ServiceProvider sp) {
        Logger.debugMessage("notifyNewServiceProviderListener with "+sp);
        if (serviceProviderListeners != null) {
            Logger.debugMessage("serviceProviderListeners: "+
                                serviceProviderListeners.size());
        } else {
            Logger.debugMessage("serviceProviderListeners: "+0);
        }
        if (serviceProviderListeners == null) {
            return;
        }
        synchronized (serviceProviderListeners) {
            for (int i = 0; i < serviceProviderListeners.size(); i++) {
                // Listeners run while this thread holds the listener lock; other threads adding or
                // removing listeners wait until the loop ends.
                int resp = ((NewServiceProviderListener)
                        serviceProviderListeners.get(i)).haveNewServiceProvider(sp);
                // a response of 1 asks for the listener to be removed
                if (resp == 1) {
                    // Removal shifts later listeners down by one, so i steps back to visit the
                    // listener now at this index. The nested lock is the same monitor and is
                    // reentrant.
                    removeServiceProviderListener(i);
                    i--;
                }
            }
        }
    }

    /**
     * Adds new service provider listener to Vector.
     *
     * @param nspl new service provider listener.
     */
    public void addServiceProviderListener(NewServiceProviderListener nspl) {
        if (serviceProviderListeners == null) {
            // Starts with room for 5 listeners and grows as needed.
            serviceProviderListeners = new Vector(5);
        }
        synchronized (serviceProviderListeners) {
            serviceProviderListeners.add(nspl);
        }
    }    

    /**
     * Removes new service provider listener from Vector.
     *
     * @param nspl new service provider listener.
     */
    public void removeServiceProviderListener(NewServiceProviderListener nspl) {
        if (serviceProviderListeners == null) {
            return;
        }
        synchronized (serviceProviderListeners) {
            // Vector.remove(Object) removes only the first equal entry, so a listener added twice
            // stays registered once.
            serviceProviderListeners.remove(nspl);
        }
    }

    /**
     * Removes new service provider listener by its index from Vector.
     *
     * @param num the index of new service provider listener to be removed.
     */
    private void removeServiceProviderListener(int num) {
        if (serviceProviderListeners == null) {
            return;
        }
        synchronized (serviceProviderListeners) {
            // Removes by index. It is used only from the notification loop, which already holds
            // this lock.
            serviceProviderListeners.remove(num);
        }
    }

}
