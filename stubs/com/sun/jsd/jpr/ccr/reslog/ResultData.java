/*
 * Stand-in for the outside result-logging package (not to be had): the interface of a record
 * that a result logger receives. Called members only.
 */
package com.sun.jsd.jpr.ccr.reslog;

public interface ResultData
{
    Object getProperty (String key);

    Object[] getPropertyKeys ();

    Object[] getPropertes ();
}
