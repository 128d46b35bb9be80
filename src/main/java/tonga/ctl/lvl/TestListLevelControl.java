/*
 * Builds the test list. The constructor parses the list file as tree type 3 and recreates the
 * "testlist" work directory. prepareToRun installs a TestListExecutor with this object as callback
 * listener, so checkExecItem decides each statement. That callback inlines "." include files and
 * turns other exec statements into TestListStatment entries checked against the shared TestList,
 * collecting rejected and filtered ones. run executes the tree, marks tests and applies the
 * optional map file. printOutBadTests writes the collected entries beside the work directory.
 */
package tonga.ctl.lvl;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import tonga.ctl.srv.ServiceProvider;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.FileOps;
import tonga.util.objexec.TestListExecutor;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.EnvParser;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.TestListStatment;
import tonga.util.parser.ltree.CommandTreeStorage;
import tonga.util.testlist.BadTestListEntryException;
import tonga.util.testlist.TestExcludedException;
import tonga.util.testlist.TestList;

public class TestListLevelControl extends LevelControl{
    
    private String testlistName = null;
    private String mapFile = null;
    /**
     * Each entry is a BadTestListEntryException carrying its TestListStatment, which may be null.
     * printOutBadTests writes these entries and then nulls this field.
     */
    private Vector badTests = new Vector();
    /**
     * Each entry is a TestExcludedException carrying its statement, written to testlist.filtered
     * and then nulled.
     */
    private Vector filteredTests = new Vector();
    private Hashtable expectedResults = new Hashtable();
    private boolean tongaBhv = false;

    public TestListLevelControl(String _levelInitName,
				String _levelWorkDir, 
				LevelControl parent,
				String _mapFile,
				boolean harnessType) throws Exception{

	// The level name is fixed, so the work directory is always <_levelWorkDir>/testlist.
	levelName = "testlist";

	levelInitDirName = _levelInitName;
	levelWorkDirName = _levelWorkDir+"/"+levelName;
	levelEnvTable = parent.getEnvTable();
	mapFile = _mapFile;
	tongaBhv  = harnessType;

	// The list path is taken relative to the current directory; a missing file aborts
	// construction.
	File cfgFile = getTestListFile(levelInitDirName);

	if(cfgFile == null){
	 throw new FileNotFoundException(
				       "Test list file was not found: "+
					       levelInitDirName);
	}
	EnvParser parser = new EnvParser(cfgFile,
		       	                harnessType);
	levelCmdTree = parser.parseIt(3);

	// The parent's function map is shared and extended with functions defined in the list file.
	levelFunctionMap = parent.getFunctionMap();
	mergeFunctionMaps(parser.getFunctionMap());

	levelCmdTree.printOutTree(Logger.getOutStream());

	testlistName = _levelInitName;

	prepareFSToRun();
    }

    public Thread prepareToRun(ServiceProvider sp)throws Exception{
	Thread th = super.prepareToRun(sp);
	// Replaces the executor set by LevelControl, so callbacks reach checkExecItem.
	levelExecutor = new TestListExecutor(levelOutput,levelEnvTable,sp);
	levelExecutor.addCallBackListener(this);
	return th;
    }

    protected void postEnvInit()throws Exception{
	levelEnvTable.setEnvWithAccessCheck("testlist.name", testlistName,
					    EnvTable.R_ACCESS);
    }

    /**
     * The tree runs first, and TestList marking and map updates happen only if it completes. Each
     * cleanup step is then guarded separately so all three are attempted.
     */
    public void run(){
	try{
	    levelCmdTree.executeTree(levelExecutor);
	    TestList.getTestList().markTests();
	    updateTestlistWithMaps();
	}catch(Exception e){
	    Logger.reportException(e);
	}
	try{
	    levelSrvProvider.closeChannel(levelChannelId,true);
	}catch(Exception e){
	    Logger.reportException(e);
	}
	try{
	    levelOutput.close();
	}catch(Exception e){
	    Logger.reportException(e);
	}
	try{
	    levelEnvTable.close();
	}catch(Exception e){
	    Logger.reportException(e);
	}
    }

    /**
     * START_EXEC continues. Every other path returns ABORT_STAT_EXECUTION, except a failed
     * include, so list statements are consumed here rather than executed.
     */
    public long checkExecItem(LangComponent component, int execPoint){
	if(execPoint == ObjectExecutor.START_EXEC) return ObjectExecutor.CONTINUE_EXECUTION;

	if(ExecStatment.class.isInstance(component)){

	    // The module name "." marks an include. Its first adjusted parameter is the file name, and
	    // the file is parsed with the same tree type and substituted in place of the statement.
	    if (((ExecStatment)component).getModuleName().equals(".")){

		String fileName = null;
		try{
		    fileName=((ExecStatment)component).getAjustedParam(levelEnvTable)[0];
		    File cfgFile = getFile(fileName, null, null);
 		    if(cfgFile == null){
			throw new FileNotFoundException(
					"File was not found: "+
					fileName);
		    }
		    EnvParser parser = new EnvParser(cfgFile);
		    CommandTreeStorage tmpStorage = 
		    parser.parseIt(levelCmdTree.getType());
		    levelCmdTree.substitute(component, tmpStorage);
		    return ObjectExecutor.ABORT_STAT_EXECUTION;
		}catch(Exception e){
		    // Exit status 107 is set and the whole config execution is aborted.
		    levelEnvTable.setExitStat(new Integer(107));
		    Logger.reportError("ERROR: unable to parse included file: "+fileName);
		    Logger.reportException(e);
		    return ObjectExecutor.ABORT_CFG_EXECUTION;
		}
	    }else{
		// Exec statements with a reference variable are skipped without being added.
		if(((ExecStatment)component).getRefVar() == null){
		    TestListStatment testStat = null;
		    try{
			testStat = new TestListStatment((ExecStatment)component);
			// Attaches the component list taken from the TestListExecutor before the entry is
			// checked.
			testStat.setTestCommandStorage(
			            ((TestListExecutor)levelExecutor).getComponentListAndReset());

			TestList.getTestList().checkComponent(testStat,
							      levelEnvTable);
			testStat.printOutTree(Logger.getOutStream());

		    }catch(BadTestListEntryException bte){
			bte.addObj(testStat);
			badTests.add(bte);
			Logger.reportWarning("Test "+
					 ((ExecStatment)component).getModuleName()+
              		  " will not be added to list: "+bte);
		    }catch(TestExcludedException tee){
			tee.addObj(testStat);
			filteredTests.add(tee);
			Logger.reportWarning("Test "+
					 ((ExecStatment)component).getModuleName()+
              		  " will not be added to list: "+tee);

		    }catch(Exception e){
			BadTestListEntryException bte = 
			    new BadTestListEntryException(e.toString());
			bte.addObj(testStat);
			badTests.add(bte);
			Logger.reportException("Test "+
					 ((ExecStatment)component).getModuleName()+
              		  " will not be added to list: ",e);
		    }
		    return ObjectExecutor.ABORT_STAT_EXECUTION;
		}
	    }
	}
	return ObjectExecutor.ABORT_STAT_EXECUTION;
    }

    /**
     * Returns null rather than throwing when the file is missing.
     */
    protected static File getTestListFile(String _levelName)throws FileNotFoundException{
	File fl = new File(_levelName );//relative to current work dir
	if(fl.exists()){
	    return fl;
	}
	return null;
    }

    /**
     * An existing directory is first renamed with an ".or" suffix, and the method ends by deleting
     * and recreating the directory. Any failed delete or create throws IOException.
     */
    protected void prepareFSToRun()throws IOException{
	File outDir = new File(levelWorkDirName);
	if (outDir.exists()){
	    outDir.renameTo(new File(levelWorkDirName+".or"));
	}
	if(!outDir.exists()){
	    if(!outDir.mkdir()){
		throw new IOException("Can not create output directory: "
				      +outDir.getName());
	    }
	}
	File resDir = new File(levelWorkDirName);
	if(resDir.exists()){
	    if(!FileOps.deleteDir(resDir)){
		throw new IOException(
			      "Can not delete old result directory: "+
				      resDir.getName());
	    }
	}
	if(!resDir.mkdir()){
	    throw new IOException("Can not create result directory: "+
				      resDir.getName());
	}
    }

    public Object getLogDescription(){
	return null;
    }
    
    /**
     * Each line with at least two whitespace-separated tokens maps its first token to its second.
     * For example, "t1 m1 x" stores t1 to m1, and later duplicates overwrite earlier ones. Shorter
     * lines are skipped, and a read error is logged without updating TestList.
     */
    private void updateTestlistWithMaps(){
	if(mapFile == null) return;
	File mFile = new File(mapFile);
	if(!mFile.exists()) return;
	Hashtable mapTable = new Hashtable();
	BufferedReader br = null;
	try{
	    br = new BufferedReader(
			     new FileReader(mFile)
					    );
	    String line = null;
	    while( (line = br.readLine()) != null){
		StringTokenizer st = new StringTokenizer(line);
		if(st.countTokens() < 2){
		    continue;
		}else{
		    String testName = st.nextToken();
		    mapTable.put(testName, st.nextToken());
		}
	    }
	    TestList.updateTestMaps(mapTable);
	}catch(IOException ioe){
	    Logger.reportException(ioe);
	}finally{
	    if(br != null){
		try{
		    br.close();
		}catch(IOException ioe){}
	    }
	}
    }

    /**
     * Returns at once when nothing was rejected. Both files go in the parent of the testlist
     * directory. Each entry is written as a "#" line with the exception text, followed by the
     * statement in list-file form. Write errors are ignored.
     */
    public void printOutBadTests(){
	if (badTests.size() == 0 && filteredTests.size() == 0) return;
	Logger.printlnToOut("Some tests wont be added to the list. Check "+
		"testlist.error and/or testlist.filtered");
	BufferedOutputStream bos = null;
	try{
	    bos = new BufferedOutputStream(
		    new FileOutputStream(levelWorkDirName+"/../testlist.error")
					  );
	    Enumeration e = badTests.elements();
	    while(e.hasMoreElements()){
		BadTestListEntryException bte = 
		    (BadTestListEntryException)e.nextElement();
		TestListStatment tls = (TestListStatment)bte.getObj();
		byte[] arr = ("#"+bte.toString()+"\n").getBytes();
		bos.write(arr,0,arr.length);
		// A bad entry whose statement could not be built gets only its comment line.
		if(tls != null){
		    arr = (tls.printToTestListFile()+"\n").getBytes();
		    bos.write(arr,0,arr.length);
		}
	    }
	}catch(Exception ioe){}
	try{
	    if(bos != null) bos.close();
	}catch(IOException ioe){}
	badTests = null;

	try{
	    bos = new BufferedOutputStream(
		    new FileOutputStream(levelWorkDirName+"/../testlist.filtered")
					  );
	    Enumeration e = filteredTests.elements();
	    while(e.hasMoreElements()){
		TestExcludedException tee = 
		    (TestExcludedException)e.nextElement();
		TestListStatment tls = (TestListStatment)tee.getObj();
		byte[] arr = ("#"+tee.toString()+"\n").getBytes();
		bos.write(arr,0,arr.length);
		arr = (tls.printToTestListFile()+"\n").getBytes();
		bos.write(arr,0,arr.length);
	    }
	}catch(Exception ioe){}
	try{
	    if(bos != null) bos.close();
	}catch(IOException ioe){}
	filteredTests = null;
    }

    private void generateExpectedResultTab(String passFile, String failFile){
	;
    }

}
