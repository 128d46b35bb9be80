package tonga.ctl.srv;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import tonga.ctl.srv.interfaces.ChannelListener;
import tonga.net.io.NetCtlTransferObj;
import tonga.net.io.NetIOControl;
import tonga.net.io.interfaces.NetCtlPkgReceiver;
import tonga.util.env.EnvObject;
import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableSvr;
import tonga.util.logger.Logger;
import tonga.util.objexec.RemoteObjExec;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.ServerOutput;
import tonga.util.output.interfaces.Output;
import tonga.util.tsync.ThreadsSync;

/**
 * This class represents remote implementation of service provider. It is the
 * wrapper class, which holds network connection, data channels and controls
 * different network operations
 */
class ServiceProviderRemote extends ServiceProvider implements NetCtlPkgReceiver {
	/**
	 * Set once the parameter response arrives. compareProviderParam blocks until then.
	 */
	private boolean useful = false;

	/**
	 * Default constructor
	 * 
	 * @param _ctl
	 *            NetIOControl for communication with remote service
	 */
	public ServiceProviderRemote(NetIOControl _ctl) throws Exception {
		sideMode = ServiceSideControl.getSideMode();
		netControl = _ctl;
		// Registered before the parameter request is written, so the response has a receiver once
		// the network thread runs.
		netControl.addNetCtlPkgReceiver(this);
		netControl.registerChannelOperator(this);
		netCtlThread = new Thread(netControl);

		setProviderParameters(null);
	}

	public void setProviderParameters(Hashtable ht) throws Exception {
		// The argument is ignored. Parameters arrive later through RESPONSE_PROVIDER_PARAMETERS,
		// and the request uses channel 0.
		netControl.writeObject(new NetCtlTransferObj(0L, REQUEST_PROVIDER_PARAMETERS));
	}

	/**
	 * Mark the service as remote (return false)
	 */
	public boolean getType() {
		return REMOTE_PROVIDER;
	}

	/**
	 * Create associated environment for the remote channel. It creates an
	 * EnvTableSvr for the channel and registers it as object receiver of the
	 * channel
	 * 
	 * @param _env
	 *            Initial environment to be cloned
	 * @param _channelId
	 *            -1 if environment is created just for service and Id of the
	 *            channel for application related Environment
	 * @return Environment for the channel
	 */
	public EnvTable createAssociatedEnv(EnvTable _env, long _channelId) {
		if (_channelId == -1L) {
			return null;
		}
		EnvTableSvr env = new EnvTableSvr(_env, this, _channelId, REMOTE_PROVIDER);

		env.setInitParam(parameters);
		// Registered as a receiver so objects for this channel reach the environment.
		addObjectReceiver(env, _channelId);
		return env;
	}

	/**
	 * Create Output for the remote service and requested channel. In contrast
	 * of local service for the case of remote service created associated output
	 * is just proxy to output on server side - which gives output to the
	 * requested client
	 * 
	 * @param appName
	 *            Name of the application to be associated with Output
	 * @param _channelId
	 *            -1 if Output is created just for service and Id of the channel
	 *            for application related output
	 * @return Output to be connected to the Provider
	 */
	public Output createAssociatedOutput(String appName, long _channelId) throws FileNotFoundException,
			IOException {
		ServerOutput output;
		if (_channelId == -1L) {
			return null;
		}
		output = new ServerOutput(appName, this, _channelId);

		addObjectReceiver(output, _channelId);
		return output;
	}

	/**
	 * Not supported - always returns null
	 */
	public Output createAssociatedOutput(OutputStream out, OutputStream err, String appName, long _channelId)
			throws FileNotFoundException {
		return null;
	}

	/**
	 * Create object for execution the requested object on the base of the given
	 * environment and output objects
	 * 
	 * @param _env
	 *            Environment to be associated with created object executor
	 * @param _out
	 *            Output to be associated with created object executor
	 * @param _channelId
	 *            -1 if object executor is created just for service and Id of
	 *            the channel for application related executor
	 * @return Object executor which will perform all necessary operation in on
	 *         remote side of service
	 */
	public ObjectExecutor createAssociatedObjExecutor(EnvTable _env, Output _out, long _channelId) {
		RemoteObjExec objExec = null;

		if (_channelId == -1L) {
			return null;
		} // end of if ()
		objExec = new RemoteObjExec(_out, _env, this);
		objExec.setChannelId(_channelId);
		addObjectReceiver(objExec, _channelId);
		return objExec;

	}

	/**
	 * Compare the given parameters with parameters, which were requested
	 * from remote side. Sometime we should wait while response to this request
	 * will come from remote side and that is why we need to use
	 * ThreadsSync.startWaiting.
	 */
	public boolean compareProviderParam(Hashtable parameters, EnvTable env, int cVal) {
		// The parameter name hides the field. Here "parameters" is the application's request,
		// passed on to the base class as appParam.
		if (useful == false) {
			Logger.debugMessage("Lets wait ");
			ThreadsSync.startWaiting(this);
		}
		return super.compareProviderParam(parameters, env, cVal);
	}

	/**
	 * Process control object, which came from remote side. Control object
	 * actually contains operation code, flag, channel Id and some optional
	 * object
	 * 
	 * @param obj
	 *            Control object, which came from remote side
	 */
	public void checkNetCtlObject(NetCtlTransferObj obj) {

		Logger.debugMessage("Got NetCtlTransferObj: " + obj);
		if (obj.operationCode == RESPONSE_PROVIDER_PARAMETERS && obj.obj != null) {
			// The received table replaces the local one, and provider.type is overwritten so a
			// match on it sees "remote".
			parameters = (Hashtable) obj.obj;
			parameters.put("provider.type", new EnvObject("remote"));
			useful = true;
			try {
				Logger.debugMessage("Go thread: ");
				// Wakes the thread blocked in compareProviderParam. An interruption here is
				// ignored.
				ThreadsSync.threadWaitInterrupt(this);
			} catch (InterruptedException ie) {
			}
		} // end of if ()

		if (obj.operationCode == CLOSE_CHANNEL) {
			// Listeners hear of the close (code 42) before the channel is told it may close.
			notifyChannelListener(obj.channelId, ChannelListener.CHANNEL_DELETED);

			notifyClearToClose(obj.channelId);

		}
	}

	/**
	 * Close the remote provider and NetIOControl
	 */
	public void closeService() throws IOException {
		super.closeService();
		// Throws before touching the socket if channels are still alive.
		netControl.closeSocket(true);
	}
}
