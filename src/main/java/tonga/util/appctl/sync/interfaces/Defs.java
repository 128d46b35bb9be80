package tonga.util.appctl.sync.interfaces;

/**
 * The sync data markers of the application side library, for the harness side.
 */
public interface Defs extends tonga.external.appsync.interfaces.Defs
{
}
