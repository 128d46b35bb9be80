/*
 * Builds and runs the command sequence for one JCK test, which is described by an HTML page and an
 * optional .cfg file. Construction copies the test's files into a fresh work dir and parses the
 * description and config. It then assembles levelCmdTree in a fixed order: variable assignments
 * and the suite's pre-test part on top, the config's own commands, the generated CLASSPATH,
 * compile, rmic and java commands, and the suite's post-test part at the bottom. Alongside the
 * tree, exitCodeMaping gets one Byte per exec added, so that after runTest executes the tree,
 * analyzeTestStatus can pair each saved exit value with its mapping entry and decide pass or fail.
 * The comporexecoverride value can limit the run to executing prebuilt classes or to compiling
 * only.
 */
package tonga.ctl.lvl.tlc;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import tonga.ctl.lvl.ApplicationLevelControl;
import tonga.ctl.lvl.LevelControl;
import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.srv.SrvProvControlUnit;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.FileOps;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.EnvParser;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.SetStatment;
import tonga.util.parser.ltree.CommandTreeStorage;
import tonga.util.parser.ltree.SuiteCommandTreeStorage;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

/**
 * Level control container used for executing a JCK test.
 * The test is described by its HTML description and an optional
 * configuration file.
 * 
 */
public class JckTestLevelControl extends DTongaTestLevelControl {

    protected SrvProvControlUnit srvProvider = null;
    /**
     * Threads started by deployApplications; entry i is registered together with
     * applicationArray[i], and null entries are skipped.
     */
    protected Thread[] appThreadArray = null;
    protected ApplicationLevelControl[] applicationArray = null;
    /**
     * One Byte per saved exit status, paired by index with levelCmdTree's exit values; 0x80 marks
     * an entry that analyzeTestStatus skips, and any other value is the test type bits used to
     * judge that entry.
     */
    protected Vector exitCodeMaping = new Vector();
    /**
     * Number of exec statements appended from the suite's post-test part; they fill the end of
     * exitCodeMaping, so the test's own last step sits this many entries before the end.
     */
    protected int postTestSteps = 0;

    /**
     * Parsed HTML description; its keywords, source, rmicClasses or rmicClass, executeClass,
     * context, executeArgs and name entries drive command construction.
     */
    protected JckTestDescription jckTestDesc;
    /**
     * Only "executeonly" (skip compiling and rmic, take classes from the reference run) and
     * "precompile" (skip running classes) change behaviour; any other value builds the full
     * sequence.
     */
    protected String comporexecoverride = "";

    /**
     * Value of run.reference.dir, which is combined with oldtest_name to form the CLASSPATH used
     * in executeonly mode.
     */
    protected String oldinit_work_dir = null;
    protected String oldtest_name = null;

    /**
     * Used for initializing substructures of level control.
     * 
     * @param _testItem
     *                test item owning this level
     * @param _testBaseDir
     *                test suite root used for finding test's data files
     * @param parent
     *                owner of this level
     * @param sProv
     *                service provider
     * @param initOutput
     *                initial output accoring to owner
     * @param _comporexecoverride
     *                comporexecoverride
     * @throws Exception
     *                 for all possible exceptions
     */
    public JckTestLevelControl(TestListItem _testItem, String _testBaseDir,
            LevelControl parent, SrvProvControlUnit sProv, Output initOutput,
            String _comporexecoverride) throws Exception {
        super(_testItem, _testBaseDir, parent, false);
        this.comporexecoverride = _comporexecoverride;
        // The level name is the test name plus "#case" when a case name exists, e.g. test
        // "Foo.html" with case "Foo" gives "Foo.html#Foo".
        levelName = _testItem.getTestName()
                + (((String) _testItem.getTestCaseName(true)).equals("") ? ""
                        : "#" + (String) _testItem.getTestCaseName(true));
        // Provisional work dir; postInitConfig replaces it once the real work dir has been
        // created.
        levelWorkDirName = ((String) levelEnvTable.getEnv("init.work.dir"))
                + "/" + _testItem.getTestWorkDir();

        this.srvProvider = sProv;

        this.oldinit_work_dir = (String) levelEnvTable
                .getEnv("run.reference.dir");
        this.oldtest_name = _testItem.getTestMapName();

        // The parent must be a SuiteLevelControl or this cast throws; its tree supplies the
        // pre-test and post-test parts that addSuiteTree merges in.
        this.suiteCmdTree = (SuiteCommandTreeStorage) ((SuiteLevelControl) parent)
                .getCommandTree();

        // Runs last because it reads suiteCmdTree, comporexecoverride and oldinit_work_dir, which
        // are set above.
        postInitConfig(_testItem, initOutput, false, _testBaseDir);
    }

    /**
     * Method starts after initializing test level description.
     * 
     * @param currTest
     *                description for test
     * @param initOutput
     *                output used by test executor
     * @param reportFNFException
     *                not used by this implementation
     * @param baseDir
     *                test root path - used when constructing name for test work
     *                dir
     * @throws Exception
     *                 for all possible problems
     */
    protected void postInitConfig(TestListItem currTest, Output initOutput,
            boolean reportFNFException, String baseDir) throws Exception {
        // A non-empty case name selects a per-case description and config, named as the test name
        // plus "#" plus the case.
        String configFileSuffix = (String) currTest.getTestCaseName(true);

        // The description path is suite base / suite offset / relative path / test name, with the
        // "#case" suffix when present.
        this.jckTestDesc = new JckTestDescription(TestList
                .getBaseInfo(currTest.getTestBaseIndex())
                + "/"
                + currTest.getTestSuiteOffset()
                + "/"
                + currTest.getTestRelPath()
                + "/"
                + currTest.getTestName()
                + (configFileSuffix.equals("") ? "" : "#" + configFileSuffix));
        this.jckTestDesc.parseConfig();

        // Encoding used when copying the test's files; the .cfg and .html copies below use
        // TONGA_PREP_ENCODING instead.
        String enc = ArrayOps.arrToStr((Object[]) levelEnvTable
                .getEnv("TONGA_ENCODING"));
        // The returned work dir is used relative to init.work.dir, which the later copies put in
        // front of it again.
        String testWd = FileOps.createWorkDir(TestList
                .getBaseInfo(currTest.getTestBaseIndex())
                + "/"
                + currTest.getTestSuiteOffset()
                + "/"
                + currTest.getTestRelPath()
                + "/" + currTest.getTestName(), (String) levelEnvTable
                .getEnv("init.work.dir"), currTest.getTestName()
                + (configFileSuffix.equals("") ? "" : "#" + configFileSuffix),
                true);

        FileOps.copyFiles(TestList
                .getBaseInfo(currTest.getTestBaseIndex())
                + "/"
                + currTest.getTestSuiteOffset()
                + "/"
                + currTest.getTestRelPath()
                + "/" + currTest.getTestName(), (String) levelEnvTable
                .getEnv("init.work.dir"), testWd, enc, true);

        currTest.setTestWorkDir(testWd);

        // From here on, the level's work dir is based on the suite root passed in rather than on
        // init.work.dir.
        levelWorkDirName = baseDir + "/" + testWd;

        // Looks for the config next to the HTML page; null means the test has no config, and the
        // tree is then built from scratch below.
        File cfgFile = getCfgFile(currTest.getTestName()
                + (configFileSuffix.equals("") ? "" : "#" + configFileSuffix),
                TestList.getBaseInfo(currTest.getTestBaseIndex()) + "/"
                        + currTest.getTestSuiteOffset() + "/"
                        + currTest.getTestRelPath());

        if (cfgFile != null) {
            // The config's commands become the base of levelCmdTree, and the generated commands
            // are added around them.
            EnvParser parser = new EnvParser(cfgFile, enc, true);
            this.levelCmdTree = parser.parseIt(levelConfigFileType);
            //copy the file
            FileOps.copy_writer(TestList
                    .getBaseInfo(currTest.getTestBaseIndex())
                    + "/"
                    + currTest.getTestSuiteOffset()
                    + "/"
                    + currTest.getTestRelPath()
                    + "/"
                    + currTest.getTestName()
                    + (configFileSuffix.equals("") ? "" : ("#" + configFileSuffix))
                    + ".cfg",
                    (String) levelEnvTable.getEnv("init.work.dir")
                            + "/"
                            + testWd
                            + "/"
                            + currTest.getTestName()
                            + (configFileSuffix.equals("") ? "" : "#"
                                    + configFileSuffix) + ".cfg", ArrayOps
                            .arrToStr((Object[]) levelEnvTable
                                    .getEnv("TONGA_PREP_ENCODING")),
                    true);
        } // fi

        // The case name is derived again only when there is no case suffix or the suffix just
        // repeats the test name; an explicit different case keeps its name.
        if (configFileSuffix.equals("")
                || configFileSuffix.equals(currTest.getTestName())) {
            // When present, the description's name entry is an Object[] whose first element
            // becomes the case name.
            Object obj = this.jckTestDesc.getDescription("name");
            if (obj == null) {
                String fileName = currTest.getTestName();
                // Cuts the last five characters, e.g. "Foo.html" becomes "Foo".
                if (fileName.indexOf(".html") != -1)
                    fileName = fileName.substring(0, fileName.length() - 5);
                // An index page is named after its directory, e.g. relative path
                // "api/java_lang/Foo" gives "Foo".
                if (fileName.equals("index"))
                    fileName = findLastName(currTest.getTestRelPath());
                currTest.setTestCaseName(fileName);
                configFileSuffix = null;
            } else {
                configFileSuffix = (String) ((Object[]) obj)[0];
                currTest.setTestCaseName((String) ((Object[]) obj)[0]);
            } //fi
        } // fi

        // With no config file, start from an empty tree.
        if (this.levelCmdTree == null)
            this.levelCmdTree = new CommandTreeStorage(5);
        // These three steps must run in this order: the symbols and the suite pre-test part go in
        // first, then every exec already present gets a 0x80 mapping, then the generated commands
        // append their own mappings.
        addTongaSymbols();
        configureToSaveStatus();
        configureLevelExecStatment();

        //copy files *.html
        FileOps.copy_writer(TestList.getBaseInfo(currTest.getTestBaseIndex())
                + "/" + currTest.getTestSuiteOffset() + "/"
                + currTest.getTestRelPath() + "/" + currTest.getTestName(),
                (String) levelEnvTable.getEnv("init.work.dir") + "/"
                        + testWd + "/" + (String) currTest.getTestCaseName(true)
                        + ".html", ArrayOps.arrToStr((Object[]) levelEnvTable
                        .getEnv("TONGA_PREP_ENCODING")), true);

    }

    /**
     * Method for executing JCK-CTS test.
     */
    public void runTest() {
        try {
            beginExecMark = Logger.getUTCTime();

            // Commands attached to the test list item, if any, run first with the same executor as
            // the level tree.
            if (this.testItem.getTestCommandStorage() != null)
                ((CommandTreeStorage) this.testItem.getTestCommandStorage())
                        .executeTree(levelExecutor);

            levelCmdTree.executeTree(levelExecutor);

            setTestStatus();
            endExecMark = Logger.getUTCTime();
            // Any checked exit status outside its allowed set gives FAIL; a mismatch between the
            // mapping and exit counts throws and ends as INCOMPLETE below.
            if (analyzeTestStatus() == 0) {
                this.testItem.setTestStatus(TestListItem.TEST_PASS);
            } else {
                this.testItem.setTestStatus(TestListItem.TEST_FAIL);
            } // fi

        } catch (Exception e) {
            // Any exception, including IncompleteException from analyzeTestStatus, marks the test
            // incomplete rather than failed.
            endExecMark = Logger.getUTCTime();
            Logger.reportException(e);
            this.testItem.setTestStatus(TestListItem.TEST_INCOMPLETE);
        }
    }

    /**
     * Method used for starting application threads.
     */
    protected void deployApplications() throws Exception {
        // Null slots are skipped; threads started before a failure keep running.
        for (int i = 0; i < appThreadArray.length; i++) {
            if (appThreadArray[i] != null) {
                try {
                    levelOutput.printlnToTlog("deploy $host " + levelName + "_"
                            + i);
                    registerChildThread(levelName + "_" + i, applicationArray[i],
                            appThreadArray[i]);
                    appThreadArray[i].start();
                } catch (Exception e) {
                    // Exit status 110 is recorded before the exception is rethrown to the caller.
                    levelEnvTable.setExitStat(new Integer(110));
                    // A failure while writing the error message is ignored, so the original
                    // exception still propagates.
                    try {
                        levelOutput.printlnToError(e.toString());
                    } catch (IOException ioe) {
                    }
                    throw e;
                } //yrt
            } //fi
        } //rof
    }

    /**
     * Third part of executor configuration.
     */
    protected void configureLevelExecStatment() throws Exception {
        // keywords must be stored as a Byte of type bits: 1 compiles, 2 executes, 4 compiles each
        // source separately, and 0x40 changes how the last step's exit code is judged.
        byte testType = ((Byte) jckTestDesc.getDescription("keywords"))
                .byteValue();

        constructTestCommands(jckTestDesc, testType);
    }

    /**
     * Second part of executor configuration.
     */
    protected void configureToSaveStatus() {
        // Counts the execs already in the tree (the config commands and the suite pre-test part)
        // and gives each one an unchecked 0x80 mapping; this must run before constructTestCommands
        // so these entries line up ahead of the generated ones.
        int num = levelCmdTree.countExecStatments();
        for (int i = 0; i < num; i++)
            exitCodeMaping.add(new Byte((byte) 0x80));
        levelCmdTree.configureToSaveStatus();
    }

    /**
     * First part of executor configuration.
     */
    protected void addTongaSymbols() {
        
        // The suite pre-test part goes on top first, so the assignments that are added to the top
        // afterwards end up ahead of it and are set before it runs.
        addSuiteTree(true);
        
        // Each value is a GET_ENV reference resolved when the statement runs, e.g. tlogOutFile
        // becomes the work dir, a slash, the test name and ".tlog".
        CommandTreeStorage stor = new CommandTreeStorage(5);
        stor.addNext(new SetStatment("TEST_DEST_DIR",
                new String[] { "(GET_ENV:ep:test.name)" }));
        stor.addNext(new SetStatment("TESTNAME",
                new String[] { "(GET_ENV:ep:test.case.name)" }));
        stor.addNext(new SetStatment("testName",
                new String[] { "(GET_ENV:ep:test.name)" }));
        stor.addNext(new SetStatment("TESTDIR",
                new String[] { "(GET_ENV:ep:test.work.dir)" }));
        stor.addNext(new SetStatment("testWorkDir",
                new String[] { "(GET_ENV:ip:test.work.dir)/" }));
        stor.addNext(new SetStatment("tlogOutFile",
                new String[] { "(GET_ENV:ip:test.work.dir)/(GET_ENV:ip:test.name).tlog" }));
        stor.addNext(new SetStatment("testErrFile",
                new String[] { "(GET_ENV:ip:test.work.dir)/(GET_ENV:ip:test.name).err" }));
                stor.addNext(new SetStatment("EXECUTE_CLASS",
                        new String[] { "(GET_ENV:ip:test.name)" }));

                levelCmdTree.addToTop(stor);
            }

    /**
     * Main function used for creating executor. Each JCK-CTS specific is
     * configured to tree.
     * 
     * @param description
     *                test description
     * @param testType
     *                type of test
     * @throws Exception
     *                 for all possible exceptions
     */
    protected void constructTestCommands(JckTestDescription description,
            byte testType) throws Exception {
        Vector params = null;
        ExecStatment statment = null;

        // Environment setup and URL variables are added only when the test compiles or executes;
        // SetStatments add no mapping entry, while each export exec gets an unchecked 0x80 entry.
        if ((((testType & 1) != 0) || ((testType & 2) != 0))) {
            // In executeonly mode, classes are taken from this test's directory in the reference
            // run instead of from the work dir.
            if (!comporexecoverride.equals("executeonly"))
                this.levelCmdTree.addNext(new SetStatment(
                        "CLASSPATH", new String[] {
                                "(GET_ENV:iu:test.work.dir)(GET_ENV:iu:PS)(GET_ENV:iu:CLASSPATH)" }));
            else
                this.levelCmdTree.addNext(new SetStatment(
                        "CLASSPATH", new String[] {
                                this.oldinit_work_dir + "/" + this.oldtest_name
                                        + "(GET_ENV:iu:PS)(GET_ENV:iu:CLASSPATH)" }));

            //export CLASSPATH
            params = new Vector();
            params.add("CLASSPATH");
            statment = new ExecStatment("export", params);
            this.levelCmdTree.addNext(statment);
            this.exitCodeMaping.add(new Byte((byte) 0x80));

            // The library search path variable depends on ARCH: PATH on wintel, SHLIB_PATH on
            // hp-ux, DYLD_LIBRARY_PATH on mac_os_x, each built from PATH, PS and LD_LIBRARY_PATH;
            // any other value adds nothing.
            String arch = ArrayOps.arrToStr((Object[]) levelEnvTable
                    .getEnv("ARCH"));
            if (arch.equals("wintel")) {
                this.levelCmdTree.addNext(new SetStatment(
                        "PATH", new String[] {
                                "(GET_ENV:iu:PATH)(GET_ENV:iu:PS)(GET_ENV:iu:LD_LIBRARY_PATH)" }));
                params = new Vector();
                params.add("PATH");
                statment = new ExecStatment("export", params);
                this.levelCmdTree.addNext(statment);
                this.exitCodeMaping.add(new Byte((byte) 0x80));
            } else if (arch.equals("hp-ux")) {
                this.levelCmdTree.addNext(new SetStatment(
                        "SHLIB_PATH", new String[] {
                                "(GET_ENV:iu:PATH)(GET_ENV:iu:PS)(GET_ENV:iu:LD_LIBRARY_PATH)" }));
                params = new Vector();
                params.add("SHLIB_PATH");
                statment = new ExecStatment("export", params);
                this.levelCmdTree.addNext(statment);
                this.exitCodeMaping.add(new Byte((byte) 0x80));
            } else if (arch.equals("mac_os_x")) {
                this.levelCmdTree.addNext(new SetStatment(
                        "DYLD_LIBRARY_PATH", new String[] {
                                "(GET_ENV:iu:PATH)(GET_ENV:iu:PS)(GET_ENV:iu:LD_LIBRARY_PATH)" }));
                params = new Vector();
                params.add("DYLD_LIBRARY_PATH");
                statment = new ExecStatment("export", params);
                this.levelCmdTree.addNext(statment);
                this.exitCodeMaping.add(new Byte((byte) 0x80));
            } //fi

            //make global variable test=testUrl
            String suiteUrl = "(GET_ENV:iu:TESTBASE)/"
                    + testItem.getTestSuite() + "/testsuite.html";
            String testUrl = "(GET_ENV:iu:TESTBASE)/"
                    + testItem.getTestSuiteOffset() + "/"
                    + testItem.getTestRelPath() + "/" + testItem.getTestName();

            this.levelCmdTree.addNext(new SetStatment("test",
                    new String[] { testUrl }));
            this.levelCmdTree.addNext(new SetStatment("testURL",
                    new String[] { "file://" + testUrl }));
            this.levelCmdTree.addNext(new SetStatment("testSuiteRootURL",
                    new String[] { "file://" + suiteUrl }));
        } //fi

        // Compile and rmic steps are generated only for items of type jck, while the execution
        // block below applies to any type.
        if (testItem.getTestType().equals("jck")) {

            if ((testType & 1) != 0) {
                // Compiling is skipped in executeonly mode, and an empty JAVAC falls back to
                // JAVA_HOME/bin/javac.
                if (!comporexecoverride.equals("executeonly")) {
                    String javac = ArrayOps
                            .arrToStr((Object[]) levelEnvTable
                                    .getEnv("JAVAC"));
                    if (javac == null || javac.trim().length() == 0) {
                        String javahome = ArrayOps
                                .arrToStr((Object[]) levelEnvTable
                                        .getEnv("JAVA_HOME"));
                        javac = javahome + "/bin/javac";
                    }
                    // With bit 4 set, each source gets its own javac run and mapping entry, e.g.
                    // three sources give three execs, each mapped to testType.
                    if ((testType & 4) != 0) {

                        String[] javaSrc = getStringArray(description
                                .getDescription("source"));
                        for (int i = 0; (javaSrc != null) && (i < javaSrc.length); i++) {
                            params = new Vector();
                            params.add("(GET_ENV:eu:JAVAC_OPTS)");
                            params.add("-d");
                            params.add("(GET_ENV:eu:test.work.dir)");
                            params.add("(GET_ENV:iu:TESTBASE)/(GET_ENV:iu:test.testlist.prefix)/"
                                    + javaSrc[i]);
                            statment = new ExecStatment(javac, params);
                            this.levelCmdTree.addNext(statment);
                            this.exitCodeMaping.add(new Byte(testType));
                        } //rof
                    } else {
                        //put all classes to one command
                        String[] javaSrc = getStringArray(description
                                .getDescription("source"));
                        // Otherwise a single javac call compiles every source; it is added even
                        // when no source is listed.
                        params = new Vector();
                        params.add("(GET_ENV:eu:JAVAC_OPTS)");
                        params.add("-d");
                        params.add("(GET_ENV:eu:test.work.dir)");
                        for (int i = 0; (javaSrc != null) && (i < javaSrc.length); i++) {

                            params
                                    .add("(GET_ENV:iu:TESTBASE)/(GET_ENV:iu:test.testlist.prefix)/"
                                            + javaSrc[i]);
                        } //rof
                        statment = new ExecStatment(javac, params);
                        this.levelCmdTree.addNext(statment);
                        this.exitCodeMaping.add(new Byte(testType));
                    } //fi
                } //fi
            } //fi
            //RMIC
            String[] rmicClasses = getStringArray(description
                    .getDescription("rmicClasses"));
            // rmicClasses takes precedence, and rmicClass is read only when rmicClasses is absent.
            if (rmicClasses == null) {
                rmicClasses = getStringArray(description
                        .getDescription("rmicClass"));
            } //fi
            // rmic runs whenever classes are listed, whether or not bit 1 is set, except in
            // executeonly mode.
            if ((rmicClasses != null) && (rmicClasses.length > 0)) {
                if (!comporexecoverride.equals("executeonly")) {
                    String rmic = ArrayOps.arrToStr((Object[]) levelEnvTable
                            .getEnv("RMIC"));
                    if (rmic == null || rmic.trim().length() == 0) {
                        String javahome = ArrayOps
                                .arrToStr((Object[]) levelEnvTable
                                        .getEnv("JAVA_HOME"));
                        rmic = javahome + "/bin/rmic";
                    }
                    params = new Vector();
                    params.add("(GET_ENV:eu:RMIC_OPTS)");
                    params.add("-d");
                    params.add("(GET_ENV:eu:test.work.dir)");
                    for (int i = 0; i < rmicClasses.length; i++)
                        params.add(rmicClasses[i]);
                    statment = new ExecStatment(rmic, params);
                    this.levelCmdTree.addNext(statment);
                    this.exitCodeMaping.add(new Byte(testType));
                }
            }

        } //fi
        // Execution is skipped in precompile mode; each executeClass entry gets one java exec,
        // mapped to testType so that its status is checked.
        if ((testType & 2) != 0 && !comporexecoverride.equals("precompile")) {
            //EXECUTE CLASSES

            String[] javaCls = getStringArray(description
                    .getDescription("executeClass"));

            String javaExec = ArrayOps.arrToStr((Object[]) levelEnvTable
                    .getEnv("JAVA"));
            // An empty JAVA falls back to JAVA_HOME/bin/java.
            if (javaExec == null || javaExec.trim().length() == 0) {
                String javahome = ArrayOps.arrToStr((Object[]) levelEnvTable
                        .getEnv("JAVA_HOME"));
                javaExec = javahome + "/bin/java";
            }

            for (int i = 0; (javaCls != null) && (i < javaCls.length); i++) {
                params = new Vector();
                params.add("(GET_ENV:eu:JAVA_OPTS)");
                params.add(javaCls[i]);
                //add java arguments
                String args = getJavaClassesParam(testType, description
                        .getDescription("context"), description
                        .getDescription("executeArgs"));
                // The argument string is split into separate parameters by parsing it into a
                // throwaway ExecStatment and taking its parameter vector.
                if (args.length() != 0) {
                    statment = (ExecStatment) EnvParser.parseArguments(args,
                            new ExecStatment("fake"));
                    Vector paramVec = statment.getParamVec();
                    for (int j = 0; (paramVec != null) && (j < paramVec.size()); j++)
                        params.add((String) paramVec.get(j));
                }
                statment = new ExecStatment(javaExec, params);
                this.levelCmdTree.addNext(statment);
                this.exitCodeMaping.add(new Byte(testType));
            } //rof
        } //fi

        // The post-test suite part is appended last, so its execs follow the test's own and are
        // counted in postTestSteps.
        addSuiteTree(false);
    } //constructTestCommands()
    
    /**
     * Merges the suite's pre-test part (toTop) or post-test part into levelCmdTree, and does
     * nothing without a suite tree or when the chosen part is empty. Only the post-test part adds
     * mapping entries here, because the pre-test part is merged before configureToSaveStatus
     * counts the execs.
     */
    private void addSuiteTree(boolean toTop)
    {
        if(suiteCmdTree == null)return;
        
        CommandTreeStorage suiteTree = null;
        
        suiteTree = suiteCmdTree.getTreePart((toTop) ? 22L : 23L );
        
        LangComponent component = suiteTree.head;
        
        if(suiteTree.last == null)return;
        if(!toTop) {
            // The post_test part's execs are never checked, and the last step stays the test's own.
            postTestSteps = suiteTree.countExecStatments();
            for(int i = 0; i < postTestSteps; i++) exitCodeMaping.add(new Byte((byte) 0x80));
        }
        
        for(; component != null; component = component.next){
        } //rof
        
        // With no level tree yet, the suite part itself becomes the tree.
        if(levelCmdTree == null)
            this.levelCmdTree = suiteTree;
        else
        if(toTop)
            levelCmdTree.addToTop(suiteTree);
        else
            levelCmdTree.addToBottom(suiteTree);
    } //addSuiteTree()

    /**
     * Fill array of classes to exec command string.
     * 
     * @param obj
     *                object to define classes used for execution
     * @return array of classes as string objects
     */
    protected String[] getStringArray(Object obj) {
        return JckTestDescription.getStringArray(obj);
    } //getStringArray()

    /**
     * Make parameter list for executed class.
     * 
     * @param testType
     *                type of test
     * @param context
     *                definition of values of some parameters
     * @param param
     *                static parameters of classes
     */
    protected String getJavaClassesParam(byte testType, Object context,
            Object param) {

        // Each context name becomes a flag followed by its value: "-name (GET_ENV:eu:name)" when
        // the level environment has an entry for it, otherwise "-name true".
        Vector vec = new Vector();
        String argument = null;

        //		/////////////CONTEXT
        String[] contextArr = JckTestDescription.getStringArray(context);

        for (int i = 0; (contextArr != null) && (i < contextArr.length); i++) {
            vec.add("-" + contextArr[i]);
            Object obj = this.levelEnvTable
                    .getEnv(contextArr[i]);
            if (obj != null) {
                vec.add("(GET_ENV:eu:"
                        + contextArr[i] + ")");
            } else
                vec.add("true");
        } //rof
        ////////////END CONTEXT
        String[] arr = ArrayOps.add(
                JckTestDescription.getStringArray(param),
                ArrayOps.vectorToStrArr(vec));
        // The static executeArgs come first and the context flags after them, e.g. executeArgs
        // {"-v"} with an unset context {"host"} gives "-v", "-host", "true" joined into one
        // string.
        argument = ArrayOps.arrToStr(arr);

        return argument;
    } //getJavaClassesParam()

    /**
     * Method for analyzing status of exeuted commands. Returns 0 if every
     * checked command finished correctly, 1 otherwise.
     */
    protected int analyzeTestStatus() throws IncompleteException {
        byte execType;
        int pos;
        Object[] exitSet = levelCmdTree.getExitValSet();

        Object[] mappingObj = exitCodeMaping.toArray();
        Logger.debugMessage("exitCodeMaping: ");
        ArrayOps.printArr(mappingObj);
        Logger.debugMessage("exitSet: ");
        ArrayOps.printArr(exitSet);
        // Mapping entries and exit values are paired by index, so unequal counts cannot be judged
        // and the test becomes incomplete.
        if (mappingObj.length != exitSet.length)
            throw new IncompleteException(this.testItem.toString()
                    + " exitCodeMaping: " + mappingObj.length + "; exitCodes: "
                    + exitSet.length);
        // Walks backwards and stops at the first failing checked entry; the test's own last step
        // is at index length - 1 - postTestSteps.
        for (pos = mappingObj.length - 1; pos > -1; pos--) {
            execType = ((Byte) mappingObj[pos]).byteValue();
            //check iu_commands
            if ((execType & 0xFFFFFF80) != 0)
                continue;

            // Entries with bit 0x80 set were skipped above; e.g. five entries with one post-test
            // step give last = 3.
            if (checkComponentStat(((Integer) exitSet[pos]).intValue(),
                    execType, pos, mappingObj.length - 1 - postTestSteps) != 0)
                return 1;
        } //rof
        return 0;
    } //analyzeTestStatus()

    /**
     * Check status of component.
     */
    private int checkComponentStat(int status, byte execType, int pos, int last) {
        int res = 0;

        // The final mapping entry of a negative test (bit 0x40 clear) succeeds only on exit codes
        // 97 and 1, and fails on 0. Every other entry succeeds on 0 or 95. Any remaining non-zero
        // code fails the test.
        if (((execType & 0x40) == 0)
                && (pos == last))//result of last started component
            res = ((status != 97) && (status != 1)) ? (status == 0 ? 1 : status)
                    : 0;
        else if (status == 95)
            res = 0;
        else
            res = status;

        // For the last step of a negative test, exit 0 becomes 1 and fails while exit 97 passes;
        // for any other step, exit 95 passes but 97 fails.
        if (((execType & 0x40) == 0) && (pos == last))
            if (res != 0)
                return 1; //last started component has not finished correctly
            else;//ok
        else if (res != 0)
            return 1;//error with execution of component other than last
                     // started

        return 0;
    } //checkComponentStat()

    //HELP

    /**
     * Help for finding the name of test. Used when name section is not defined
     * in configuration file.
     * 
     * @param name
     *                path for cutting
     */
    private static String findLastName(String name) {
        // Trailing slashes are stripped first, e.g. "a/b/" gives end 3 and returns "b"; a name
        // with no slash, such as "abc", is returned whole.
        int end = name.length();
        int startPos = -1;
        while (true) {
            if ((startPos = name.lastIndexOf('/', end - 1)) != end - 1)
                break;
            end--;
        } //elihw
        return name.substring(startPos + 1, end);
    } //findLastName()

} //JckTestLevelControl
