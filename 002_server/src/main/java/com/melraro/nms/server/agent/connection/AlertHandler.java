/*
 * Gives chain handlers for device test wrappers access to the entity service. skipIfHandled goes
 * unchanged to AbstractChainHandler and defaults to false.
 */
package com.melraro.nms.server.agent.connection;

import com.melraro.nms.common.pattern.AbstractChainHandler;
import com.melraro.nms.server.EntityServiceLocal;

/**
 * Base class for handlers in the ConnectionAgent chain.  
 */
public abstract class AlertHandler extends AbstractChainHandler<DeviceTestWrapper> {
	
	protected EntityServiceLocal entityService;
	
	public AlertHandler(EntityServiceLocal entityService) {
		this(entityService, false);
	}

	public AlertHandler(EntityServiceLocal entityService, boolean skipIfHandled) {
		super(skipIfHandled);
		this.entityService = entityService;
	}
}
