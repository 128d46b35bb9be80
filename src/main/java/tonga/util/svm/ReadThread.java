package tonga.util.svm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import tonga.util.logger.Logger;

/**
 * Drains a stream of the separate VM until its end, logging each line with a prefix, so that
 * the VM never blocks on a full pipe.
 */
class ReadThread extends Thread
{
    private String prefix;
    private InputStream in;

    ReadThread (String prefix, InputStream in)
    {
        this.prefix = prefix;
        this.in = in;
        setDaemon (true);
    }

    public void run ()
    {
        try {
            BufferedReader br = new BufferedReader (new InputStreamReader (in));
            String line;
            while ((line = br.readLine ()) != null) {
                Logger.debugMessage (prefix + line);
            }
        } catch (IOException ioe) {
            Logger.debugMessage (prefix + ioe);
        }
    }
}
