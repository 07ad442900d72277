/*
 * Fetches configuration in one session with "Show configuration", trimmed and with the generation
 * banner removed, without CiscoDriver's running-config check and fallback.
 */
package com.melraro.nms.server.drivers.cli;

import java.io.IOException;

import javax.security.auth.login.LoginException;

public class Cisco619Driver extends CiscoDriver {
    
    public static final String SHOW_CONFIGURATION = "Show configuration";
    
    @Override
    public String getDeviceConfigurationData() throws IOException, LoginException {
        connect();
        String showRun = runCommand(SHOW_CONFIGURATION).trim();
        disconnect();
        return formatConfigurationOutput(showRun);
    }
}
