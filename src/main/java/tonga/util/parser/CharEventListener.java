package tonga.util.parser;

/**
 * Listener that ArgumentParser asks about each character of a statement.
 */
interface CharEventListener
{
    /**
     * Returns true if the character was taken by this listener.
     */
    boolean checkForChar (char ch, AnalyzeStatus status) throws ParserException;
}
