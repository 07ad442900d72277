package com.melraro.nms.common.pattern;

import com.melraro.nms.common.Throwables;

/**
 * Abstract class to provide functionality for a <em>ChainHandler</em> implementation.
 *
 * @see ChainHandler
 * @param <T> the data type the <em>ChainHandler</em> will handle.
 */
public abstract class AbstractChainHandler<T> implements ChainHandler<T> {

    private AbstractChainHandler<T> nextHandler;
    private boolean skipIfHandled;

    public AbstractChainHandler(boolean skipIfHandled) {
        this.skipIfHandled = skipIfHandled;
    }
    
    public AbstractChainHandler() {
        this(true);
    }

    /**
     * Abstract method which actually does the handling of the request.
     *
     * @param request the request
     * @param alreadyHandled true if the request has already been handled by prior chain link
     * @return whether the request has now been handled, true or false. ONLY return true if this chain link
     * modifies the request such that subsequent chain links should ignore the request.
     */
    protected abstract boolean handle(T request, boolean alreadyHandled);

    private void handleRequest(T request, boolean alreadyHandled) {
        boolean handled = alreadyHandled;

        // Handle exceptions, keep moving to next handler.
        if (!(alreadyHandled && skipIfHandled)) {
            try {
                handled = handle(request, alreadyHandled);
            } catch (Throwable t) {
                System.out.println("Error on ChainHandler: " + t.getMessage() + "\n" + Throwables.toString(t));
            }
        }
        if (this.nextHandler != null) {
            // Recursion depth grows with chain length, so very long chains can overflow the stack.
            this.nextHandler.handleRequest(request, handled);
        }
    }

    @Override
    public final void handle(T request) {
        handleRequest(request, false);
    }

    /**
     * Get the next <em>ChainHandler</em> link in the chain.
     *
     * @return the next <em>ChainHandler</em> link
     */
    public ChainHandler<T> getNextHandler() {
        return this.nextHandler;
    }

    /**
     * Add a link in the chain.
     *
     * @param src the link to add.
     * @return the added link
     */
    public AbstractChainHandler<T> chain(AbstractChainHandler<T> src) {
        // Replaces any existing next link instead of inserting; returning src lets calls be
        // chained, as in a.chain(b).chain(c).
        this.nextHandler = src;
        return src;
    }
}
