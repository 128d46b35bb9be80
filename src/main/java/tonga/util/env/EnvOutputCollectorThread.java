package tonga.util.env;

import java.io.IOException;

import tonga.util.output.OutputCaptureDumper;

/**
 * Collects a command's output and stores it, split into words, in an env variable when the
 * output ends.
 */
public class EnvOutputCollectorThread extends OutputCaptureDumper
{
    protected EnvTable env;
    protected String varName;

    public EnvOutputCollectorThread (EnvTable env, String varName)
    {
        super ("unix");
        this.env = env;
        this.varName = varName;
    }

    public void close () throws IOException
    {
        synchronized (this) {
            if (!closed) {
                env.setEnv (varName, getStringArr ());
            }
            super.close ();
        }
    }
}
