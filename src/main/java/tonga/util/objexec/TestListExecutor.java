package tonga.util.objexec;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.util.env.EnvTable;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.ltree.CommandTreeStorage;

/**
 * TestListExecutor class <br>
 *
 * This clase is used for generation of the list of component for
 * evaluation of condition statments
 */

public class TestListExecutor extends
                              LocalObjExec {
  /**
   * Collects the components gathered for a condition evaluation. It is replaced, not cleared, on
   * reset.
   */
  private CommandTreeStorage cmdList = null;

  /**
   * Constructor in this class
   *  <br>
   * @param _output reference to the output component
   * @param _env reference to the EnvTable
   * @param _netCtl reference to the ChannelOperator
   */
  public TestListExecutor(Output _output, EnvTable _env, ChannelOperator
                _netCtl) {
    super(_output, _env, _netCtl);

    cmdList = new CommandTreeStorage();
  }

  
  /**
   * The method used generate the list of component to be executed for
   * evaluation condition 
   *  <br>
   *
   * @param component is reference to the LangComponent to be executed for
   * evaluation condition
   * @return A long status value
   * @exception Exception 
   */
  public long prepareObjExecution(LangComponent component)
                throws Exception {
    if (component instanceof ExecStatment) {
      // An ExecStatment is prepared against this executor with false and is not added to the list
      // itself.
      component.prepareToExecuteComponent(this, false);
    } else {
      // A clone is stored rather than the component passed in.
      cmdList.addNext(component.cloneComponent());
    }
    // Always returns 5, whatever kind of component was given.
    return(ABORT_STAT_EXECUTION);
  }

  /**
   * The method used to reset, if it is neccessary, the generated list
   * of component
   *  <br>
   *
   * @return void
   */
  public void resetComponentList(){
    cmdList = new CommandTreeStorage();
  }
  
  /**
   * The method used to return generated command tree
   *  <br>
   *
   * @return command three component to execute
   */
  public CommandTreeStorage getComponentListAndReset(){
    // Hands over the current list and starts a fresh one, so later prepare calls never add to the
    // returned list.
    CommandTreeStorage retList = cmdList;
    cmdList = new CommandTreeStorage();
    return(retList);
  }

}
