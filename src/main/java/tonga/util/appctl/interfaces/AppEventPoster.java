package tonga.util.appctl.interfaces;

import java.io.IOException;

import tonga.util.appctl.AppControlObj;

/**
 * Side of an application controller that posts events to the application and registers the
 * events a wait expects.
 */
public interface AppEventPoster
{
    Object setExpectedEvent (AppControlObj obj) throws IOException;

    void postEvent (AppControlObj obj) throws IOException;
}
