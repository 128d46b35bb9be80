package tonga.ctl.srv.interfaces;

/**
 * The common definitions of some constants and other stuff used in Tonga
 * Server Session Management.
 */
public interface Defs {

    /**
     * Channel event which notify about creating and opening new channel.
     * Let remark that one channel connection between two tonga instances
     * is one BctPeer object in tonga.
     */
    public final static int CHANNEL_ADDED = 41;

    /**
     * Channel event which notify about deleting new channel after closing
     * it. Let remark that closed and not deleted channel is
     * one BctPeer object in tonga.
     */
    public final static int CHANNEL_DELETED = 42;

    /**
     * The first constant identify side of connection. This variable is
     * used in FlowControl to identify the FlowServer instance.
     */
    public final static int SERVER_SIDE_MODE = 1;

    /**
     * The second constant identify side of connection. This variable is
     * used in FlowControl to identify the FlowControl (client) side.
     */
    public final static int CLIENT_SIDE_MODE = 2;

    /**
     * The first constant identify side of connection. This variable is
     * used in FlowControl to identify the FlowControl instance.
     */
    public final static int CLIENT_INIT_MODE = 3;

    /**
     * The second constant identify side of connection. This variable is
     * used in FlowControl to identify the FlowServer (server side).
     */
    public final static int SERVER_INIT_MODE = 4;

    /**
     * The constant identify the reqponce for service request.
     */
    public final static int ACCEPT_SERVICE = 1;

    /**
     * The constant identify the reqponce for service request.
     */
    public final static int DENY_SERVICE = 2;

    /**
     * The first constant identify the mode for search appropriate Service
     * Provider. This constant
     * define the search mode for cases when some Service Providers
     * can be appropriate by parameters but only one with least load
     * is chosen.
     */
    public final static int FIND_BEST_SERVICE = 1;

    /**
     * The second constant identify the mode for search appropriate Service
     * Provider. This constant
     * define the search mode for cases when some Service Providers
     * can be appropriate by parameters and any one can be chosen
     * (with sequantial policy).
     */
    public final static int FIND_ANY_SERVICE = 2;

    /**
     * The constant define the name of enviroment variable containing
     * the server workload if it was not set in environment.
     */
     public static final String FS_ENV_LOCAL_VAR = 
        "FS_LOCAL_DEFAULT_WORKLOAD";

    /**
     * The constant define the prefix of the name of enviroment variable
     * containing the server workload capasity for different operation systems.
     * All this variables has the prifix FS_ and the OS compatelble postfix.
     */
     public static final String FS_ENV_PREFIX_VAR = "FS_";

    /**
     * The constant define server workload if it was not set in 
     * environment.
     */
     public static final int FS_LOCAL_DEFAULT_WORKLOAD = 5;

    /**
     * The constant define the set of default workload for different 
     * operation systems if one was not set in environment. The simbols 
     * explantion:
     * -0 - the default workload
     * -1 - the workload capasity for Solaris OS
     * -2 - the workload capasity for Linux OS
     * -3 - the workload capasity for Windows NT OS
     * -4 - the workload capasity for Windows 2000 OS
     * -5 - the workload capasity for Windows Millenium OS
     * -6 - the workload capasity for Windows 95 OS
     * -7 - the workload capasity for Windows 98 OS
     */
     public static final int[] FS_CAPASITY_ARRAY = 
            new int[] { 6, 6, 6, 6, 6, 2, 1, 1 };

    /**
     * The index of the default operation system desctiptor.
     */
     public static final int FS_DEFAULT_INDEX = 0;

    /**
     * The index of the Solaris operation system descriptor.
     */
     public static final int FS_SOLARIS_INDEX = 1;

    /**
     * The index of the Linux operation system descroptor.
     */
     public static final int FS_LINUX_INDEX = 2;

    /**
     * The index of the Windows NT operation system descriptor.
     */
     public static final int FS_WIN_NT_INDEX = 3;

    /**
     * The index of the Windows 2000 operation system descriptor.
     */
     public static final int FS_WIN_00_INDEX = 4;

    /**
     * The index of the Windows Millenium operation system descriptor.
     */
     public static final int FS_WIN_ME_INDEX = 5;

    /**
     * The index of the Windows 95 operation system descriptor.
     */
     public static final int FS_WIN_95_INDEX = 6;

    /**
     * The index of the Windows 98 operation system descriptor.
     */
     public static final int FS_WIN_98_INDEX = 7;
}
