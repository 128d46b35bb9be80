/*
 * Carries the outcome of a request back to the sender: the request id, a result code and an
 * optional result object. writeObject packs them and readObject unpacks them in the same order:
 * result object, request id, code.
 */
package tonga.util.svm;

import java.io.IOException;

import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

public class SVMExecStatus implements Serializable {
	public long requestId = 0;

	/**
	 * Stays -1 when the no-arg constructor is used and nothing has been unpacked yet.
	 */
	public int execResCode = -1;
	
	/**
	 * SameVM puts the exception or error text here when a step fails.
	 */
	public Object execRes = null;

	public SVMExecStatus() {}

	public SVMExecStatus(int execCode, long requestId) {
		this.requestId = requestId;
		execResCode = execCode;
	}
	
	public SVMExecStatus(int execCode, Object execRes, long requestId) {
		this.requestId = requestId;
		this.execRes = execRes;
		execResCode = execCode;
	}

	public void writeObject(ObjectOutputStream out) throws IOException { //pack data
		out.getObjectTransferControl().writeObject(execRes);
		out.writeObjLong(requestId);
		out.writeObjInt(execResCode);
    }
	
	public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException { //unpack data
		execRes = in.getObjectTransferControl().readObject();
		requestId = in.readObjLong();
		execResCode  = in.readObjInt();
	}
	
	public String toString() {
		return "SVMExecStatus: REq Id: " + requestId + " Exit code: " + execResCode + "; object: " + (execRes!= null? execRes.toString() : null); 
	}
}
