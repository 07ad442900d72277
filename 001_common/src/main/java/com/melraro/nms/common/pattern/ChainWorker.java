package com.melraro.nms.common.pattern;

/**
 * A wrapper class to handle requests using a <em>ChainHandler</em> in a thread pool. (e.g. Executor)
 *
 * @see com.melraro.nms.common.pattern.ChainHandler
 * @param <T> the data type the <em>ChainHandler</em> will handle.
 */
public class ChainWorker<T> implements Runnable {

    private ChainHandler<T> chain;
    private T request;

    public ChainWorker(ChainHandler<T> chain, T request) {
        this.chain = chain;
        this.request = request;
    }

    @Override
    public void run() {
        Thread t = Thread.currentThread();
        String name = t.getName();
        try {
            // The thread name shows the request while it runs, and finally restores the name
            // because pool threads are reused for other tasks.
            t.setName(name + ": " + request.toString());
            chain.handle(request);
        } finally {
            t.setName(name);
        }
    }
}
