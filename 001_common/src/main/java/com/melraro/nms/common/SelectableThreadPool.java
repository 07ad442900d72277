/*
 * Runs tasks on a fixed set of single-thread lanes chosen by the caller's index, so tasks given
 * the same index run one after another in submission order. Each lane's Worker and thread are
 * created lazily on first use, and shutdown interrupts each worker that was started.
 */
package com.melraro.nms.common;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class SelectableThreadPool {

	private ThreadFactory threadFactory;
	private AtomicReferenceArray<Worker> workers;

	public SelectableThreadPool(String name, int size) {
		threadFactory = new NamedThreadFactory(name);
		workers = new AtomicReferenceArray<>(size);
	}

	public void execute(Runnable runnable, int threadIndex) {
		// Maps any int onto a slot: with 4 slots, index 6 gives 2, and -6 gives Math.abs(-2) = 2.
		int index = Math.abs(threadIndex % workers.length());
		Worker worker = workers.get(index);
		if(worker == null) {
			// Double-checked creation: the second read under the lock keeps two callers from
			// starting two threads for one slot.
			synchronized (workers) {
				worker = workers.get(index);
				if(worker == null) {
					worker = new Worker();
					workers.set(index, worker);
					threadFactory.newThread(worker).start();
				}
			}
		}
		worker.execute(runnable);
	}

	public void shutdown() {
		for(int i = 0; i < workers.length(); i++) {
			Worker worker = workers.get(i);
			if(worker != null) {
				worker.stop();
			}
		}
		workers = null;
	}

	private static class Worker implements Executor, Runnable {

		private LinkedBlockingQueue<Runnable> queue;
		private Thread thread;

		public Worker() {
			queue = new LinkedBlockingQueue<>();
		}

		@Override
		public void execute(Runnable runnable) {
			// The queue is unbounded, so offer never blocks and tasks pile up while the thread is
			// busy.
			queue.offer(runnable);
		}

		@Override
		public void run() {
			thread = Thread.currentThread();
			while(!thread.isInterrupted()) {
				try {
					queue.take().run();
				} catch(InterruptedException e) {
					System.err.println("worker thread '" + thread.getName() + "' stopped");
					// restore the flag cleared by take() so the loop ends
					thread.interrupt();
				} catch(Throwable e) {
					System.err.println("error on worker thread '" + thread.getName() + "': " + Throwables.toString(e));
				}
			}
		}

		
		public void stop() {
			thread.interrupt();
		}
		
	}
}
