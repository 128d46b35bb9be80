package tonga.util.testlist;

import java.io.File;
import java.util.Vector;

import tonga.util.testlist.interfaces.TestListItem;

/**
 * Expands a generator testlist entry (a directory) into one entry per test found in it.
 */
public interface TestLoader
{
    void setDefaultTestItem (TestListItem testListItem);

    Vector generateTestList (File dir, String testBase);
}
