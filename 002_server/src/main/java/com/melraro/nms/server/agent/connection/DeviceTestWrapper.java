/*
 * Holds one device together with the outcome of testing it through a ConnectionTester. Each test
 * method (single, intensive, or a wake test of several pings) ends in setReachableStatus. That
 * method stores the result, compares it with the device's own reachable flag to set stateChanged,
 * and keeps the times when the device became reachable or unreachable. As a Runnable it runs the
 * single test and then counts down an optional latch once, so a caller can wait for a batch of
 * wrappers.
 */
package com.melraro.nms.server.agent.connection;

import com.melraro.nms.model.Device;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a device together with the results of its reachability tests.
 */
public class DeviceTestWrapper implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(DeviceTestWrapper.class);

	/**
	 * Volatile so that threads running tests see a device replaced through setDevice.
	 */
	private volatile Device device;
	private boolean reachable;
	private boolean redundantReachable;
	private boolean stateChanged;
	private long unreachableBegin;
	private long reachableBegin;
	private ConnectionTester connectionTester;
	private CountDownLatch doneSignal;

	public DeviceTestWrapper( Device device, ConnectionTester connectionTester ) {
		this.device = device;
		redundantReachable = device.isReachableByRedundantNms();
		this.connectionTester = connectionTester;
	}

	/**
	 * Passes 1000 as the interval between tries.
	 */
	public void performIntensiveTest() {
		setReachableStatus(
			connectionTester.performIntensiveTest(
				device.getIp(), 
				device.getIntensiveTestDuration(), 
				1000 ) );
	}

	/**
	 * This method will perform several pings and every successful ping
	 * 		will increment a counter, if counter reach minForSuccess, device will be reachable,
	 * 		otherwise it will be set as unreachable
	 * @param minForSuccess 
	 * @param maxTries
	 * @param tryPeriod Time in milis to sleep before next ping try
	 * 
	 */
	public void performIntensiveWakeTest( int minForSuccess, int maxTries, long tryPeriod) {
		int successCount = 0;
		int totalCount = 0;
		// Stops after minForSuccess successes or after maxTries attempts. For example, with 3 and
		// 5, the results yes, no, yes, yes end the test after the fourth try as reachable.
		while( successCount < minForSuccess && totalCount++ < maxTries) {
			if (connectionTester.isReachable( device.getIp(), device.getTestTimeout() ) ) {
				successCount++;
				log.debug( "Response {} from {}", successCount+"/"+minForSuccess, device.getIp() );
			} else {
				log.debug( "Ping {} failed from {}", totalCount+"/"+ maxTries, device.getIp() );
			}

			// Periods of 100 or less skip the sleep. The sleep also follows the last attempt, and
			// an interrupt only ends that sleep.
			if (tryPeriod > 100) {
				try{ Thread.sleep( tryPeriod ); } catch (InterruptedException ie) {/*do nothing*/}
			}
		}
		setReachableStatus(successCount >= minForSuccess);
	}

	public void performTest() {
		setReachableStatus(
			connectionTester.isReachable( device.getIp(), device.getTestTimeout() ));
	}

	/**
	 * Performs the reachability test and signals its completion.
	 */
	public void run() {
		performTest();
		countDown();
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
		redundantReachable = device.isReachableByRedundantNms();
	}

	public boolean isReachable() {
		return reachable;
	}

	public boolean isStateChanged() {
		return stateChanged;
	}

	public ConnectionTester getConnectionTester() {
		return connectionTester;
	}

	public void setConnectionTester( ConnectionTester connectionTester ) {
		this.connectionTester = connectionTester;
	}

	public void setDoneSignal( CountDownLatch doneSignal ) {
		this.doneSignal = doneSignal;
	}

	/**
	 * Synchronized and clears the latch, so repeated calls count down at most once.
	 */
	public synchronized void countDown() {
		if ( doneSignal != null ) {
			doneSignal.countDown();
			doneSignal = null;
		}
	}

	public long getUnreachableBegin() {
		return unreachableBegin;
	}

	public long getReachableBegin() {
		return reachableBegin;
	}

	public void setReachableBegin( long reachableBegin ) {
		this.reachableBegin = reachableBegin;
	}

	public boolean isRedundantReachable() {
		return redundantReachable;
	}

	public void setRedundantReachable(boolean redundantReachable) {
		this.redundantReachable = redundantReachable;
	}

	@Override
	public boolean equals( Object object ) {
		// Equality and hash code follow the device, so ChainExecutor treats two wrappers of one
		// device as the same entry.
		boolean isEqual = object == this;

		if ( !isEqual && object instanceof DeviceTestWrapper ) {
			DeviceTestWrapper deviceWrapper = (DeviceTestWrapper)object;
			isEqual = deviceWrapper.getDevice().equals( getDevice() );
		}

		return isEqual;
	}
	
	@Override
	public int hashCode() {
		return device.hashCode();
	}

	@Override
	public String toString() {
		return device.getIp();
	}


	private void setReachable(boolean reachable) {
		this.reachable = reachable;
		// Example: a device stored as reachable with a new result of false gives stateChanged
		// true.
		stateChanged = isReachable() != device.isReachable();
	}
	private void setReachableStatus( boolean reachable ) {
		this.reachable = reachable;
		if ( reachable ) {
			unreachableBegin = 0;
			setReachable(true);
			setRedundantReachable(false);
			// reachableBegin is set only on the first changed success and is not overwritten until
			// an unreachable change resets it.
			if (isStateChanged() && reachableBegin == 0) {
				reachableBegin = System.currentTimeMillis();
			}
		} else {
			// While the redundant NMS still reaches the device, the state is stored but neither
			// start time is touched.
			if ( isRedundantReachable() ) {
				log.debug( "device is Reachable By Redundant {}", device.getIp());
				setReachable( false );
			} else {
				setReachable( false );
				// Records the unreachable start once per outage and clears reachableBegin.
				if ( isStateChanged() && unreachableBegin == 0) {
					unreachableBegin = System.currentTimeMillis();
					reachableBegin = 0;
				}
			}
		}
	}
}
