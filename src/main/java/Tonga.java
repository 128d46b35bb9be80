import java.util.Hashtable;

/**
 * Starts a run in tonga syntax with the TongaScheduler:
 * java -cp <tonga cp> Tonga -workdir <wd> -inifile <if> [options]
 */
public class Tonga {

  public static void main(String[] argv){
    Hashtable params = DTonga.parseArgs(argv);
    params.put("-harnesstype", "tonga");
    DTonga.run(params);
  }
}
