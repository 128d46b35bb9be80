package tonga.util.parser;

import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.ltree.LangComponentList;

/**
 * Parse state of one statement, shared by ArgumentParser and its char listeners: the text,
 * the position in it, the quoting flags and the components made so far.
 */
class AnalyzeStatus
{
    StringBuffer buffer = null;
    int charPos = 0;

    boolean makeRef = false;
    boolean isLogic = false;
    boolean isListGen = false;
    boolean inDoubleQuotes = false;
    boolean inSingleQuotes = false;
    boolean inEscape = false;
    boolean inBrackets = false;
    boolean inCrvBrackets = false;
    boolean isVarName = false;
    boolean isLogicCommand = false;
    boolean inBackQuotes = false;

    StringBuffer tempBuffer = new StringBuffer();

    LangComponent currentComp = null;
    // null until the first component is added
    LangComponentList cmpList = null;
    String lastRef = null;

    private LangComponentList list ()
    {
        if (cmpList == null) {
            cmpList = new LangComponentList();
        }
        return cmpList;
    }

    void addNext (LangComponent comp)
    {
        list().addNext(comp);
        currentComp = comp;
    }

    /**
     * Replaces the whole list with the chain.
     */
    void addList (LangComponent chain)
    {
        list().replaceAll(chain);
        currentComp = cmpList.last;
    }

    void addNextAll (LangComponent chain)
    {
        list().addNextAll(chain);
        currentComp = cmpList.last;
    }

    void addBeforeAll (LangComponent chain, LangComponent before)
    {
        list().addBeforeAll(chain, before);
    }

    void addBefore (LangComponent comp, LangComponent before)
    {
        list().addBefore(comp, before);
    }

    void remove (LangComponent comp)
    {
        list().remove(comp);
    }

    LangComponent getListHead ()
    {
        return cmpList == null ? null : cmpList.head;
    }
}
