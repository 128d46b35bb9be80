package tonga.ctl.srv;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tonga.ctl.srv.interfaces.ChannelListener;
import tonga.ctl.srv.interfaces.Defs;
import tonga.net.io.NetCtlTransferObj;
import tonga.net.io.NetIOControl;
import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.env.EnvObject;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.interfaces.Output;

/**
 * This abstract class is super class for any provider - local and remote. It
 * describes basic set of operation which should be supported by implementation
 *
 */
public abstract class ServiceProvider implements ChannelOperator {
	/** Request creation for new channel from remote controller */
	public static final int CREATE_NEW_CHANNEL = 0x1;
	/** Request deletion for channel from remote controller */
	public static final int DELETE_CHANNEL = 0x2;
	/** Request closing for channel from remote controller */
	public static final int CLOSE_CHANNEL = 0x3;

	/** Constant for local service */
	public static final boolean LOCAL_PROVIDER = true;
	/** Constant for remote service */
	public static final boolean REMOTE_PROVIDER = false;
	/** Request properties for the provider */
	public static final int REQUEST_PROVIDER_PARAMETERS = 0x33;
	/** Response for properties request */
	public static final int RESPONSE_PROVIDER_PARAMETERS = 0x34;
	/** Working directory to provide to the client */
	protected static String clientWorkDir = ".";
	/** Reference to the NetIOControl object needed for communication */
	protected NetIOControl netControl = null;
	/**
	 * Table to keep all properties for the provider. It is actually merged
	 * Hashtable of local system properties (System.getProperties()) and type
	 * specific properties like system type and others
	 */
	protected Hashtable parameters = null;
	/**
	 * Flag to control current side mode ( Client/Server/Local/..)
	 */
	protected int sideMode = -1;
	/**
	 * Cumulative time of service
	 */
	protected long elapsedTime = 0;
	/**
	 * Table of channels, where data from any applications are being managed.
	 * Every application has its own channel to communicate with the service.
	 * There are a few data transfers associated with the channel like
	 * environment, output, object executor.
	 */
	protected Hashtable channels = null;
	/**
	 * Vector of channel listeners which are interested to get notice on
	 * operation with channels.
	 */
	protected Vector channelListenners = null;

	/**
	 * Created by the subclasses around netControl and started only through startNetCtlThread. A
	 * Thread can be started once, so a second start throws IllegalThreadStateException.
	 */
	protected Thread netCtlThread = null;

	/**
	 * Flag to determine is this provider was used in last action
	 */
	protected boolean usedLast = false;

	/** This method returns flag for service mode ( local or remote) */
	public abstract boolean getType();


	/**
	 * The local provider builds the table from system properties. The remote provider ignores the
	 * argument and asks the remote side for its table.
	 */
	public abstract void setProviderParameters(Hashtable ht) throws Exception;



	/**
	 * Create environment for the provider on the basis of basic Environment
	 * 
	 * @param _env
	 *            Basic Environment to clone from
	 * @param _channelId
	 *            -1 if environment is created just for service and Id of the
	 *            channel for application related Environment
	 * @return Environment to be connected to the Provider
	 */
	public abstract EnvTable createAssociatedEnv(EnvTable _env, long _channelId);

	/**
	 * Create Output for the provider with given application name.
	 * 
	 * @param appName
	 *            Application name
	 * @param _channelId
	 *            -1 if Output is created just for service and Id of the channel
	 *            for application related output
	 * @return Output to be connected to the Provider
	 * @exception FileNotFoundException
	 *                at the case of missing configuration files for Output
	 * @exception IOException
	 *                at some problems during connection of output to the target
	 */
	public abstract Output createAssociatedOutput(String appName, long _channelId) throws FileNotFoundException,
			IOException;

	/**
	 * Same as the other createAssociatedOutput, but the caller supplies the out and err streams.
	 */
	public abstract Output createAssociatedOutput(OutputStream out, OutputStream err, String appName, long _channelId)
			throws FileNotFoundException, IOException;

	/**
	 * Create Object Executor for the provider
	 * 
	 * @param _env
	 *            Environment to be connected to Object Executor
	 * @param _out
	 *            Output to be connected to Object Executor
	 * @param _channelId
	 *            -1 if Object Executor is created just for service and Id of
	 *            the channel for application related executor
	 * @return New instance to be connected to the Provider
	 */
	public abstract ObjectExecutor createAssociatedObjExecutor(EnvTable _env, Output _out, long _channelId);

	/**
	 * Return object, which is responsible for communication between controller
	 * and provider
	 */
	public NetIOControl getNetControl() {
		return netControl;
	}

	/**
	 * Return value of flag - which determines is this provider was used in last
	 * action
	 */
	public boolean wasUsedLast() {
		return usedLast;
	}

	/**
	 * Set flag, which determines is this provider used just now
	 */
	public void setUsedFlag() {
		usedLast = true;
	}

	/**
	 * Unset flag, which determines is this provider used just now
	 */
	public void unsetUsedFlag() {
		usedLast = false;
	}

	/**
	 * Send object to the remote side. It gives to service provided a
	 * possibility to send independent objects which are not associated with any
	 * channel
	 */
	public void writeObject(Object obj) throws IOException {
		if (netControl == null) {
			throw new IOException("Attempt to write object without NetIOControl initializing");
		}
		netControl.writeObject(obj);
	}

	/**
	 * Providers built without a network thread only log here, so calling this on them is harmless.
	 */
	public void startNetCtlThread() {
		if (netCtlThread == null) {
			Logger.reportException(new Exception("Thread is not initialized"));
			return;
		}
		netCtlThread.start();
	}

	/**
	 * Set common working directory for any client started by Tonga server
	 */
	public static void setClientWorkDir(String wd) {
		clientWorkDir = wd;
	}

	/**
	 * Request for new channel ID. The ID can be used to associate application
	 * with the provider by different transfers like Environment, Output, Object
	 * Executor
	 * 
	 * @return New channel Id
	 * @exception IOException
	 *                can be generated at some problems during creating
	 *                connection
	 */
	public long getNewServiseChannel() throws IOException {
		return createNewChannel();
	}

	/**
	 * Get load of the provider. It gives actual number of channel, which were
	 * associated with the provider
	 * 
	 * @returns Number of active channel, associated with the provider
	 */
	public int getWorkLoad() {
		// Counts every channel still in the table, including channels that are closing but not yet
		// deleted.
		int size;

		if (channels == null) {
			return 0;
		}
		synchronized (channels) {
			size = channels.size();
		}

		return size;
	}

	/**
	 * Add time to the cumulative elapsed time of the service.
	 */
	public void setElapsedTime(long time) {
		elapsedTime += time;
	}

	/**
	 * Return a summary time for this service.
	 */
	public long getElapsedTime() {
		// Time of deleted channels is already folded into elapsedTime by deleteChannel, so only
		// live channels are added here. For example, 100 from deleted channels plus live channels
		// at 30 and 20 gives 150. The lock keeps the set from changing during the sum.
		long channelElapsedTime = 0;
		DataChannel dc;

		if (channels == null) {
			return elapsedTime;
		}
		synchronized (channels) {
			Enumeration e = channels.keys();
			while (e.hasMoreElements()) {
				dc = (DataChannel) channels.get(e.nextElement());
				channelElapsedTime += dc.getElapsedTime();
			}

			return elapsedTime + channelElapsedTime;
		}

	}

	/**
	 * Compare provider parameter with requested. This method is used during
	 * resource allocation for application when most suitable ( local or remote)
	 * provider service should be found.
	 * 
	 * @param appParam
	 *            Hashtable with list of parameter, which can specify the most
	 *            suitable provider service.
	 * @param env
	 *            configuration environment to get some parameter from
	 *            configuration files.
	 * @param connVal
	 *            the number of channel, which provider should support at the
	 *            time of allocation.
	 * @returns Boolean flag, which is true if provider service can provide the
	 *          requested resources and false otherwise
	 */
	public boolean compareProviderParam(Hashtable appParam, EnvTable env, int connVal) {
		// The load check runs before the empty-request shortcut, so an overloaded provider is
		// refused even when nothing specific is requested. A request matches only if every key
		// matches at least one of its listed values.
		String providerValue;

		if (parameters == null) {
			return false;
		}
		if (!checkWorkLoad(env, connVal)) {
			return false;
		}
		if (appParam == null || appParam.size() == 0) {
			// With null or zero parameter we should say that any OK.
			return true;
		}
		Enumeration e = appParam.keys();

		while (e.hasMoreElements()) {
			String propName = (String) e.nextElement();
			String[] appValues = (String[]) appParam.get(propName);

			Logger.debugMessage(propName + " : " + appValues);
			Logger.debugMessage("Array:");

			for (int i = 0; i < appValues.length; i++) {
				Logger.debugMessage("value " + appValues[i]);

			} // end of for ()
		}

		// Now do the real comparing....
		Enumeration e1 = appParam.keys();

		while (e1.hasMoreElements()) {
			String propName = (String) e1.nextElement();

			Logger.debugMessage("Checking on " + propName);
			EnvObject providerParam = (EnvObject) parameters.get(propName);
			// Provider values are compared as strings, whatever type the EnvObject holds.
			providerValue = providerParam == null ? null : ArrayOps.objectToStr(providerParam.envObject);
			Logger.debugMessage("Service value " + providerValue);

			// The provider service does not contain requested properties
			// We certainly can not provide the requested service
			if (providerValue == null) {
				return false;
			}
			// Get array of parameter values to be checked
			String[] appValues = (String[]) appParam.get(propName);

			Logger.debugMessage(propName + " : " + appValues);

			// If there is no any parameter values we should think that
			// any value is OK for the request
			if (appValues == null) {
				continue;
			} // end of if ()

			int i = 0;

			// Both sides are turned into canonical host names, so an alias, short name or address
			// matches the same host. If the provider's own name cannot be resolved, the provider
			// is refused. An application value that cannot be resolved is just skipped.
			if (propName.equals("network.name") || propName.equals("canonical.network.name")) {
				// Network name resolving
				InetAddress iAdd;

				try {
					iAdd = InetAddress.getByName(providerValue);
					providerValue = iAdd.getCanonicalHostName();
				} catch (UnknownHostException e11) {
					Logger.printlnToOut("Got Exception while resolving the host name: " + e11);
					return false;
				}

				for (i = 0; i < appValues.length; i++) {
					try {
						iAdd = InetAddress.getByName(appValues[i]);

						Logger.debugMessage("Provider Name: " + providerValue + "; " + "Comparing with \""
								+ iAdd.getCanonicalHostName() + "\"");
						if (providerValue.equals(iAdd.getCanonicalHostName())) {

							break;
						}
					} catch (UnknownHostException e11) {
						Logger.printlnToOut("Got Exception while resolving the host name: " + e11);
					}

				}
			} else {
				// General case
				for (i = 0; i < appValues.length; i++) {
					Logger.debugMessage("Comparing with \"" + appValues[i] + "\"");

					// Check whether the given value matches the service
					// parameter
					if (providerValue.equals(appValues[i])) {
						// That is still OK - we found what we need for
						// that particular parameter
						break;
					}

				}
			}

			// After that continue to check the next parameter from the list

			// If there are some parameter values, but none of them
			// matched, just return false
			if ((appValues.length != 0 && i >= appValues.length)) {
				// i reaches the array length only when the loop finished without a break, which
				// means no value matched. An empty array accepts any provider value.
				return false;
			}
		}

		// Yes We checked entire list of parameters and find that
		// provider service factually can do what was requested
		return true;

	}

	/**
	 * Add new channel listener, which would be notified about different channel
	 * operations like channel creation and removing
	 */
	public void addChannelListener(ChannelListener listener) {
		// The vector is created lazily without a lock, so two first calls racing here could each
		// create one.
		if (channelListenners == null) {
			channelListenners = new Vector(5);
		}

		channelListenners.add(listener);
	}

	/**
	 * Notify every channel listener about operation with channel. Call to the
	 * Listener has Id of changing channel and Operation code this channel.
	 */
	protected void notifyChannelListener(long channelId, int chOper) {
		ChannelListener listener;
		int size = 0;

		if (channelListenners == null) {
			return;
		}
		// The lock is taken for the size and for each get, but not around the callback, so a
		// listener can run without holding the vector. Listeners added during this loop are not
		// notified in this round.
		synchronized (channelListenners) {
			size = channelListenners.size();
		}

		Logger.debugMessage("Notifying vector with size" + size);
		for (int i = 0; i < size; i++) {
			listener = null;

			synchronized (channelListenners) {
				listener = (ChannelListener) channelListenners.get(i);
			}
			Logger.debugMessage("Notifying " + listener);
			listener.notifyChannelListener(this, channelId, chOper);
		}
	}

	/**
	 * Return value of the provider property by requested parameter name
	 * 
	 * @return the property value, or null if the provider has no parameters
	 */
	public Object getChannelProperty(String pName) {
		if (parameters == null) {
			return null;
		}
		EnvObject param = (EnvObject) parameters.get(pName);
		return param == null ? null : param.envObject;
	}

	/**
	 * Check the given object in the DataChannel. This method is using by input
	 * object stream to give it to all registered ObjectReceiver of the
	 * corresponding DataChannel to dispatch it.
	 */
	public void checkChannelData(ChannelDepended rObject) {
		DataChannel dc = null;

		// Objects for a channel id that is not in the table are dropped silently.
		synchronized (channels) {
			dc = (DataChannel) channels.get(new Long(rObject.getChannelId()));
		}

		Logger.debugMessage("Object: " + rObject.toString() + " : " + dc);
		if (dc == null) {
			return;
		}
		dc.checkChannelReceivers(rObject);
	}

	/**
	 * Add certain ObjectReceiver to DataChannel, associated with requested
	 * channel. This receiver will be notified every time when any object will
	 * be received by the NetIOControl object for requested channel
	 * 
	 * @param oRcv
	 *            Reference to ObjectReceiver instance, which should be notified
	 *            about objects
	 * @param channelId
	 *            Id of channel to associate ObjectReceiver with
	 */
	public void addObjectReceiver(ObjectReceiver oRcv, long channelId) {
		if (channels == null || oRcv == null) {
			return;
		}
		DataChannel dc = null;

		synchronized (channels) {
			dc = (DataChannel) channels.get(new Long(channelId));
		}
		if (dc == null) {
			return;
		}
		synchronized (dc) {
			dc.addObjectReceiver(oRcv);
		}

	}

	/**
	 * Allocate new channel and send notification to remote side about this
	 * action
	 * 
	 * @returns new channel Id
	 * @exception IOException
	 *                or some problems with network data transfer
	 */
	public long createNewChannel() throws IOException {
		// The table is created lazily. On a remote provider the channel is announced before it is
		// put in the table, so a failed write leaves no entry behind.
		Logger.debugMessage("start createNewChannel");
		if (channels == null) {
			channels = new Hashtable(3);
		}
		DataChannel dc = new DataChannel(this);

		Logger.debugMessage("Creating new channel...");
		if (!getType()) {
			netControl.writeObject(new NetCtlTransferObj(dc.getChannelId(), CREATE_NEW_CHANNEL));
			Logger.debugMessage("Creating new channel... Writing done");
		}
		synchronized (channels) {
			channels.put(new Long(dc.getChannelId()), dc);
		}
		return dc.getChannelId();
	}

	/**
	 * Allocate new channel for requested id. This method is used by remote
	 * service side to register new channel when ID was sent by controller side
	 * 
	 * @param id
	 *            Channel Id, which should be allocated at the provider side
	 * @returns The channel Id
	 */
	public long createNewChanel(long id) {
		// Uses the id chosen by the controller side. An existing entry with the same id is
		// replaced.
		if (channels == null) {
			channels = new Hashtable(3);
		}
		DataChannel dc;

		dc = new DataChannel(this, id);

		synchronized (channels) {
			channels.put(new Long(dc.getChannelId()), dc);
		}

		return id;
	}

	/**
	 * Delete channel from table/vector. Clients just can not use this channel
	 * anymore
	 * 
	 * @param channelId
	 *            Id of channel to delete
	 */
	public void deleteChannel(long channelId) {
		if (channels == null) {
			return;
		}
		synchronized (channels) {
			// The channel's time moves into the provider total so getElapsedTime does not lose it
			// when the channel disappears.
			DataChannel dc = (DataChannel) channels.remove(new Long(channelId));
			if (dc != null) {
				elapsedTime += dc.getElapsedTime();
			}
		}
	}

	public void registerChannelThreadObject(long channelId, Object obj) {
		DataChannel dc;
		dc = getChannel(channelId);

		if (dc != null) {
			dc.registerThreadObject(obj);
		}
	}

	public void removeChannelThreadObject(long channelId, Object obj) {
		DataChannel dc;
		dc = getChannel(channelId);

		if (dc != null) {
			dc.removeThreadObject(obj);
		}
	}

	/**
	 * Send close operation about channel to the remote side
	 * 
	 * @param channelId
	 *            Id of channel for close operation
	 * @param sendObject
	 *            true if the special Object should be sent after all others
	 *            before channel close operation
	 */
	public void closeChannel(long channelId, boolean sendObject) {

		Logger.debugMessage("CLOSE: closing: " + netControl);
		
		DataChannel dc= getChannel(channelId);
		Logger.debugMessage("CLOSE: Have channel data to close: " + dc +"; id :"+ channelId );
		if (dc == null) {
			Logger.reportException(new Exception("Undefined DataChannel for id: " + channelId));
			return;
		}

		// Local channels close directly. Remote channels go through the server path, which may
		// send the closing object first.
		if (getType() == LOCAL_PROVIDER) {
			dc.closeLocalChannel();
		} // end of if ()
		else {
			dc.closeServerChannel(sendObject);
		}

	}

	/**
	 * Close the Service. Fails while some channels are still alive
	 */
	public void closeService() throws IOException {
		// A null or empty table means there is nothing to close. Any remaining channel makes this
		// throw.
		if (channels == null || channels.size() <= 0) {
			// Nothing to do
		} else {
			throw new IOException("Can not close connection. Some channels still alive : " + channels.size());
		}

	}

	/**
	 * Notify DataChannel, that all data transfers associated with the channel
	 * are done and it should be deleted
	 */
	public void notifyClearToClose(long channelId) {
		DataChannel dc = getChannel(channelId);

		if (dc != null) {
			dc.clearToClose();
		}
	}

	protected DataChannel getChannel(long channelId) {
		DataChannel channel;

		if (channels == null) {
			return null;
		} // end of if ()
		synchronized (channels) {
			channel = (DataChannel) channels.get(new Long(channelId));
		}

		return channel;

	}

	/**
	 * Check control structure - which comes from remote side. It contains
	 * Operation code, which is good digest for future processing
	 * 
	 * @param obj
	 *            Reference to the control structure
	 */
	public void checkNetCtlObject(NetCtlTransferObj obj) {
		// The base version handles only channel creation. The subclasses override this with their
		// own set of codes.
		if (obj.operationCode == CREATE_NEW_CHANNEL) {
			createNewChanel(obj.channelId);
		}
	}

	/**
	 * A negative connVal disables the check. The limit comes from FS_LOCAL_DEFAULT_WORKLOAD for
	 * local providers and from FS_<os name> for remote ones, with spaces turned into underscores
	 * and the name upper-cased; for example "Windows 2000" gives FS_WINDOWS_2000. A missing or
	 * non-numeric setting falls back to the per-OS default.
	 */
	private boolean checkWorkLoad(EnvTable env, int connVal) {
		if (connVal < 0) {
			return true;
		}
		String osName = ((String) ((EnvObject) parameters.get("os.name")).envObject).replace(' ', '_').toUpperCase();
		String topNumS;
		if (getType() == LOCAL_PROVIDER) {
			topNumS = ArrayOps.arrToStr((Object[]) env.getEnv("FS_LOCAL_DEFAULT_WORKLOAD"));
		} else {
			topNumS = ArrayOps.arrToStr((Object[]) env.getEnv("FS_" + osName.toUpperCase()));
		}

		int topNum = 0;

		if (topNumS != null) {
			try {
				topNum = Integer.parseInt(topNumS);
			} catch (NumberFormatException nfe) {
				// All desorders will be set to default value.
				topNum = checkMaxWorkLoadForOSType(osName);
			}
		} else {
			topNum = checkMaxWorkLoadForOSType(osName);
		}

		int currentLoad = channels == null ? 0 : channels.size();

		Logger.debugMessage("Top num for osName: " + topNum + " : " + osName + "; activities: " + currentLoad);
		// Refused when over connVal or when the load is between topNum and topNum + 5
		if (currentLoad > connVal || (currentLoad >= topNum && currentLoad <= topNum + 5)) {
			return false;

		}

		return true;
	}

	/**
	 * The substring tests are case-sensitive, so only upper-case names match. Windows names are
	 * tested in the order 95, 98, ME, 2000, NT. A name matching none of the listed checks gets
	 * index 0.
	 */
	private static int checkMaxWorkLoadForOSType(String osName) {
		if (osName.indexOf("WIN") != -1) {
			if (osName.indexOf("95") != -1) {
				return Defs.FS_CAPASITY_ARRAY[Defs.FS_WIN_95_INDEX];
			} else if (osName.indexOf("98") != -1) {
				return Defs.FS_CAPASITY_ARRAY[Defs.FS_WIN_98_INDEX];
			} else if (osName.indexOf("ME") != -1) {
				return Defs.FS_CAPASITY_ARRAY[Defs.FS_WIN_ME_INDEX];
			} else if (osName.indexOf("2000") != -1) {
				return Defs.FS_CAPASITY_ARRAY[Defs.FS_WIN_00_INDEX];
			} else if (osName.indexOf("NT") != -1) {
				return Defs.FS_CAPASITY_ARRAY[Defs.FS_WIN_NT_INDEX];

			} // end of else
		}

		if (osName.indexOf("LINUX") != -1) {
			return Defs.FS_CAPASITY_ARRAY[Defs.FS_LINUX_INDEX];

		} // end of if ()
		if (osName.indexOf("SOLARIS") != -1) {
			return Defs.FS_CAPASITY_ARRAY[Defs.FS_SOLARIS_INDEX];

		}

		return Defs.FS_CAPASITY_ARRAY[Defs.FS_DEFAULT_INDEX];
	}
}
