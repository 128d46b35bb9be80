import java.util.Hashtable;
import java.util.Vector;

import tonga.ctl.flow.ClientFlowControl;
import tonga.ctl.flow.ServerFlowControl;
import tonga.util.misc.HtNullObject;

/**
 * Starts a run: java -cp <tonga cp> DTonga -workdir <wd> -inifile <if> [options]
 * (usage in ServerFlowControl.help).
 */
public class DTonga {

  /** options read as plain Strings further on: without a value the start stops here */
  private static final String[] VALUE_OPTS =
  {"-resdel", "-filter", "-testlist", "-oldworkdir", "-mapfile", "-execution"};

  /**
   * argv -> params, keys with their dash: "-opt value" gives the String, an option without a
   * value an HtNullObject, and each "-env VAR=VAL" goes into one Vector.
   */
  public static Hashtable parseArgs(String[] argv){
    Hashtable params = new Hashtable();
    Vector env = new Vector();
    for(int i = 0; i < argv.length; i++){
      String key = argv[i];
      Object value = (i+1 < argv.length && !argv[i+1].startsWith("-")) ?
        argv[++i] : new HtNullObject();
      if(key.equals("-env")){
        env.add(ServerFlowControl.checkIfString(value, "parameter -env should have a value"));
        value = env;
      }
      params.put(key, value);
    }
    for(int i = 0; i < VALUE_OPTS.length; i++)
      ServerFlowControl.checkIfString(params.get(VALUE_OPTS[i]),
                                      "parameter "+VALUE_OPTS[i]+" should have a value");
    return params;
  }

  /**
   * Runs the server flow, or the client flow with -client; a failure prints its reason and exits with 1.
   */
  public static void run(Hashtable params){
    try{
      if(params.get("-client") != null)
        new ClientFlowControl().startRun(params, "DTonga");
      else
        new ServerFlowControl().startRun(params);
    }
    catch(Exception e){
      if(params.get("-workdir") == null || params.get("-inifile") == null)
        ServerFlowControl.help(null);
      System.err.println("ERROR: "+e);
      System.exit(1);
    }
  }

  public static void main(String[] argv){
    run(parseArgs(argv));
  }
}
