/*
 * Shared command strings and one end-of-output pattern used by the CLI drivers.
 */
package com.melraro.nms.server.drivers.cli;

import java.util.regex.Pattern;

public class Command {
	//CALLBACK COMMANDS 
	public static final String TERMINAL_LENGTH_CMD = "terminal length 0";
	public static final String SCREEN_LENGHT_CMD = "screen-length 0 temporary";
	public static final String CLI_SCREEN_LENGHT_CMD = "set cli screen-length 0";
	public static final String SHOW_LOG_CMD = "show log";
	public static final String SHOW_DATE_CMD = "show date";
	public static final String SHOW_CLOCK_CMD = "show clock";
	public static final String SHOW_FRAME_RELAY_PVC_CMD = "show frame-relay pvc";
	public static final String FIREWALL_TERMINAL_PAGER_CMD = "terminal pager 0";
	/**
	 * Matches "end" after any non-word characters, or "exit", either optionally followed by "
	 * ---"; CiscoDriver tests it against the last configuration line to accept the output as
	 * complete.
	 */
	public static final Pattern END_CMD = Pattern.compile("(\\W*end|exit)( ---)?");
	//INVENTORY COMMANDS
	public static final String SHOW_INVENTORY_CMD = "show inventory";
    public static final String SHOW_VERSION_CMD = "show version";
    public static final String DISPLAY_VERSION_CMD = "display version";
    // DEVICE CONFIGURATION COMMANDS
    public static final String SHOW_RUNNING_CONFIG_CMD = "show running-config";
    public static final String SHOW_CONFIGURATION_CMD = "show configuration";
    public static final String CURRENT_CONFIGURATION_CMD = "display current-configuration";
    public static final String SH_CONF_CMD = "sh conf";
    
    //SEPARATOR, COMMON
    public static final String NEW_LINE_INPUT = "\n";
    public static final String RETURN = "return";
    
	
}
