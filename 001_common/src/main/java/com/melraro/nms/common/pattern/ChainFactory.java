package com.melraro.nms.common.pattern;

/**
 * An initialization helper for building an <em>ChainHandler</em> chain.
 * <p/>
 * Example:
 * <pre>
 *   ChainFactory.create(firstHandler, secondHandler);
 * </pre>
 * This will chain the two links as follows: firstHandler -> secondHandler. This method
 * returns the first link in the chain.
 *
 * @see com.melraro.nms.common.pattern.ChainHandler
 * @see com.melraro.nms.common.pattern.AbstractChainHandler
 */
public class ChainFactory {

    /**
     * Initialize the <em>ChainHandler</em> chain.
     *
     * @param handlers the chain of handles to set up.
     * @return the first link in the chain.
     */
    public static <T> ChainHandler<T> create(AbstractChainHandler<T>... handlers) {
        // With no handlers, handlers[0] below throws ArrayIndexOutOfBoundsException.
        int count = handlers.length;
        for (int i = 0; i < count; i++) {
            // The last handler gets null, which ends the chain; for three handlers that gives
            // h0->h1->h2->end.
            AbstractChainHandler<T> oNext = (i == count - 1) ? null : handlers[i + 1];
            handlers[i].chain(oNext);
        }
        return handlers[0];
    }

    private ChainFactory() {
    }
}
