/*
 * Base for test levels whose thread runs the subclass's runTest. A finally block then closes the
 * service channel, the output and the environment table, each in its own try, so one failure is
 * logged and the rest still run.
 */
package tonga.ctl.lvl;

import tonga.util.logger.Logger;

public abstract class TestLevelControl extends LevelControl{

    public TestLevelControl(){
    }

    public TestLevelControl(String _levelName,
		     String _levelInitName,
		     String _parentInitDir,
		     LevelControl parent,
		     int configFileType
		     )throws Exception{

	super(_levelName, _levelInitName,_parentInitDir,
	      parent,
	      configFileType);
    }

    /**
     * Must do all the test's work; the final run releases resources after it returns or throws.
     */
    protected abstract void runTest();

    public final void run(){
	try{
	    runTest();
	}finally{
	    try{
		levelSrvProvider.closeChannel(levelChannelId,true);
	    }catch(Exception e){
		Logger.reportException(e);
	    }
	    try{
		levelOutput.close(levelExecutor.getUsedVarSet());
	    }catch(Exception e){
		Logger.reportException(e);
	    }
	    try{
		levelEnvTable.close();
	    }catch(Exception e){
		Logger.reportException(e);
	    }
	}
    }
}
