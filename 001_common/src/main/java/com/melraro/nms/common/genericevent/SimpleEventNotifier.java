/*
 * Delivers named events to registered listeners asynchronously through an Executor. Listeners live
 * in a map from event name to list, guarded by a lock. Each firing copies the listeners under the
 * null key plus those for the event's name, then submits one task per listener. The default
 * executor is single-threaded, so with it listeners run one after another in submission order.
 */
package com.melraro.nms.common.genericevent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class SimpleEventNotifier implements GenericEventSupport {

	private final Map<String,List<GenericEventListener>> listeners;
	private final ReentrantLock listernersLock = new ReentrantLock();
	private final Object source;
	private final Executor threadPool;
	private boolean anonymousSource;

	/**
	 * Each notifier built this way owns a new single-thread executor, which finalize shuts down.
	 */
	public SimpleEventNotifier(Object source) {
		this(source, Executors.newSingleThreadExecutor());
	}

	public SimpleEventNotifier() {
		this(null);
	}
	
	/**
	 * @param source
	 * @param threadPool
	 */
	public SimpleEventNotifier(Object source, Executor threadPool) {
		super();
		if (threadPool == null) {
			throw new IllegalArgumentException("threadPool can not be null");
		}
		this.source = source;
		this.anonymousSource = source == null;
		this.threadPool = threadPool;
		listeners = new HashMap<String,List<GenericEventListener>>();
		// listeners registered under the null key receive every event
		listeners.put(null, new ArrayList<GenericEventListener>(1));
	}

	@Override
	public void addEventListener(GenericEventDescriptor descriptor,
			GenericEventListener listener) {
		listernersLock.lock();
		try {
			List<GenericEventListener> list = listeners.get(descriptor
					.getEventName());
			if (list == null) {
				list = new ArrayList<GenericEventListener>(1);
				listeners.put(descriptor.getEventName(), list);
			}
			// Duplicates are not checked, so a listener added twice is called twice per event; a
			// descriptor with a null name puts the listener in the null-key list.
			list.add(listener);
		} finally {
			listernersLock.unlock();
		}
	} 

	public void clear() {
		listeners.clear();
		listeners.put(null, new ArrayList<GenericEventListener>(1));
	}

	@Override
	protected void finalize() throws Throwable {
		clear();
		// Any ExecutorService is shut down here, including one passed to the constructor, so a
		// shared pool stops when this notifier is finalized.
		if (threadPool instanceof ExecutorService) {
			((ExecutorService) threadPool).shutdown();
		}
	}

	/**
	 * @param event
	 */
	private void fireEvent(final GenericEvent event) {
		final Iterator<GenericEventListener> it = getlistenersItFor(event
				.getEventName());
		while (it.hasNext()) {
			final GenericEventListener listener = it.next();
			// Each listener gets its own task, so fireEvent returns without waiting for any
			// onEvent call.
			threadPool.execute(new Runnable() {
				@Override
				public void run() {
					listener.onEvent(event);
				}
			});
		}
	}

	@Override
	public void fireEvent(GenericEventDescriptor eventDescriptor) {
		// GenericEvent rejects a null name, so a descriptor with a null name can register
		// listeners but firing it throws IllegalArgumentException.
		fireEvent(new GenericEvent(getSource(), eventDescriptor.getEventName()));  
	}
	
	@Override
	public void fireEvent(GenericEventDescriptor eventDescriptor, Object eventData) {
		fireEvent(new GenericEvent(getSource(), eventDescriptor.getEventName(), eventData));
	}

	/**
	 * @param eventName
	 * @return an iterator over a snapshot of the global listeners followed by
	 *         the listeners of the given event
	 */
	private final Iterator<GenericEventListener> getlistenersItFor(
			String eventName) {
		listernersLock.lock();
		try {
			// Copying under the lock lets delivery iterate outside it, so listeners added or
			// removed meanwhile do not affect this firing; a listener present in both lists is
			// called twice.
			List<GenericEventListener> allEventlist = new LinkedList<GenericEventListener>(
					listeners.get(null));
			List<GenericEventListener> eventlist = listeners.get(eventName);
			if (eventlist != null) {
				allEventlist.addAll(eventlist);
			}
			return allEventlist.iterator();
		} finally {
			listernersLock.unlock();
		}
	}

	/**
	 * @return the source
	 */
	public Object getSource() {
		return source;
	}

	/**
	 * @return whether the source is null
	 */
	public boolean isAnonymousSource() {
		return anonymousSource;
	}

	@Override
	public void removeEventListener(GenericEventDescriptor descriptor,
			GenericEventListener listener) {
		listernersLock.lock();
		try {
			List<GenericEventListener> list = listeners.get(descriptor
					.getEventName());
			if (list != null) {
				// Removes only the first occurrence; an emptied list stays in the map.
				list.remove(listener);
			}
		} finally {
			listernersLock.unlock();
		}
	}

}
