package com.melraro.nms.server.agent.connection;

import com.melraro.nms.common.pattern.AbstractChainHandler;

/**
 * Last element of a chain: marks the device wrapper as finished in the executor.
 */
public class ChainFinalizer extends AbstractChainHandler<DeviceTestWrapper> {
	
	private ChainExecutor chainExecutor;
	
	
	public ChainFinalizer( ChainExecutor chainExecutor ) {
		super( false );
		this.chainExecutor = chainExecutor;
	}

	@Override
	protected boolean handle( DeviceTestWrapper deviceWrapper, boolean alreadyHandled ) {
		chainExecutor.chainFinished( deviceWrapper );
		// Passes the handled flag through unchanged.
		return alreadyHandled;
	}
	
}
