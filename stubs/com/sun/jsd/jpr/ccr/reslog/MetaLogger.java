/*
 * Stand-in for the outside result-logging package (not to be had): the interface of the logger
 * that owns the result loggers and answers their property queries. Called members only.
 */
package com.sun.jsd.jpr.ccr.reslog;

public interface MetaLogger
{
    Object getLoggerProperty (String key);
}
