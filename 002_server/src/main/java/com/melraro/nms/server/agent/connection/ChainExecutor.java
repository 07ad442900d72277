/*
 * Dispatches device test wrappers to handler chains on a fixed thread pool, choosing the chain by
 * whether the device is managed and whether its reachable state changed. A lock-guarded set
 * records the wrappers whose chain is in progress, so a device already in a chain is not submitted
 * again. The entry is removed by the ChainFinalizer at the end of each chain, or right away when
 * no chain applies.
 */
package com.melraro.nms.server.agent.connection;

import com.melraro.nms.common.NamedThreadFactory;
import com.melraro.nms.common.pattern.AbstractChainHandler;
import com.melraro.nms.common.pattern.ChainFactory;
import com.melraro.nms.common.pattern.ChainHandler;
import com.melraro.nms.common.pattern.ChainWorker;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ProjectWebServiceManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the handler chains for device wrappers whose reachable state was tested.
 */
public class ChainExecutor {
	
	private static final Logger log = LoggerFactory.getLogger( ChainExecutor.class );
	
	private ExecutorService threadPool;
	/**
	 * Wrappers are equal when their devices are equal, so this set holds at most one entry per
	 * device.
	 */
	private Set<DeviceTestWrapper> chainedWrappers;
	private Lock lock;
	
	private ChainHandler<DeviceTestWrapper> changedReachableChain;
	private ChainHandler<DeviceTestWrapper> changedUnreachableChain;
	private ChainHandler<DeviceTestWrapper> unchangedReachableChain;
	private ChainHandler<DeviceTestWrapper> unchangedUnreachableChain;

	public ChainExecutor( EntityServiceLocal entityService, ProjectWebServiceManager webServiceManager, int maxThreads ) {
		threadPool = Executors.newFixedThreadPool( maxThreads, new NamedThreadFactory("ChainExecutor") );
		chainedWrappers = new HashSet<DeviceTestWrapper>();
		// A fair lock. Because it is reentrant, executeChain can call chainFinished while add
		// still holds it.
		lock = new ReentrantLock( true );
		AlertHandler alertHandler = new UnreachableAlertHandler( entityService, true ); 
		// Chain for a change to unreachable; it ends with the ChainFinalizer that releases the
		// wrapper.
		changedUnreachableChain = 
			ChainFactory.create( new AbstractChainHandler[] {
				new IntensiveTestConnectionHandler(),
				new RedundantHandler( webServiceManager, entityService),
				alertHandler,
				new ReachableStateHandler( entityService, false ),
				new ChainFinalizer( this ) }); 
		
		AlertHandler reachableAlertHandler = new UnreachableAlertHandler( entityService, true );
		// Chain for a change to reachable. It uses its own UnreachableAlertHandler instance and
		// also ends with a ChainFinalizer.
		changedReachableChain = 
			ChainFactory.create( new AbstractChainHandler[] {
				new IntensiveWakeTestHandler(),
				reachableAlertHandler,
				new ReachableStateHandler( entityService ),
				new ChainFinalizer( this )});

		// No chains are run when the reachable state did not change
		unchangedReachableChain = null;
		unchangedUnreachableChain = null;
	}

	/**
	 * Add a DeviceTestWrapper for ping testing.
	 * To avoid overwork, a wrapper is not added if it is already pinging.
	 */
	public void add( DeviceTestWrapper deviceWrapper ) {
		lock.lock();
		try {
			// The check and the insert both happen under the lock, so two concurrent adds for one
			// device submit only one chain.
			if ( !chainedWrappers.contains(deviceWrapper) ) {
				chainedWrappers.add( deviceWrapper );
				executeChain( deviceWrapper );
			}
		} finally {
			lock.unlock();
		}
	}

	public boolean contains( DeviceTestWrapper deviceWrapper ) {
		lock.lock();
		try {
			return chainedWrappers.contains( deviceWrapper );
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Called by ChainFinalizer or by executeChain; after this the device can be added again.
	 */
	void chainFinished( DeviceTestWrapper deviceWrapper ) {
		lock.lock();
		try {
			chainedWrappers.remove( deviceWrapper );
		} finally {
			lock.unlock();
		}
	}
	
	public void shutdown() {
		log.info( "shutdown()" );
		// shutdownNow interrupts running workers and drops queued ones, which then never reach
		// their finalizer. The set is cleared so no stale entries remain.
		threadPool.shutdownNow();
		chainedWrappers.clear();
	}
	
	private void executeChain( DeviceTestWrapper deviceWrapper ) {
		boolean isReachable = deviceWrapper.isReachable();
		
		ChainHandler<DeviceTestWrapper> chain = null;
		// Unmanaged devices get no chain.
		if ( !deviceWrapper.getDevice().isManaged() ) { chain = null; }
		else if ( deviceWrapper.isStateChanged() ) {
			log.info( "The reachable state of {} changed to {}", deviceWrapper.getDevice().getIp(), isReachable );
			chain = isReachable ? changedReachableChain : changedUnreachableChain;
		} else {
			// Both unchanged chains are null, so unchanged devices are released at once.
			chain = isReachable ? unchangedReachableChain : unchangedUnreachableChain;
		}

		if ( chain != null ) {
			threadPool.execute( new ChainWorker(chain, deviceWrapper) );
		} else {
			chainFinished( deviceWrapper );
		}
	}
	
}
