/*
 * Carries a request to run a named method of a named class: the command index, the request,
 * output, error and channel ids, and a Vector holding the class path, class name, method name,
 * static flag and call arguments. The sender builds it and writeObject packs it. On the receiving
 * side readObject unpacks the same fields in the same order and then inserts two print writers,
 * one for output and one for error, at the head of the argument list. The getters read the Vector
 * by the fixed index constants, so on an unpacked request getArgsObjects and getArgsClasses list
 * those two writers first.
 */
package tonga.util.svm;

import java.io.IOException;
import java.util.Vector;

import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;
import tonga.util.logger.Logger;

public class SVMExecRequest implements Serializable {
	/**
	 * Fixed positions in execParams: four header entries, then arguments from index 4.
	 * getArgsObjects and getArgsClasses size their arrays as the Vector size minus ARGV_INDEX, so
	 * the Vector must hold at least the four header entries.
	 */
	protected static final int CLASSPATH_INDEX   = 0;
	protected static final int  CLASSNAME_INDEX  = 1;
	protected static final int  METHOD_INDEX     = 2;
	protected static final int  STATIC_INDEX     = 3;
	protected static final int ARGV_INDEX        = 4;
	
	private long requestId = 0;
	private long outputId  = 0;
	private long errorId   = 0;
	private long channalId = 0;
	
	/**
	 * Not packed by writeObject, so an unpacked request keeps the value it had before readObject,
	 * which is true after the no-arg constructor.
	 */
	private boolean vmType = true;
	
	private int execCommandIndex = -1;
	/**
	 * Null until an argument-taking constructor or readObject sets it; the getters that read it
	 * throw SVMObjectAccessException while it is null.
	 */
	private Object execParams = null;


	public SVMExecRequest() { }
	
	public SVMExecRequest(int cmdIndex, long requestId, boolean vmtype) {
		this.vmType = vmtype;
		execCommandIndex = cmdIndex;
		this.requestId = requestId;
	}

	/**
	 * Here the output and error ids both default to the request id.
	 */
	public SVMExecRequest(int cmdIndex, long requestId, long channalId, boolean vmtype) {
		this.vmType = vmtype;
		execCommandIndex = cmdIndex;
		this.requestId = requestId;
		this.channalId = channalId;
		this.errorId = this.outputId = requestId;
	}
	
	public SVMExecRequest(int cmdIndex, String classPath, String className, String methodName,
						  boolean isStatis, Vector args, 
						  long requestId, long outputId, long errorId, long channalId) {
		this(cmdIndex, classPath, className, methodName, isStatis, args, 0, 
			 requestId, outputId, errorId, channalId, true);
	}
	
	/**
	 * Copies args from index fromPos onward. For example, args [a, b, c] with fromPos 1 give
	 * execParams [classPath, className, methodName, isStatis, b, c]; a null or empty args leaves
	 * only the four header entries.
	 */
	public SVMExecRequest(int cmdIndex, String classPath, String className, String methodName,
						  boolean isStatis, Vector args, int fromPos,
						  long requestId, long outputId, long errorId, long channalId, boolean vmtype) {
		this.vmType = vmtype;
		this.requestId = requestId;
		this.channalId = channalId;
		this.outputId = outputId;
		this.errorId = errorId;
		execCommandIndex = cmdIndex;
		
		Vector execParams = new Vector();
		execParams.add(classPath);
		execParams.add(className);
		execParams.add(methodName);
		execParams.add(new Boolean(isStatis));
		Logger.debugMessage("SVMExecRequest::SVMExecRequest: " + (args != null ? args.size() : 0));
		if(args != null && args.size() != 0) {
			for(int i = fromPos; i < args.size(); i++) {
				execParams.add(args.get(i));
			}
		}
		this.execParams = execParams;
	}

	public boolean getVMType() {
		return vmType;
	}
	
	public String getClassPath() throws SVMObjectAccessException {
		if(execParams == null) throw new SVMObjectAccessException("Class path is not available");
		return (String) ((Vector) execParams).get(CLASSPATH_INDEX);
	}
	
	public String getClassName() throws SVMObjectAccessException {
		if(execParams == null) throw new SVMObjectAccessException("Class name is not available");
		return (String) ((Vector) execParams).get(CLASSNAME_INDEX);
	}
	
	public String getMethodName() throws SVMObjectAccessException {
		if(execParams == null) throw new SVMObjectAccessException("Method name is not available");
		return (String) ((Vector) execParams).get(METHOD_INDEX);
	}
	
	public boolean isStatic() throws SVMObjectAccessException {
		if(execParams == null) throw new SVMObjectAccessException("static/non static info is not available");
		return ((Boolean) ((Vector) execParams).get(STATIC_INDEX)).booleanValue();
	}
	
	public Object[] getArgsObjects() throws SVMObjectAccessException {
		if(execParams == null) throw new SVMObjectAccessException("Arguments are not available");
		Object[] retArr = new Object[((Vector) execParams).size() - ARGV_INDEX];
		for(int i = ARGV_INDEX; i < ((Vector) execParams).size(); i++) {
			retArr[i-ARGV_INDEX] = ((Vector) execParams).get(i);
		}
		return retArr;
	}
	
	/**
	 * Reports the class of each argument. An SVMPrintWriter is reported as its direct superclass,
	 * PrintWriter, and a null argument is reported as the String[] class.
	 */
	public Class[] getArgsClasses() throws SVMObjectAccessException {
		if(execParams == null) throw new SVMObjectAccessException("Arguments classes are not available");
		Logger.debugMessage("SVMExecRequest:getArgsClasses: " + ((Vector) execParams).size() + " : " + ARGV_INDEX);
		Class[]  retArr = new Class[((Vector) execParams).size() - ARGV_INDEX];
		for(int i = ARGV_INDEX; i < ((Vector) execParams).size(); i++) {
			Object obj = ((Vector) execParams).get(i);
			Logger.debugMessage("Argument object " + i + ": " + obj);
			if(SVMPrintWriter.class.isInstance(obj)) retArr[i-ARGV_INDEX] = obj.getClass().getSuperclass();
			else retArr[i-ARGV_INDEX] = obj==null? (new String[0]).getClass() : obj.getClass();
		}
		return retArr;
	}
	
	public Object getTransObject() throws SVMObjectAccessException {
		if(execParams == null) throw new SVMObjectAccessException("Vector is not defined");
		return execParams;
	}
	
	public long getRequestId() {
		return requestId;
	}
	
	public long getChannelId() {
		return channalId;
	}
	
	public int getCommandIndex() {
		return execCommandIndex;
	}

	/**
	 * The field order here must match readObject exactly; vmType is not written.
	 */
	public void writeObject(ObjectOutputStream out) throws IOException { //pack data
		out.getObjectTransferControl().writeObject(execParams);
		out.writeObjLong(requestId);
		out.writeObjLong(channalId);
		out.writeObjLong(outputId);
		out.writeObjLong(errorId);
		out.writeObjInt(execCommandIndex);
    }
	
	public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException { //unpack data
		execParams = in.getObjectTransferControl().readObject();
		requestId  = in.readObjLong();
		channalId  = in.readObjLong();
		outputId   = in.readObjLong();
		errorId    = in.readObjLong();
		execCommandIndex  = in.readObjInt();
		// Runs only after all fields are read, because the writers are built from outputId,
		// errorId, requestId and channalId.
		generateOutputHandlers();
	}

	private void generateOutputHandlers() {  // called during unpacking
		generateOutputHandlers(SameVMExternal.getSameVM());
	}
	
	public void generateOutputHandlers(SameVM sameVM) {
		// Inserts the output writer (type 1) at ARGV_INDEX and the error writer (type 2) right
		// after it, which moves the original arguments two places along. Calling this twice
		// inserts a second pair.
		if(execParams == null) return;
		((Vector) execParams).add(ARGV_INDEX, 
								  (Object) sameVM.genSVMPrintWriter(outputId, requestId, channalId, 1));
		((Vector) execParams).add(ARGV_INDEX+1, 
								  (Object) sameVM.genSVMPrintWriter(errorId, requestId, channalId, 2));
	}
	
	public String toString() {
		String ret = "id: " + requestId + " vmType: " + vmType  +" execCommandIndex: " + execCommandIndex;
		// Lists every Vector entry, header entries included, and prints null entries as null.
		if(execParams != null && Vector.class.isInstance(execParams)) {
			for(int i = 0; i < ((Vector) execParams).size(); i++) {
				Object obj = ((Vector) execParams).get(i);
				ret += " " + (obj != null? obj.toString() : null);
			}
		}
		return ret;
	}
}
