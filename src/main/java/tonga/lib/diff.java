package tonga.lib;

import java.io.PrintWriter;

import tonga.lib.diffdir.Diff;
import tonga.lib.diffdir.DiffPrint;

public class diff {
  /**
   * Returns 0 when the files match, 1 after printing differences, 2 for a wrong argument count, 3
   * for a null argument or any exception.
   */
  public static Integer diff(PrintWriter out, PrintWriter err, String[] argv) {

                                // Here we expect an array with the two file names.
    if((argv == null) || (argv.length != 2)){
      err.println("t_diff: two filename arguments required");
      return new Integer(2);
    }
    
    if((argv[0] == null) || (argv[1] == null)){
      err.println("t_diff: problem in argument parsing: " + argv[0] + " : "+ argv[1]);
      return new Integer(3);
    }

    try {
                                // Slurp both files for Diff.
      String[] fileArr1 = DiffPrint.slurp(argv[0]);
      String[] fileArr2 = DiffPrint.slurp(argv[1]);
  
        Diff d = new Diff(fileArr1, fileArr2);
        Diff.change script = d.diff_2(false);
                                // We prepare success exit status to be returned
        int exitStatus = 0;

                                // If the return from diff is not null, then we have a difference.
                                // Output the information and prepare to return failure exit status (which is 1).
        if (script != null) {
            // The first argument is labelled the gold file and the second the output file.
            out.println("======< Gold file=  " + argv[0]);
            out.println("======> Output file=" + argv[1]);
            
            DiffPrint.NormalPrint p = new DiffPrint.NormalPrint(fileArr1,fileArr2,out);
            p.print_script(script);
            
            // We prepare failure exit status to be returned
            exitStatus = 1;
        }
  
        return new Integer(exitStatus);
        
    }
    catch (Exception e) {
      // Read and parse failures all end here, with the stack trace on err and status 3.
      e.printStackTrace(err);
      return new Integer(3);
    }
    
  }

  public static void main(String[] argv) {
      PrintWriter out = new PrintWriter(System.out);
      PrintWriter err = new PrintWriter(System.err);
      int exitStatus = diff(out, err, argv);
      // Flushed before System.exit, which would otherwise drop buffered output.
      out.flush();
      err.flush();
      System.exit(exitStatus);
  } 
}
