package tonga.util.svm;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Vector;

import tonga.net.io.dt.DataTransfer;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.IDGenerator;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.svm.interfaces.SVMRespondListener;
import tonga.util.tsync.ThreadsSync;

/**
 * This is SameVM connector class. This class 
 * manages connection.  
 * @see  SameVM
 * 
 */
public class SameVMConnector extends SameVM implements OutputDataBufferDumper{
	private static SameVMConnector connector = new SameVMConnector();
	private static String svmLocation=null;
	private static String svmClassPath=null;
	private static String[] cmsArr=null;
	private static String[] envArr=null;
	private static int connPort = 31801;
	private static boolean exitReceiver = false;
	private static boolean exitProcessor = false;
	private static boolean destroyUponExit = true;
	private static Hashtable outputDumpers = new Hashtable();
	private static Vector svmStatusListeners = new Vector();
	private static DataTransfer dataTransf=null;
	private static SameVM harnessSVM = null;
	protected static Vector receiveQueue = new Vector();
	private static Process svmProcess = null;
	private static Thread externVMPrsThread = null;
	private static int externVMExitValue=0;
	private static final Object STOP_PROCESSOR = new Object();
	private static Thread processorThread = null;
	protected SameVMConnector(){
	}
	/**
	 * This method gets SVM connector.
	 * @return SameVMConnector object.
	 */
	public static SameVMConnector getConnector(){
		return connector;
	}

	/**
	 * This method initialize connection to external Java VM.
	 * @param vmLocation absolute location of Java VM (like java ). 
	 * Classpath is default.
	 * @return SameVMConnector object.
	 * @exception Exception In case of failure.
	 * @see SameVMExternal
	 */
	public static SameVMConnector initConnector(String vmLocation)
		throws Exception{
		if(dataTransf == null){
			initExternalVM(vmLocation, null, 31801);
		}
		return connector;
	}

	/**
	 * This method initialize connection to external Java VM.
	 * @param vmLocation absolute location of Java VM (like java ).
	 * @param classPath classpath for external Java VM. 
	 * @return SameVMConnector object.
	 * @exception Exception In case of failure.
	 * @see SameVMExternal
	 */
	public static SameVMConnector initConnector(String vmLocation,
		                                        String classPath)
		throws Exception{
		if(dataTransf == null){
			initExternalVM(vmLocation, classPath, 31801);
		}
		return connector;
	}

	/**
	 * This method initialize connection to external Java VM.
	 * @param vmLocation absolute location of Java VM (like java ).
	 * @param classPath classpath for external Java VM.
	 * @param connPort port number on which socket is openned
	 * @return SameVMConnector object.
	 * @exception Exception In case of failure.
	 * @see SameVMExternal
	 */
	public static SameVMConnector initConnector(String vmLocation,
		                                        String classPath,
		                                        int connPort)
		throws Exception{
		if(dataTransf == null){
			initExternalVM(vmLocation, classPath, connPort);
		}
		return connector;
	}

	/**
	 * This method initialize connection to external Java VM.
	 * @param cmdStringArr array of executable line like String[] {"java", "-cpstm", argvString}
	 * @param env  environment for new process (like setenv on UNIX)
	 * @return SameVMConnector object.
	 * @exception Exception In case of failure.
	 * @see SameVMExternal
	 */
	public static SameVMConnector initConnector(String []cmdStringArr, String []env)
		throws Exception{
		if(dataTransf == null){
			initExternalVM(cmdStringArr, env);
		}
		return connector;
	}
	/**
	 * This method registers OutputDataBufferDumper object with appropriate requestId.
	 * @param reqId SVMExecRequest request Id.
	 * @param bd OutputDataBufferDumper for data accumulation and printing.
	 */
	public static void registerOutput(long reqId, 
		                              OutputDataBufferDumper bd){
		synchronized(outputDumpers){
			outputDumpers.put(new Long(reqId), 
							  new Object [] {bd, new Integer(1)});
		}
	}

	/**
	 * This method submit exec request to external SVM, which is initialised by 
	 * initial method. 
	 * @param req object of SVMExecRequest. This is request for external.
	 * @return SVMExecStatus object, which represents result of request exec. or
	 * null
	 */
	public static SVMExecStatus submitExecRequest(SVMExecRequest req)
             throws IOException{
		if(dataTransf != null && req.getVMType()){
			Logger.debugMessage("External VM: " + req.toString());
			try{
				checkSvmPrsAlive();
			} catch(Exception e){
				throw new IOException(e.toString());
			}
			dataTransf.writeObject(req);
			return null;
		}else{
			Logger.debugMessage("Harness VM: " + req.toString());
			return proceedWithObject(req);
		}

	}
	/**
	 * This method write object to DataTransfer. 
	 * @param obj object which should be submitted.
	 */
	public void writeObject(Object obj) throws IOException{
		dataTransf.writeObject(obj);
	}

	/**
	 * This runReceiver method is responsible for reading object
	 * from DataInputStream. This is special thread for receiving
	 * of objects from external VM and form queue for other method
	 * (runObjectProcessor()).
	 */
	protected static void runReceiver(){
		Object newObject;
		DataTransfer dt = dataTransf; // the connection this thread serves
		Logger.debugMessage("runReceiver: init");
		while( ! exitReceiver ){

			newObject = null;
			Logger.debugMessage("Receive object:");
			try{
				newObject = dt.readObject();
			}catch(Exception e){
				Logger.reportException(e);
				if(!(e instanceof ClassNotFoundException))
					break;
				continue;
			}
			// status 2 is a close event
			if(SVMCtlObject.class.isInstance(newObject) &&
			   ((SVMCtlObject)newObject).getStatus() == 2){
				switch( ((SVMCtlObject)newObject).getSource() ){
				case 2:
					Logger.debugMessage("runReceiver: got Defs.SVM_CLIENT: "+
					                    "closer: redirected");
					try{
						connector.writeObject(new SVMCtlObject(2, 1));
					} catch(IOException ioe){
					}
					break;
				case 3:
					destroyUponExit = false;
					Logger.debugMessage("runReceiver: got Defs.SVM_CLIENT: "+
					                    "closer: redirected");
					try{
						connector.writeObject(new SVMCtlObject(2, 1));
					} catch(IOException ioe){
					}
					break;
				default:
					Logger.debugMessage("runReceiver: got Defs.SVM_SERVER: "+
					                    "closer: closed flag set");
					exitReceiver = true;
					// the processor thread handles the close event itself
					registerReceiveInQueue(newObject);
					return; // a relaunch resets exitReceiver
				}
			}else{
				registerReceiveInQueue(newObject);
			}
		}

		Logger.debugMessage("runReceiver: shutdown");
	}

	/**
	 * This runObjectProcessor method is responsible for processing object
	 * from receiver queue. If object is SVMExecStatus object, respond listeners
	 * are notified, if object is SVMPrintWriter object, than registered output
	 * dumper is notified about data.
	 */
	protected static void runObjectProcessor(){
		Object newObject;
		Logger.debugMessage("runObjectProcessor: init");
		while( ! exitProcessor ){

			newObject = getFromReceiveQueue();
			if(newObject == STOP_PROCESSOR)
				break;
			Logger.debugMessage("Processiog object: " +newObject);
			if(SVMCtlObject.class.isInstance(newObject) &&
			   ((SVMCtlObject)newObject).getStatus() == 2){
				Logger.debugMessage("runObjectProcessor: close event");
				if(dataTransf != null)
					dataTransf.close();
				dataTransf = null;
				if(svmProcess != null){
					if( destroyUponExit ){
						svmProcess.destroy();
					}
				}
				// close() returns once the connection is gone, so a later svm relaunches
				synchronized(connector){
					exitProcessor = true;
					try{
						ThreadsSync.threadWaitInterrupt(connector);
					} catch(Exception e){
					}
				}
				break;
			}
			try{
				processReceivedObject(newObject);
			}catch(Exception e){
				Logger.reportException(e);
			}
		}

		Logger.debugMessage("runObjectProcessor: shutdown");
	}

	protected static void processReceivedObject(Object obj)
		throws Exception{
		OutputDataBufferDumper outDumper;
		if(SVMPrintWriter.class.isInstance(obj)){
			outDumper = null;
			synchronized(outputDumpers){
				if( ((DataArray)obj).getItemNumber() == -1){
					Object []objArr;
					objArr = (Object [])outputDumpers.remove(new Long(((SVMPrintWriter) obj).getChannelId()));
					if( ((Integer)objArr[1]).intValue() ==0){
						outDumper = (OutputDataBufferDumper)objArr[0];
					} else{
						outDumper = (OutputDataBufferDumper)objArr[0];
						objArr[1] = new Integer(((Integer)objArr[1]).intValue() - 1);
						outputDumpers.put(new Long(((SVMPrintWriter) obj).getChannelId()),
						                  objArr);
					}
				} else{
					outDumper = (OutputDataBufferDumper)((Object [])outputDumpers.get(
					     new Long(((SVMPrintWriter) obj).getChannelId())))[0];
				}
			}
			if(outDumper == null)
				return;
			outDumper.writeBytesFromBuffer((DataArray) obj);
		} else if(SVMExecStatus.class.isInstance(obj)){
			synchronized(svmStatusListeners){
				for(int i=0; i < svmStatusListeners.size(); i++){
					if(((SVMRespondListener)svmStatusListeners.get(i)).
					   processObject(obj) == 1)
						break;
				}
			}
		}
	}
	public static void addRespondListener(SVMRespondListener rl){
		synchronized(svmStatusListeners){
			svmStatusListeners.add(rl);
		}
	}
	public static void removeRespondListener(SVMRespondListener rl){
			synchronized(svmStatusListeners){
				svmStatusListeners.remove(rl);
			}
	}
	protected static void registerReceiveInQueue(Object obj){
		synchronized(receiveQueue){
			receiveQueue.add(obj);
		}
		try{
			ThreadsSync.threadWaitInterrupt(receiveQueue);
		} catch(InterruptedException ie){
		}
	}
	protected static Object getFromReceiveQueue(){
		int size = 0;
		Object retObj;

		while(size == 0){
			synchronized(receiveQueue){
				size = receiveQueue.size();
			}
			if(size == 0){
				ThreadsSync.startWaiting(receiveQueue);
			}

			retObj = null;
			synchronized(receiveQueue){
				if(receiveQueue.size() == 0)
					continue; // Spurious wakeup!

				retObj = receiveQueue.remove(0);
			}
			return retObj;
		}
		return null;
	}
	/**
	 * This method generates new print writer with SVMPrintWriter 
	 * functionality.
	 * @param outputId ID of output object.
	 * @param ownerId PID of output task.
	 * @param channalId TID of output task.
	 * @param outputType Type of output (like error, info, etc).
	 * @return new SVMPrintWriter object.
	 * @see SVMPrintWriter
	 */
	public PrintWriter genSVMPrintWriter(long outputId, long ownerId,
		                                 long channalId, int outputType){
		return new SVMPrintWriter(connector,
		                          outputId, ownerId, channalId,
		                          outputType);
	}
	protected static void initExternalVM(String vmLocation, 
		                               String classPath,
		                               int connPort)
		throws Exception{
		svmLocation = vmLocation;
		svmClassPath = classPath;
		SameVMConnector.connPort = connPort;
		String [] execArr = new String[] {vmLocation,
		                                 "-Djava.compiler=none",
			                         "-classpath",
			                         classPath == null ? System.getProperty("java.class.path") : classPath,
			                         "tonga.util.svm.SameVMExternal",
			                         new Integer(connPort).toString()
			                         };

		initExternalVM(execArr, new String []{});
	}
	protected static void initExternalVM(String []execArr,
				      String []env
				      )
		throws Exception{
		cmsArr=execArr;
		envArr = env;

		initSameVM(execArr, env);

		if(dataTransf==null){
			if(svmProcess != null)
				svmProcess.destroy();
			throw new Exception("Can't initialised sameVM mode.");
		}
		Thread th = new Thread(){
			public void run(){
				SameVMConnector.runReceiver();
			}
		};
		th.start();
		th = new Thread(){
				public void run(){
					SameVMConnector.runObjectProcessor();
				}
			};
		processorThread = th;
		th.start();
	}

	private static void initSameVM(String vmLocation, String classPath)
		throws Exception{
		String [] execArr = new String[] {vmLocation,
						  "-Djava.compiler=none",
						  "-classpath",
						  classPath,
						  "tonga.util.svm.SameVMExternal",
						  new Integer(connPort).toString()
						};

		initSameVM(execArr, new String [] {});
}

	private static void initSameVM(String []execArr,
				      String []env
				      )
		throws Exception{

		if(dataTransf != null){
			throw new Exception("DataTransfer is not null. Connection is alreay esteblished.");
		}
		exitReceiver = false;
		exitProcessor = false;
		destroyUponExit = true;
		Thread waitTh = new Thread(){
			public void run(){
				ServerSocket ssocket = null;
				try{
					ssocket = new ServerSocket(connPort);
					ssocket.setSoTimeout(300000);
					Socket sct = ssocket.accept();
					while( ! isLocalAddress(sct.getInetAddress()) ){
						try{
							sct.close();
						} catch(IOException ce){
						}
						sct = ssocket.accept();
					}
					dataTransf = new DataTransfer(sct.getInputStream(),
								      sct.getOutputStream()
								      );
				} catch(IOException ioe){
					Logger.reportException("Problem with openning DataTransfer:", ioe);
				}
				try{
					if(ssocket != null)
						ssocket.close();
				}catch(IOException ioe){
				}

			}};
		waitTh.start();

		try{
			ArrayOps.printArr(execArr);
			ArrayOps.printArr(env);
			svmProcess = Runtime.getRuntime().exec(execArr, env);
			ReadThread outRT = new ReadThread("SameVM OUT:", svmProcess.getInputStream());
			ReadThread errRT = new ReadThread( "SameVM ERR:", svmProcess.getErrorStream());
			outRT.start();
			errRT.start();
		} catch(Exception e){
			Logger.reportException(e);
			if(svmProcess != null)
				svmProcess.destroy();
			svmProcess = null;
			throw e;
		}
		try{
			waitTh.join(300000);
		} catch(InterruptedException ie){
		}

		if( isConnected() ){
			final Process prs = svmProcess; // a relaunch replaces svmProcess
			externVMPrsThread = new Thread(){
			    public void run(){
				try{
				    prs.waitFor();
				    externVMExitValue = prs.exitValue();
				    if( svmProcess == prs )
				    	svmProcess = null;
				}catch(Exception e){
				    Logger.reportException(e);
				}
			    }
			};
			externVMPrsThread.start();
		}
	}
	public static boolean isConnected(){
		if(dataTransf == null)
			return false;
		return true;
	}
	private static boolean isLocalAddress(InetAddress addr){
		if(addr == null)
			return false;
		if(addr.isLoopbackAddress() || addr.isAnyLocalAddress())
			return true;
		try{
			return NetworkInterface.getByInetAddress(addr) != null;
		} catch(SocketException se){
			return false;
		}
	}
	private static void checkSvmPrsAlive() throws Exception{
		if( externVMPrsThread.isAlive() )
			return;
		dataTransf.close();
		dataTransf = null;
		stopProcessor();

		if(cmsArr != null){
			initExternalVM(cmsArr,
		                       envArr);
		} else{
			initExternalVM(svmLocation,
				       svmClassPath,
				       connPort);
		}
		if(! isConnected()){
			throw new Exception("Can not restart External VM procees");
		}
		return;
	}
	/** Ends the object processor thread, if it runs, so that it reads the receive queue no more. */
	private static void stopProcessor() throws InterruptedException{
		if(processorThread != null && processorThread.isAlive()){
			registerReceiveInQueue(STOP_PROCESSOR);
			processorThread.join();
		}
	}
	public static void close(){
		try{
			if(dataTransf != null){
				connector.writeObject(new SVMCtlObject(2, 1));
				synchronized(connector){
					if(! exitProcessor)
						ThreadsSync.startWaiting(connector);
				}
			}
		} catch(Exception e){
			Logger.reportException(e);
		}
	}
	public static void constructRequestAndSubmit(){
		String clName;
		String mtName;
		boolean stat;
		Vector param;
		boolean exitVar = false, paramExit = false;
		String str;
		int num;
		// this loop reads the receive queue itself, so the object processor must not take from it
		try{
			stopProcessor();
		} catch(InterruptedException ie){
		}
		while( ! exitVar){
			System.out.println("\n\n> ");
			str = readStr();
			System.out.println("Cmd: \"" + str + '"');

			if(str == null || str.equals("exit")){
				exitVar = true;
				continue;
			}
			if(str.equals("new")){
				System.out.print("Class name: ");
				clName = readStr();

				System.out.print("Method name: ");
				mtName = readStr();

				System.out.print("is static: ");
				stat = "true".equals(readStr()) ? true : false;

				param = new Vector();
				num = 0;
				paramExit = false;
				while( ! paramExit){

					System.out.print("param " + num++ + ": ");
					str = readStr();
					if(str == null || str.equals("nopar")){
						paramExit = true;
						continue;
					}
					param.add(str);
				}
				long id = IDGenerator.generateID();
				System.out.println("component with id: " + id);
				registerOutput(id, new OutputDataBufferDumper(){ // the component's output goes to the console
					public int writeBytesFromBuffer(DataArray da) throws IOException{
						if(da.getItemNumber() > 0)
							System.out.print(new String((char [])da.getDataArray(), 0, da.getItemNumber()));
						return 0;
					}});
				try{
					getConnector().submitExecRequest(new SVMExecRequest(1,
                                                "",
						 clName, mtName, stat,
						 param,  id, 0L, 0L, id));

					while( true ){
						Object obj = getFromReceiveQueue();
						Logger.debugMessage("Got from SVM: " + obj.toString());
						if(SVMExecStatus.class.isInstance(obj) &&
						   id == ((SVMExecStatus)obj).requestId ){
							if( ((SVMExecStatus)obj).execResCode != 2){
								System.out.println("component prep: " + id +
									   " prep error code: " + ((SVMExecStatus)obj).execResCode +
									   " prep error: " + ((SVMExecStatus)obj).execRes);
								break;
							}
							System.out.println("component " + id + " is ready");
							getConnector().submitExecRequest(new SVMExecRequest(4, id,
									   0L, true));
						}

						if(SVMPrintWriter.class.isInstance(obj)){
							((SVMPrintWriter)obj).dumpData(getConnector());
						}
					}
				}catch(Exception e){
					Logger.reportException(e);
				}
			}
		}
	}
	public int writeBytesFromBuffer(DataArray da) throws IOException{
		try{
			processReceivedObject(da);
		}catch(Exception e){
				throw new IOException(e.toString());
		}

		if(da.getItemNumber() == -1){
			Logger.debugMessage("Done with output: "+da);
		}
		return 0;
	}
	public static String readStr(){
		try{
			byte[] inArr = new byte[256];
			int res = System.in.read( inArr, 0, 256);
			if(res <= 0)
				return null;
			return new String(inArr, 0, res - 1);
		}catch(IOException e){
		}
		return null;
	}
	public static void main(String [] argv){

		String [] execArr = new String[] {"/export/SQE/jdk1.4.1/solaris-sparc/bin/java",
		                                 "-cp",
                     "/net/buildhost.example/u0/tools/ws/dtonga/others/tonga-2.0-junit/classes",
			                         "tonga.util.svm.SameVMExternal"
			                         };
		try{
		initConnector(execArr, new String [] {"DISPLAY=display.example:0", "HOME=/home/tester", "LANG=C"});
		} catch(Exception e){ Logger.reportException(e); System.exit(1);}
			constructRequestAndSubmit();

		try{
			getConnector().writeObject(new SVMCtlObject(2));
		}catch(Exception e){
			Logger.reportException(e);
		}
	}
}
