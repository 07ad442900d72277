/*
 * Cisco variant that turns paging off with the firewall pager command and returns null inventory
 * without connecting.
 */
package com.melraro.nms.server.drivers.cli;

import java.io.IOException;

import javax.security.auth.login.LoginException;

public class CiscoFirewallDriver extends CiscoDriver {
    
    public CiscoFirewallDriver(){
        super();
        setTerminalLenght(Command.FIREWALL_TERMINAL_PAGER_CMD);
    }
    
    @Override
	public String getIntentoryData() throws IOException, LoginException {
		return null;
	}
}
