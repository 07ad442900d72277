package com.melraro.nms.server.agent.connection;

/**
 * Defines the functionality of a service that tests the connectivity to a device or location
 */
public interface ConnectionTester {
		
	/**
	 * Tests the connectivity to a specified IP address with the default timeout.
	 * 
	 * @param ip
	 * @return true if the IP address is reachable, otherwise false
	 */
	boolean isReachable( String ip );		

	/**
	 * Tests the connectivity to a specified IP address
	 * 
	 * @param ip
	 * @param timeout set value for responseTimeout of ping
	 * @return true if the IP address is reachable, otherwise false
	 */
	boolean isReachable( String ip, int timeout );		

	/**
	 * Tests the connectivity to a specified IP address. If echo fail will repeat
	 * this ping after an interval. This cycle will repeat until no more that
	 * <code>duration</code> had been passed, then stop the test.
	 * 
	 * @param ip
	 * @param duration
	 * @param interval sleep time between ping tries
	 * @return true if the IP address is reachable on duration time, otherwise false
	 */
	boolean performIntensiveTest( String ip, int duration, int interval );		
	
}
