/*
 * Copies files and directory trees into work directories, and deletes them again. prepareWorkDir
 * and copyFiles walk a source directory, or the siblings of a source, and skip version-control
 * folders and names that start with a comma. For each file they choose between copy_stream, a raw
 * byte copy, and copy_writer, a line-by-line text copy with optional re-encoding, by matching the
 * file name's suffix against binFileIdents. Creating a work directory either deletes an empty
 * existing target or picks a free _copy_N name, and returns the name actually used. Failures are
 * logged through Logger and rethrown as IOException.
 */
package tonga.util.misc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import tonga.util.logger.Logger;

public class FileOps {
     /**
      * Suffixes that mark a file as binary. Matching is a case-sensitive endsWith, which is why
      * both ".TTF" and ".ttf" appear. A name that matches none of them is copied as text, so a
      * binary type missing here would go through copy_writer line by line.
      */
     public static String[] binFileIdents = {     ".jar",
                                                  ".zip",
                                                  ".gz",
                                                  ".bmp",
                                                  ".gif",
                                                  ".au",
                                                  ".mdl",
                                                  ".class",
                                                  ".klass",
                                                  ".so",
                                                  ".dll",
                                                  ".data",
                                                  ".png",
                                                  ".jpg",
                                                  ".TTF",
                                                  ".ttf"
                                             };
                                             
    /**
     * Replaces binFileIdents with whatever ArrayOps.add returns for the current list and extArr.
     * Because the field is static, the change applies to every later prepareWorkDir and copyFiles
     * call in the process.
     */
    public static void addBinExtentions(String[] extArr) {
        binFileIdents = ArrayOps.add(binFileIdents, extArr);
    }

     /**
      * Copies source to dest byte for byte in 1024-byte chunks, so content and encoding stay
      * unchanged, and dest is created or truncated. buffered only wraps both ends in Buffered
      * streams. At each failure point the method logs, closes whatever is already open and
      * rethrows the original IOException.
      */
     public static void copy_stream(String source, String dest, boolean buffered) throws IOException {
          InputStream  infile = null;
          OutputStream outfile = null;
          File sourcefile = new File(source);     
          File destfile = new File(dest);         
          byte[] byteChunks = new byte[1024];
          
          try {
               if (!buffered) infile =  new FileInputStream(sourcefile);
               else infile = new BufferedInputStream(new FileInputStream(sourcefile));
          } catch (IOException e) {
               Logger.reportError("Unable to open the input file "+source+" in copy: "+e.getMessage());
               throw e;
          }
          
          try {
               if (!buffered) outfile = new FileOutputStream(destfile); 
               else outfile = new BufferedOutputStream(new FileOutputStream(destfile));
          } catch (IOException e) {
               Logger.reportError("Unable to open the output file "+dest+" in copy: "+e.getMessage());
               // The input is already open at this point, so it must be released before
               // rethrowing.
               close(infile);
               throw e;
          }
          
          int num = -1;
          try {
               // read returns how many bytes it filled, which can be fewer than 1024 on the last
               // chunk. Writing only num bytes keeps leftover bytes of the previous chunk out of
               // dest.
               while ((num = infile.read(byteChunks)) != -1) {
                    outfile.write(byteChunks, 0, num);     
               }
          
          } catch (IOException e) {
               Logger.reportError("ERROR: Could not copy "+source+" to "+dest+": "+e.getMessage());
               close(infile);
               close(outfile);
               throw e;
          }
     
          close(infile);          
          // With buffered output, bytes can still sit in the BufferedOutputStream. Flushing first
          // lets a flush error reach the caller, while the finally block still closes the stream.
          try {
               outfile.flush();
          } finally {
               close(outfile);
          }
     }
     
     
     /**
      * Copies a text file line by line, decoding with enc and encoding with enc again; a null or
      * empty enc uses the platform default charset for both. Every line is written followed by the
      * platform line separator, so line endings are normalised and the last line gets a separator
      * even if the source had none.
      */
     public static void copy_writer(String source, String dest, String enc, boolean buffered) throws IOException {
          /**
           * buffered means the output is written through a BufferedWriter;
           * unbuffered means writing directly with a FileWriter or OutputStreamWriter.
           */
          BufferedReader infile = null;
          Writer outfile = null;
          FileInputStream fin = null;
          FileOutputStream fout = null;
          File sourcefile = new File(source);         
          File destfile = new File(dest);             

          String lSep = System.getProperty("line.separator");

          try { 
               if (enc == null || enc.length() == 0) {
                    infile = new BufferedReader(new InputStreamReader(new FileInputStream(sourcefile)));
               } else {
                    fin = new FileInputStream(sourcefile);
                    infile = new BufferedReader(new InputStreamReader(fin, enc));
               }
          } catch (UnsupportedEncodingException uee) {
               // An unknown encoding name is raised by the InputStreamReader after fin was opened.
               // fin is therefore closed and the file reopened with FileReader in the default
               // charset, rather than failing.
               close(fin);
               infile = new BufferedReader(new FileReader(sourcefile));
          } catch (IOException  e) {
               Logger.reportError("Unable to open the input file "+source+" in copy_buffered "+
                                                             ": "+e.getMessage());
               throw e;
          }
          
          try {
               if (enc == null || enc.length() == 0) {
                    if (!buffered) outfile = new FileWriter(dest);
                    else outfile = new BufferedWriter(new FileWriter(dest));
               } else {
                    fout = new FileOutputStream(dest);
                    if (!buffered) outfile = new OutputStreamWriter(fout, enc); 
                    else outfile = new BufferedWriter(new OutputStreamWriter(fout, enc));
               }
          } catch (UnsupportedEncodingException uee) {
               // The output uses the same fallback. fout has already created dest, so it is closed
               // and dest is reopened as a FileWriter, and an unknown enc quietly produces
               // default-charset output.
               close(fout);
               if (!buffered) outfile = new FileWriter(dest);
               else outfile = new BufferedWriter(new FileWriter(dest)); 
          } catch (IOException  e) {
               Logger.reportError("Unable to open the output file "+dest+" in copy_buffered :"+
                                                             e.getMessage());
               close(outfile);
               close(infile);
               throw e;
          }
          
          try {
               String str = null;
               // readLine strips the terminator (\n, \r or \r\n), so, for example, a file with
               // \r\n endings copied on Linux comes out with \n endings.
               while ((str = infile.readLine()) != null) {
                    outfile.write(str+lSep);
               }
          } catch (IOException e) {
               // A failure during the copy is logged and rethrown, as in copy_stream.
               Logger.reportError("Could not copy "+source+" to "+dest+" in copy_buffered : "+
                                                             e.getMessage());
               close(infile);
               close(outfile);
               throw e;
          }

          close(infile);
          // The writer can still hold text that has not been written.
          try {
               outfile.flush();
          } finally {
               close(outfile);
          }
     }

     
     /*
     * Creates work directory (does not copy files)
     * will return the new name of a destName directory 
     * - if doNotDelete = false will replace an existing directory, otherwise will not delete and return 
     * directory with a new name
     */
     public static String createWorkDir(String source, String destDir, String destName, boolean doNotDelete) 
                                                            throws IOException {
          File sourcefile = new File(source);     

          File destfile   = new File(destDir+"/"+destName);       
          
          if (destfile.exists()) {
               // only an empty directory can be removed here
               if (!doNotDelete) {
                    // A non-empty existing target therefore makes the call fail rather than being
                    // replaced; deleteDir is the recursive way to clear it.
                    if (!destfile.delete()) {
                         Logger.reportError(
                                   "Destination directory "+destfile+" could not be deleted.");
                         throw (new IOException("The directory "+destfile+" could not be deleted."));
                    }                    
               } else {
                    // Example: with destName "run", where "run" and "run_copy_1" both exist and
                    // doNotDelete is true, the loop ends at "run_copy_2".
                    int currCopy = 1;
                    String copyDir;
                    do {
                         copyDir = destName+"_copy_"+(currCopy++);
                         destfile = new File(destDir+"/"+copyDir);
                    } while (destfile.exists());
                    destName = copyDir;
               }
          }

          // mkdir creates only the last path element, so destDir must already exist.
          if (!destfile.mkdir()) {
               Logger.reportError("Could not create the directory "+destfile);
               throw (new IOException("The directory "+destfile+" could not be created."));
          }

          // Callers must use the returned name, because it differs from destName whenever a
          // _copy_N suffix was chosen.
          return destName;
     }
     
     /*
     * Creates work directory (also copies files)
     * will return the new name of a destName directory 
     * - if doNotDelete = false will replace an existing directory, otherwise will not delete and return 
     * directory with a new name
     */
     public static String prepareWorkDir(String source, String destDir, String destName, String enc, boolean doNotDelete)
                                                            throws IOException {
          // Same as the six-argument form with copyIfCfgFile false, which is also the form used by
          // the recursive calls into subdirectories.
          return prepareWorkDir(source, destDir, destName, enc, doNotDelete, false);
     }

     /**
      * Creates the work directory as createWorkDir does, then fills it. For a source directory,
      * each entry is copied into the new directory, and subdirectories are handled by recursion so
      * the whole tree is reproduced. For any other source, only source+".cfg" is copied, and only
      * when copyIfCfgFile is set. Returns the directory name actually created.
      */
     public static String prepareWorkDir(String source, String destDir, String destName, String enc, boolean doNotDelete, boolean copyIfCfgFile) 
                                                            throws IOException {
          File sourcefile = new File(source);     

          File destfile   = new File(destDir+"/"+destName);       
          
          if (destfile.exists()) {
               // only an empty directory can be removed here
               if (!doNotDelete) {
                    if (!destfile.delete()) {
                         Logger.reportError(
                                   "Destination directory "+destfile+" could not be deleted.");
                         throw (new IOException("The directory "+destfile+" could not be deleted."));
                    }                    
               } else {
                    int currCopy = 1;
                    String copyDir;
                    do {
                         copyDir = destName+"_copy_"+(currCopy++);
                         destfile = new File(destDir+"/"+copyDir);
                    } while (destfile.exists());
                    destName = copyDir;
               }
          }

          // create the destination directory
          if (!destfile.mkdir()) {
               Logger.reportError("Could not create the directory "+destfile);
               throw (new IOException("The directory "+destfile+" could not be created."));
          }

          // copy the elements of the source directory
          if (sourcefile.exists() && sourcefile.isDirectory()) {
               String copyname;
               // list gives bare names in no guaranteed order; full paths are rebuilt by joining
               // with "/".
               String[] list = sourcefile.list();
               for (int i = 0; i < list.length; i++) {
                    copyname = list[i];
                    int identPos;          // needed for outside the for
                    if ((new File(sourcefile+"/"+copyname)).isDirectory()) {
                         if ((copyname.equals("SCCS")) || (copyname.equals("CVS"))) continue;
                         // The child directory's own name becomes its destName inside the newly
                         // created destfile.
                         prepareWorkDir(sourcefile+"/"+copyname, destfile.toString(), copyname, enc, doNotDelete);
                    } else {
                         // If the first char is a comma - this obj will be excluded
                         if (copyname.indexOf(",") == 0) continue;

                         /*
                          * The following for will determine by extension if a file is binary or text,
                          * which decides how it is copied.
                          */
                         for (identPos = 0; identPos < binFileIdents.length; identPos++) {
                              String ident = binFileIdents[identPos];
                              // Checks that the suffix sits at the end of the name. For example,
                              // "a.jar" ends with ".jar".
                              if (copyname.endsWith(ident)) break;
                         }
                         // identPos stays below the array length only when a suffix matched. For
                         // example, "lib.jar" breaks at ".jar" and is streamed, while "notes.txt"
                         // runs the loop to the end and is copied through copy_writer with enc.
                         if (identPos < binFileIdents.length) copy_stream(
                                           sourcefile+"/"+copyname, 
                                           destfile+"/"+copyname, 
                                           true);
                         else copy_writer(sourcefile+"/"+copyname, 
                                           destfile+"/"+copyname, 
                                           enc, true);
                    }
               }
          } else {
               /**
                * if the source is not a directory then check if there is a config file with the same name
                * and copy it
                */
               if (copyIfCfgFile) {
                   // Example: source "/w/model" with destName "model" copies "/w/model.cfg" to
                   // destDir/model/model.cfg. If the name was changed to "model_copy_1", the file
                   // becomes model_copy_1.cfg inside that directory.
                   File cfgFile = new File(source+".cfg");
                   if (cfgFile.exists() || cfgFile.isFile()) {
                        copy_writer(cfgFile.toString(), 
                                          destfile+"/"+destName+".cfg", 
                                          enc, true);
                   }
               }
          }
          return destName;
     }

     /*
     * Copies files into an existing work directory
     * - if the directory does not exist nothing is copied
     */
    public static void copyFiles(String source, String destDir, String destName, String enc, boolean doNotDelete) throws IOException {
        File sourcefile = new File(source);

        File destfile = new File(destDir + "/" + destName);

        if (!destfile.exists()) {
            Logger.reportError("Directory does not exists "+destfile);
            return;
        }
        
        if (!sourcefile.exists() || !sourcefile.isDirectory()) {
            File cfgFile = new File(source + ".cfg");
            if (cfgFile.exists() || cfgFile.isFile()) {
                copy_writer(cfgFile.toString(), destfile + "/" + destName + ".cfg",
                        enc, true);
            }
            
            /**
             * now I will look into the parent directory for files with the same name and a different extension
             */
            File cfgParent = cfgFile.getParentFile();
            // getParentFile returns null for a bare relative name such as "model", in which case
            // the sibling search is skipped.
            if (cfgParent != null && cfgParent.exists() && cfgParent.isDirectory()) {
                int lInd = -1;
                String srcName = sourcefile.getName();
                // lets parse source name
                if (srcName.length() < 5) return;
                // Drops the last five characters of the source's name; for example, "input.data"
                // becomes "input". Names shorter than five characters end the method.
                srcName = srcName.substring(0,srcName.length()-5);
                String[] list = cfgParent.list();
                for (int i = 0; i < list.length; i++) {
                    // names without an extension are skipped
                    if ((lInd = list[i].lastIndexOf('.')) < 1) continue;
                    // The comparison uses the part before the last dot. With base "input", both
                    // "input.txt" and "input.jar" match, but "input.v2.txt" (base "input.v2") does
                    // not.
                    if (!list[i].substring(0,lInd).equals(srcName)) continue;
                    
                    String copyname = list[i];
                    int identPos;          // needed for outside the for
                    if ((new File(cfgParent+"/" + copyname)).isDirectory()) {
                        if ((copyname.equals("SCCS")) || (copyname.equals("CVS"))) continue;
                        // A matching directory is copied as a whole new work directory under
                        // destfile.
                        prepareWorkDir(cfgParent + "/" + copyname, destfile.toString(), copyname, 
                                enc, doNotDelete);
                    } else {
                        // If the first char is a comma - this obj will be excluded
                        if (copyname.indexOf(",") == 0) continue;

                        /*
                         * The following for will determine by extension if a file is binary or text,
                         * which decides how it is copied.
                         */
                        for (identPos = 0; identPos < binFileIdents.length; identPos++) {
                            String ident = binFileIdents[identPos];
                            if (copyname.endsWith(ident)) {
                                break;
                            }
                        }
                        // Same binary-or-text choice as in prepareWorkDir.
                        if (identPos < binFileIdents.length) {
                            copy_stream(cfgParent + "/" + copyname,
                                    destfile + "/" + copyname, true);
                        } else {
                            copy_writer(cfgParent + "/" + copyname,
                                    destfile + "/" + copyname, enc, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * this will delete the entire directory and its content
     */
    public static boolean deleteDir(String dirName) throws IOException {
          File dir = new File(dirName);
          // A path that does not exist counts as success, so callers can treat "already gone" as
          // true.
          if (!dir.exists()) return true;
          // a plain file is deleted directly
          if (!dir.isDirectory()) {
              return dir.delete();
          }
          return deleteDir(dir);
    }

    /**
     * this will delete the entire directory and its content
     */
    public static boolean deleteDir(File dir) throws IOException {
          // Removes children depth-first, because File.delete only succeeds on empty directories.
          // Failures on individual children are ignored; they show up only in the final result,
          // which is false when dir itself could not be removed.
          if (dir == null) return false;
          String[] list = dir.list();
          for (int i = 0; i < list.length; i++) {
               File fl = new File(dir.getAbsolutePath()+"/"+list[i]);
               if (fl.isDirectory()) {
                    deleteDir(fl);
               } else {
                    fl.delete();
               }
          }
          return dir.delete();
     }
  
     /**
      * The close helpers accept null for a stream that was never opened, and print a close error
      * instead of throwing it. Cleanup inside a catch block therefore does not replace the
      * IOException being rethrown.
      */
     private static void close(Writer out) {
          if (out == null) return;
          try {
               out.close();
          } catch (IOException e) {
               e.printStackTrace();
          }
     }

     private static void close(Reader in) {
          if (in == null) return;
          try {
               in.close();
          } catch (IOException e) {
               e.printStackTrace();
          }
     }

     private static void close(OutputStream out) {
          if (out == null) return;
          try {
               out.close();
          } catch (IOException e) {
               e.printStackTrace();
          }
     }

     private static void close(InputStream in) {
          if (in == null) return;
          try {
               in.close();
          } catch (IOException e) {
               e.printStackTrace();
          }
     }
}
