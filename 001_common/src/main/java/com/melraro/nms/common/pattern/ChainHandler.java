package com.melraro.nms.common.pattern;

/**
 * A chain-of-responsibility implementation.
 *
 * @see com.melraro.nms.common.pattern.AbstractChainHandler
 * @see com.melraro.nms.common.pattern.ChainFactory
 * @param <T> the data type the <em>ChainHandler</em> will handle.
 */
public interface ChainHandler<T> {

    /**
     * Handles a request by potentially performing some action with it, then passing off
     * to the next <em>ChainHandler</em> link.
     *
     * @param request the request to handle.
     */ 
    public void handle(T request);
}
