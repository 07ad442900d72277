/*
 * Base for testers that keeps a shared timeout, 2000 by default, which the one-argument
 * isReachable uses.
 */
package com.melraro.nms.server.agent.connection;

public abstract class AbstractConnectionTester implements ConnectionTester {

	private int timeout;
	
	public AbstractConnectionTester() {
		timeout = 2000;
	}

	public boolean isReachable(String ip) {
		return isReachable(ip, getTimeout());
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
