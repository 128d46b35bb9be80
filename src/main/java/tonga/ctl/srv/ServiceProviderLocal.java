package tonga.ctl.srv;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import tonga.ctl.srv.interfaces.ChannelListener;
import tonga.ctl.srv.interfaces.Defs;
import tonga.net.io.NetCtlTransferObj;
import tonga.net.io.NetIOControl;
import tonga.net.io.interfaces.NetCtlPkgReceiver;
import tonga.util.env.EnvObject;
import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableCln;
import tonga.util.env.EnvTableSvr;
import tonga.util.logger.Logger;
import tonga.util.misc.HostNameResolver;
import tonga.util.objexec.ClientObjExec;
import tonga.util.objexec.LocalObjExec;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.ClientOutput;
import tonga.util.output.LocalOutput;
import tonga.util.output.interfaces.Output;

/**
 * This class represents local implementation of service provider, which expose
 * service for the same machine as system service
 */
class ServiceProviderLocal extends ServiceProvider implements NetCtlPkgReceiver {
	/**
	 * There is no network control here, so parameters come from system properties only and no
	 * network thread exists.
	 */
	public ServiceProviderLocal() throws Exception {
		sideMode = ServiceSideControl.getSideMode();
		setProviderParameters(null);
	}

	public ServiceProviderLocal(NetIOControl _ctl, Hashtable initProp) throws Exception {
		sideMode = ServiceSideControl.getSideMode();
		netControl = _ctl;
		setProviderParameters(initProp);
		// Side modes 4 and 1 are the ones labelled "server" in setProviderParameters. In those
		// modes no receiver is registered and no thread is created.
		if (ServiceSideControl.getSideMode() != Defs.SERVER_INIT_MODE
				&& ServiceSideControl.getSideMode() != Defs.SERVER_SIDE_MODE
				&& netControl != null) {
			netControl.addNetCtlPkgReceiver(this);
			netControl.registerChannelOperator(this);
			netCtlThread = new Thread(netControl);
		}
	}


	/**
	 * A given initProp table is filled in place. System properties then overwrite any of its keys
	 * with the same name.
	 */
	public void setProviderParameters(Hashtable initProp) throws Exception {

		// It just creates parameters tables using system properties
		// Few new parameters are based basic system properties
		if (initProp != null) {
			parameters = initProp;
		} else {
			parameters = new Hashtable();
		}

		Hashtable sysProp = System.getProperties();

		// We have loaded all System properties
		Enumeration e = sysProp.keys();

		while (e.hasMoreElements()) {
			String varName = (String) e.nextElement();

			parameters.put(varName, new EnvObject(sysProp.get(varName)));
		}

		parameters.put("provider.type", new EnvObject("local"));
		// A ":" path separator marks unix; anything else is taken as win.
		parameters.put(
				"os.type",
				new EnvObject(System.getProperty("path.separator").equals(":") ? "unix" : "win"));

		// Collect network related information to parameters list
		InetAddress local;
		// getLocalHost may throw UnknownHostException, which leaves the constructor through its
		// throws clause.
		local = InetAddress.getLocalHost();
		parameters.put("network.name", new EnvObject(local.getCanonicalHostName()));
		parameters.put("canonical.network.name",
				new EnvObject(HostNameResolver.getCanonicalHostName().toLowerCase()));
		parameters.put("network.address", new EnvObject(local.getHostAddress()));
		// Takes clientWorkDir as it is now. A later setClientWorkDir call does not change this
		// entry.
		parameters.put("client.work.dir", new EnvObject(clientWorkDir));

		if (ServiceSideControl.getSideMode() == Defs.SERVER_INIT_MODE
				|| ServiceSideControl.getSideMode() == Defs.SERVER_SIDE_MODE) {
			parameters.put("side.type", new EnvObject("server"));
		} else {
			parameters.put("side.type", new EnvObject("client"));
		}

	}



	/**
	 * Return flag which determines that this is local provider service
	 */
	public boolean getType() {
		return LOCAL_PROVIDER;
	}

	/**
	 * 
	 * @param _env
	 *            Basic Environment to clone from
	 * @param _channelId
	 *            -1 if environment is created just for service and Id of the
	 *            channel for application related Environment
	 * @return Environment to be connected to the Provider
	 */
	public EnvTable createAssociatedEnv(EnvTable _env, long _channelId) {
		EnvTable env;
		// Modes 4, 1 and 3 build server-side objects. In mode 1 the environment does not get the
		// provider parameters.
		if (ServiceSideControl.getSideMode() == Defs.SERVER_INIT_MODE
				|| ServiceSideControl.getSideMode() == Defs.SERVER_SIDE_MODE
				|| ServiceSideControl.getSideMode() == Defs.CLIENT_INIT_MODE) {
			env = new EnvTableSvr(_env, this, _channelId, LOCAL_PROVIDER);
			if (ServiceSideControl.getSideMode() != Defs.SERVER_SIDE_MODE) {
				env.setInitParam(parameters);
			}
		} else {
			// The client side builds objects only for real channels, never for the service itself
			// (-1).
			if (_channelId == -1L) {
				return null;
			}

			env = new EnvTableCln(this, _channelId);
		}

		return env;
	}

	/**
	 * @param appName
	 *            Application name
	 * @param _channelId
	 *            -1 if Output is created just for service and Id of the channel
	 *            for application related output
	 * @return Output to be connected to the Provider
	 */
	public Output createAssociatedOutput(String appName, long _channelId) throws FileNotFoundException,
			IOException {
		Output output;
		if (ServiceSideControl.getSideMode() == Defs.SERVER_INIT_MODE
				|| ServiceSideControl.getSideMode() == Defs.SERVER_SIDE_MODE
				|| ServiceSideControl.getSideMode() == Defs.CLIENT_INIT_MODE) {
			output = new LocalOutput(appName, this, _channelId);
		} else {
			if (_channelId == -1L) {
				return null;
			}

			output = new ClientOutput(this, _channelId);
		}

		return output;
	}

	public Output createAssociatedOutput(OutputStream out, OutputStream err, String appName, long _channelId)
			throws FileNotFoundException, IOException {
		Output output;
		if (ServiceSideControl.getSideMode() == Defs.SERVER_INIT_MODE
				|| ServiceSideControl.getSideMode() == Defs.SERVER_SIDE_MODE
				|| ServiceSideControl.getSideMode() == Defs.CLIENT_INIT_MODE) {
			output = new LocalOutput(out, err, appName, this, _channelId);
		} else {
			if (_channelId == -1L) {
				return null;
			}

			output = new ClientOutput(this, _channelId);
		}

		return output;
	}

	/**
	 * @param _env
	 *            Environment to be connected to Object Executor
	 * @param _out
	 *            Output to be connected to Object Executor
	 * @param _channelId
	 *            -1 if Object Executor is created just for service and Id of
	 *            the channel for application related executor
	 * @return New instance to be connected to the Provider
	 */
	public ObjectExecutor createAssociatedObjExecutor(EnvTable _env, Output _out, long _channelId) {
		ObjectExecutor objExec;

		if (ServiceSideControl.getSideMode() == Defs.SERVER_INIT_MODE
				|| ServiceSideControl.getSideMode() == Defs.SERVER_SIDE_MODE
				|| ServiceSideControl.getSideMode() == Defs.CLIENT_INIT_MODE) {
			objExec = new LocalObjExec(_out, _env, this);
		} else {
			if (_channelId == -1L) {
				return null;
			} // end of if ()

			objExec = new ClientObjExec(_out, _env, this);
			((ClientObjExec) objExec).setChannelId(_channelId);
			// Registering the executor as a receiver lets objects arriving on its channel reach
			// it.
			addObjectReceiver((ClientObjExec) objExec, _channelId);
		}

		return objExec;
	}

	/**
	 * Process control structure comming from remote server command control.
	 * Handled operation codes: close service (666), CLOSE_CHANNEL,
	 * CREATE_NEW_CHANNEL, REQUEST_PROVIDER_PARAMETERS
	 * 
	 * @param obj
	 *            the network transfer object containing command
	 */
	public void checkNetCtlObject(NetCtlTransferObj obj) {
		// Code 666 asks for shutdown. If channels are still alive, closeService throws, and the
		// failure is only logged.
		if (obj.operationCode == NetIOControl.CLOSE_CONNECTION) {
			try {
				closeService();
			} catch (IOException ioe) {
				Logger.reportException(ioe);
			}
			return;
		}

		if (obj.operationCode == CLOSE_CHANNEL) {
			Logger.debugMessage("Deleting channel");
			// CLOSE_CHANNEL only informs listeners, with operation code 42; the channel stays in
			// the table here.
			notifyChannelListener(obj.channelId, ChannelListener.CHANNEL_DELETED);

			return;
		} // end of if ()

		if (obj.operationCode == CREATE_NEW_CHANNEL) {
			createNewChanel(obj.channelId);
			notifyChannelListener(obj.channelId, ChannelListener.CHANNEL_ADDED);
			return;
		} // end of if ()

		if (obj.operationCode == REQUEST_PROVIDER_PARAMETERS) {
			Logger.debugMessage("Sending param request");
			NetCtlTransferObj ncto = new NetCtlTransferObj(obj.channelId, RESPONSE_PROVIDER_PARAMETERS);

			// The whole parameters table is sent as the response, on the same channel id as the
			// request.
			ncto.obj = parameters;
			try {
				netControl.writeObject(ncto);
			} catch (IOException ioe) {
				Logger.reportException(ioe);
			}
			return;
		} // end of if ()

	}

	/**
	 * Close this local provider and underlying NetIOControl
	 */
	public void closeService() throws IOException {
		// Without netControl this does nothing, even while channels remain.
		if (netControl != null) {
			super.closeService();
			netControl.closeSocket(false);
		}

	}
}
