/*
 * A tester that ignores the address and timing and returns the reachable value given at
 * construction from both tests.
 */
package com.melraro.nms.server.agent.connection;

public class FakeConnectionTester extends AbstractConnectionTester {

	private boolean reachable;
	
	public FakeConnectionTester(boolean reachable) {
		this.reachable = reachable;
	}
	
	@Override
	public boolean isReachable(String ip, int timeout) {
		
		return reachable;
	}

	@Override
	public boolean performIntensiveTest(String ip, int duration, int interval) {
		
		return reachable;
	}
}
