package com.melraro.nms.server.drivers.cli;

import com.melraro.nms.model.Device;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

public interface CLIDriver {
    /**
     * Set the {@link Device} to be use in the driver
     * @param d Device
     */
    public void bind(Device d);
    /**
     * Executes a command with the driver protocol and returns output as a string
     * @param command The command to be executed
     * @return The output in String format
     * @throws IOException
     */
    public String runCommand(String command) throws IOException;
    /**
     * Executes a command and reads its output until one of the given patterns matches
     * @param command The command to be executed
     * @param extraPatterns Patterns that end the read
     * @return The output in String format
     * @throws IOException
     */
    public String runCommand(String command,Pattern... extraPatterns)  throws IOException;
    /**
     * Retrieves inventory info from the binded Device. The format used is the one returned by the command used (No parsing)
     * @return The inventory info
     * @throws IOException
     * @throws LoginException
     */
    public String getIntentoryData() throws IOException, LoginException ;
    /**
     * Retrieves device configuration info. The format used is the one returned by the command used (No parsing)
     * @return The configuration info
     * @throws IOException
     * @throws LoginException
     */
    public String getDeviceConfigurationData() throws IOException, LoginException;
    /**
     * Retrieves needed information for Ticket Creation. The format used is the one returned by the command used (No parsing)
     * @return The configuration info
     * @throws IOException
     * @throws LoginException
     */
    public String closeTicketData() throws IOException, LoginException;
    /**
     * Disconnects driver from binded connector
     */
    public void disconnect();
    /**
     * Connects driver to binded connector
     */
    public void connect() throws IOException, LoginException;

}
