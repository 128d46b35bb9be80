package tonga.util.parser.util;

/**
 * Gives unique names for the internal variables of the parser (back-quote results, conditions).
 * The names are shell identifiers that don't collide with user variables.
 */
public class VarNameGenerator
{
    private static int next = 0;

    public static synchronized String getVarName ()
    {
        return "TONGA_INTERNAL_VAR_" + (next++);
    }

    public static synchronized void initGenerator (int value)
    {
        next = value;
    }
}
