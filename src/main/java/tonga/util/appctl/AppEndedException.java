package tonga.util.appctl;

/**
 * Thrown when the application has ended.
 */
public class AppEndedException extends Exception
{
}
