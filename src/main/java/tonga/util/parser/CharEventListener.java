package tonga.util.parser;

/**
 * Listener that ArgumentParser asks about each character of a statement.
 */
interface CharEventListener
{
    /**
     * Returns false if the character was taken by this listener (the listeners after it are skipped).
     */
    boolean checkForChar (char ch, AnalyzeStatus status) throws ParserException;
}
