/*
 * Drives Cisco-style CLI sessions in which each public data method opens a session, runs show
 * commands and closes it again. connect chains the base telnet or SSH login with an attempt at
 * enable mode and a paging command. Configuration retrieval falls back from show running-config to
 * show configuration when the first output looks invalid, and formatConfigurationOutput strips the
 * generation banner. Inventory and ticket data join several command outputs with newlines.
 */
package com.melraro.nms.server.drivers.cli;

import com.melraro.nms.common.StringUtil;
import com.melraro.nms.model.Device;

import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoDriver extends CLIBaseDriver implements CLIDriver{

    private static final Logger log = LoggerFactory
            .getLogger(CiscoDriver.class);
    /**
     * The final class matches one of '-', '|', '/' or a backslash, and leading whitespace is
     * removed along with the text.
     */
    private static final String GENERATING_CONFIGURATION = "\\s*Generating current config:\\s+[-|/\\\\]"; 
    /**
     * Subclasses replace this through setTerminalLenght before connect runs it.
     */
    private String terminalLenghtCommand = Command.TERMINAL_LENGTH_CMD;

 
    
    public CiscoDriver() {
        super();
        // Gives getLogDate a regex made of a month abbreviation, an optional zero and the day
        // number; get1DayLog uses it to keep only today's log lines.
        this.format = new SimpleDateFormat("MMM'\\s*0?'d'\\s.*'");
    }
    
    public void setTerminalLenght(String terminal_lenght) {
        terminalLenghtCommand = terminal_lenght;
    }
    
    @Override
    public void bind(Device device){
        super.bind(device);
    }
	
	@Override
	public void connect() throws IOException,LoginException {
        super.connect();
        // isPrivilegedUser reads conn.hostname, so login must already have set it.
        tryPrivilegedMode(device.getPrivilegeModePassword());
        // The output of the paging command is discarded.
        runCommand(terminalLenghtCommand);
    }
    
     /**
     * Retrieves device configuration info. The format used is the one returned by the command used (No parsing).
     * First try with show running-config, and if we get invalid input, then try with show configuration
     * @return The configuration info
     * @throws IOException
     * @throws LoginException
     */
	@Override
	public String getDeviceConfigurationData() throws IOException, LoginException {
            connect();
            String showRun = runCommand(Command.SHOW_RUNNING_CONFIG_CMD).trim();
            // If there's something wrong with show running, try with configuartion command
            if(!StringUtil.lastLineMatches(showRun, Command.END_CMD) && hasInvalidInputDetected(showRun)){
                log.warn("{} return \n{}\n tring with {}", Command.SHOW_RUNNING_CONFIG_CMD,showRun,Command.SHOW_CONFIGURATION_CMD);
                showRun = runCommand(Command.SHOW_CONFIGURATION_CMD);
                if(hasInvalidInputDetected(showRun)){
                    log.error("user privileg error on device {} ",device.getIp());
                    // A null result makes formatConfigurationOutput return null, which
                    // DriverRetriever's blank check skips.
                    showRun = null;
                }
            }
            // Reached only without an exception; otherwise the caller's own disconnect closes the
            // session, as DriverRetriever does in finally.
            disconnect();
            return formatConfigurationOutput(showRun);
      }

    /**
     * @param str configuration output
     * @return true if configuration has less than 10 lines or contains invalid input string, otherwise false
     */
    private boolean hasInvalidInputDetected(String str) {
            //If output has less than 10 lines, then there's something wrong.
            if(str.split("\n").length < 10){
                return true;
            }
             return (str == null)? false : str.contains("Invalid input detected");
    }

    protected String formatConfigurationOutput(String config) {
        if (config == null){
            return null;
        }
        // replaceAll removes every occurrence of the banner, not only the first.
        String proccesedString = config.replaceAll(GENERATING_CONFIGURATION, ""); 
		return  proccesedString;
	}
	
	@Override
	public String getIntentoryData() throws IOException, LoginException {
            connect();
            StringBuilder connectionResponse = new StringBuilder();
            // Inventory output comes first, then version output, with a newline between them.
            connectionResponse.append(runCommand(Command.SHOW_INVENTORY_CMD));
            connectionResponse.append(Command.NEW_LINE_INPUT);
            connectionResponse.append(runCommand(Command.SHOW_VERSION_CMD));
            disconnect();
            return connectionResponse.toString();
	}
	
        /**
	 * {@inheritDoc}
         */
        @Override
        public String closeTicketData() throws IOException, LoginException {
		connect();
		StringBuilder connectionResponse = new StringBuilder();
                // Each section is a newline, the command name, then its output; show log adds a
                // further newline before its filtered output.
                connectionResponse.append(Command.NEW_LINE_INPUT);
		connectionResponse.append(Command.SHOW_VERSION_CMD);
		connectionResponse.append(runCommand(Command.SHOW_VERSION_CMD));
                connectionResponse.append(Command.NEW_LINE_INPUT);
		connectionResponse.append(Command.SHOW_LOG_CMD);
		connectionResponse.append(Command.NEW_LINE_INPUT);
		// Only lines matching today's date pattern are kept from the log.
		connectionResponse.append(get1DayLog(runCommand(Command.SHOW_LOG_CMD)));
		// Frame-relay PVC data is added for routers only.
		if(device.getType() == Device.Type.ROUTER){
			connectionResponse.append(Command.NEW_LINE_INPUT);
			connectionResponse.append(Command.SHOW_FRAME_RELAY_PVC_CMD);
			connectionResponse.append(Command.NEW_LINE_INPUT);
			connectionResponse.append(runCommand(Command.SHOW_FRAME_RELAY_PVC_CMD));
		}
		connectionResponse.append(Command.NEW_LINE_INPUT);
		connectionResponse.append(Command.SHOW_CLOCK_CMD);
		connectionResponse.append(runCommand(Command.SHOW_CLOCK_CMD));
		disconnect();
		return connectionResponse.toString();
	}
	
	
	/**
	 * Manual entry point that binds a driver to a device with placeholder credentials and prints
	 * its ticket data.
	 */
	public static void main(String[] args) {
		Device device = new Device("192.168.206.233");
		device.setTelnetable(true);
		device.setManaged(true);
		device.setReachable(true);
		device.setTelnetUser("<user>");
		device.setTelnetPassword("<password>");
		device.setPrivilegeModePassword("<enable-password>");
		CiscoDriver driver = null;
                try {
                        // Devices that are not managed, reachable and telnetable are skipped.
                        if(device.isManaged() && device.isReachable() && device.isTelnetable()){
                        	driver = new CiscoDriver();
                			driver.bind(device);
                			System.out.println(driver.closeTicketData());
                        }
		} catch(Exception e){
			System.out.println("ConnectionCiscoDriver device "+ device.getIp());
			System.out.println("ConnectionCiscoDriver Exception "+ e.getMessage());
		}
		finally {
			// Runs even after closeTicketData has disconnected, so a second disconnect happens.
			if(driver != null){
                                driver.disconnect();
			}
		}
	}
	
	
}
