package tonga.util.parser.ltree;

/**
 * Command tree of a testlist file.
 */
public class TestListTreeStorage extends CommandTreeStorage
{
     public TestListTreeStorage ()
     {
          super(TESTLISTLEVEL_CONFIG);
     }
}
