package tonga.util.output.interfaces;

/**
 * Marks an output that is a file.
 */
public interface FileOutput
{
}
