/*
 * Stand-in for the outside result-logging package (not to be had): the interface of a result
 * logger that tonga's Logger loads by name. Called members only.
 */
package com.sun.jsd.jpr.ccr.reslog;

public interface ResultLogger
{
    void initLogger (MetaLogger metaLogger) throws Exception;

    void processData (ResultData data, ResultLogger prevLogger);

    void closeLogger ();

    boolean hasIdentKey (String ident);
}
