/*
 * Holds a singly linked chain of LangComponent objects through their next fields, with head at the
 * front and last at the tail, and splices single components or whole chains in and out of it.
 * Appends go through last, while inserts and removals walk from head to find the predecessor of a
 * target; an empty list has head null. Components are linked in place rather than copied, so lists
 * joined by addToTop, addToBottom or substitute share the same component objects, while cloneList
 * builds new ones.
 */
package tonga.util.parser.ltree;

import java.io.PrintStream;

import tonga.util.logger.Logger;
import tonga.util.parser.lcomponent.LangComponent;

public class LangComponentList
{
      /**
       * Public so subclasses and callers can walk the chain directly through getNext.
       */
      public LangComponent head = null;
      /**
       * Tail of the chain, used by appends so they need no walk from head.
       */
      public LangComponent last = null;

      public LangComponentList ()
      {
      }

      public void addToTop(LangComponentList compList)
      {
           // A null or empty list to join leaves this list unchanged.
           if (compList == null || compList.head == null) return;
           if (head == null) {
                head = compList.head;
                last = compList.last;
                return;
           }
           // The joined list's tail is linked to the old head, so this list's last stays the same.
           compList.last.next = head;
           head = compList.head;
      }

      public void addToBottom(LangComponentList compList)
      {
           if (compList == null || compList.head == null) return;
           if (head == null) {
                head = compList.head;
                last = compList.last;
                return;
           }
           // The joined list's tail becomes this list's last; both lists now share those
           // components.
           last.next = compList.head;
           last = compList.last;
      }

      public void addNext (LangComponent comp)
      {
           if( head == null ) {
                last = comp;
                head = comp;
                // Clearing next cuts off any chain comp was still linked to, so exactly one
                // component is appended.
                comp.next = null;
                return;
           }
           last.next = comp;
           last = comp;
           comp.next = null;
      }

      /**
       * Unlike addBefore, comp may be the head of a whole chain, which is inserted in front of
       * beforeComp after walking to its tail.
       */
      public void addBeforeAll (LangComponent comp,
                                LangComponent beforeComp)
      {
           if( comp == null ) return;
           if( beforeComp == null ) {
                addNextAll(comp);
                return;
           }
           // Inserting at the front only needs the chain's tail linked to the old head.
           if (head == beforeComp) {
                LangComponent tempLc = comp;
                while( tempLc.next != null )
                     tempLc = tempLc.next;
                tempLc.next = head;
                head = comp;
                return;
           }
           LangComponent tmpPnt = head;
           while( tmpPnt.next != null ) {
                if( tmpPnt.next == beforeComp ) {
                     LangComponent tempLc = comp;
                     while( tempLc.next != null )
                          tempLc = tempLc.next;
                     tempLc.next = beforeComp;
                     tmpPnt.next = comp;
                     return;
                }
                tmpPnt = tmpPnt.next;
           } // while( tmpPnt->next != NULL )
         // When beforeComp is not in the list the chain is appended, as with a null beforeComp.
         addNextAll(comp);
      }

/**
    Add a component to the execution list.
   @param comp pointer to the component to be added.
   @param beforeComp pointer to the component before which the new component is to be
 added.
 */

      public void addBefore (LangComponent comp,
                             LangComponent beforeComp)
      {
           // A single component is inserted; any next link comp already had is overwritten.
           if( comp == null ) return;
           if( beforeComp == null ) {
                addNext(comp);
                return;
           }
           if (head == beforeComp) {
                LangComponent tmpPnt = head;
                head = comp;
                comp.next = tmpPnt;
                return;
           }
           // Walks from head looking for the component whose next is beforeComp, so the new one
           // goes between them.
           LangComponent tmpPnt = head;
           while( tmpPnt.next != null ) {
                if( tmpPnt.next == beforeComp ) {
                     tmpPnt.next = comp;
                     comp.next = beforeComp;
                     return;
                }
                tmpPnt = tmpPnt.next;
           } // while( tmpPnt->next != NULL )
           addNext(comp);
      }
/**
    Add pointed by the parameter system level components to the current tree.
   @param comp pointer to the first component from parsed list.
 */

      public void addNextAll (LangComponent comp)
      {
           // The tail is found by walking from comp, so a chain of any length is appended and last
           // ends on its final component.
           if( comp == null ) return;
           if( head == null ) {
                last = comp;
                head = comp;
                while( last.next != null )
                     last = last.next;
                return;
           }
           last.next = comp;
           while( last.next != null )
                last = last.next;
      }
/**
    Substitute one component by another in the list
   @param delComp pointer to the component to delete
   @param addComp pointer to the component to add in the place of delComp
 */

      public void substitute(LangComponent delComp,
                             LangComponent addComp)
      {
           Logger.debugMessage("The tree before: ");
           printOutTree(Logger.getOutStream());
           if (head == null || delComp == null) return;
           // Replacing the head copies delComp's successor onto addComp and moves last too when
           // the list had one element.
           if( head == delComp ) {
                head = addComp;
                addComp.next = delComp.next;
                if( last == delComp )
                     last = addComp;
                // delComp keeps a link to its replacement, so a walker still holding delComp steps
                // into addComp next.
                delComp.next = addComp;
                return;
           }
           LangComponent prevComp = head;
           while( (prevComp != null) && (prevComp.next != delComp) )
                prevComp = prevComp.next;
           if( last == delComp ) {
                prevComp.next = addComp;
                last = addComp;
                delComp.next = addComp;
                return;
           }
           // prevComp.next is still delComp here, so this takes delComp's successor.
           addComp.next = prevComp.next.next;
           prevComp.next = addComp;
           delComp.next = addComp;
           Logger.debugMessage("The tree after: ");
           printOutTree(Logger.getOutStream());
      }
/**
    Substitute one component by a list of components
   @param delComp pointer to the component to delete
   @param addCompList list of components to add in the place of delComp
 */

      public void substitute(LangComponent delComp,
                             LangComponentList addCompList)
      {
           // A null list leaves delComp in place, while an empty list removes it.
           if (addCompList == null || delComp == null) return;
           if (addCompList == null || addCompList.head == null) {
                remove(delComp);
                return;
           }
           if( head == delComp ) {
                head = addCompList.head;
                // The new chain's tail takes over delComp's successor; for example A, D, C with D
                // replaced by X, Y becomes A, X, Y, C.
                addCompList.last.next = delComp.next;
                if( last == delComp )
                     last = addCompList.last;
                // As in the single-component version, delComp now points into the new chain.
                delComp.next = addCompList.head;
                return;
           }
           LangComponent prevComp = head;
           while( (prevComp != null) && (prevComp.next != delComp) )
                prevComp = prevComp.next;
           if( last == delComp ) {
                prevComp.next = addCompList.head;
                last = addCompList.last;
                delComp.next = addCompList.head;
                return;
           }
           addCompList.last.next = delComp.next;
           prevComp.next = addCompList.head;
           delComp.next = addCompList.head;
      }
/**
     Remove component from the list
  @param comp pointer to the component to delete from the list
 */

      public void remove(LangComponent comp)
      {
           // Removing the head of a one-element list sets last to comp.next, which is null, so
           // both ends end up null.
           if (head == null || comp == null) return;
           if (head == comp) {
                head = comp.next;
                if( comp == last )
                     last = head;
                return;
           }
           LangComponent prevComp = head;
           while( (prevComp != null) && (prevComp.next != comp) )
                prevComp = prevComp.next;
           // A component not found in the list is ignored.
           if( prevComp == null )
                return;
           if( last == comp ) {
                prevComp.next = null;
                last = prevComp;
                return;
           }
           // The removed component keeps its next link; only its predecessor is relinked.
           prevComp.next = comp.next;
      }

/**
     Replace current list by the given in the parameter pointer
  @param comp pointer to the top component of the new list
 */

     public void replaceAll(LangComponent comp)
     {
           // A null argument keeps the current list; otherwise head is set and last is found by
           // walking to the end of the new chain.
           if ( comp == null ) return;
           last = comp;
           head = comp;
           while( (last != null) && (last.next != null))
                last = last.next;
     }

     public LangComponentList cloneList()
     {
          // Each component is copied with cloneComponent and relinked by addNext, so the copy's
          // links do not touch the original chain.
          LangComponentList lcl = new LangComponentList();
          LangComponent runPointer = head;
          while (runPointer != null) {
               lcl.addNext(runPointer.cloneComponent());
               runPointer = runPointer.getNext();
          }
          return lcl;
     }


        public void printOutTree(PrintStream stream)
        {
        // Nothing is printed unless debug logging is on; otherwise the whole list is printed, then
        // each component's own tree.
        if (!Logger.debugOn()) return;
        stream.println(toString());
        LangComponent comp = head;
        while (comp != null) {
            comp.printOutTree(stream);
            comp = comp.getNext();
        }
    }

    public String toString()
    {
        // One line per component, each ending in a newline; an empty list gives an empty string.
        String str = "";
        LangComponent comp = head;
        while (comp != null) {
            str = str + comp.toString() + "\n";
            comp = comp.getNext();
        }
        return str;
    }

}
