package com.melraro.nms.common;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A non-resettable {@code Counter} fires an event when its value reaches a specific number
 * 
 *
 */
public class Counter {

	/**
	 * {@code CounterListener}s can be added to a {@code Counter} in order to be notified when the {@code Counter} reaches
	 * the wanted values.
	 * 
	 */
	public interface CounterListener {
		/**
		 * Called while the counter's lock is held, on the thread that called count().
		 */
		void reached(CounterEvent event);
	}

	/**
	 * {@code CounterEvent} holds information about which number the {@code Counter} is reaching
	 * 
	 */
	public static class CounterEvent extends EventObject {

		private static final long serialVersionUID = 6585262660379471278L;

		private int value;

		public CounterEvent(Object source, int value) {
			super(source);
			this.value = value;
		}

		public int getValue() {
			return value;
		}

	}

	/**
	 * Volatile so getValue() can read without taking the lock.
	 */
	private volatile int value;

	private volatile int index;

	private int[] triggers;

	private Lock lock;

	private List<CounterListener> listeners;

	/**
	 * Triggers must be in ascending order, because they are consumed one at a time through index.
	 */
	public Counter(int begin, int... triggers) {
		this.value = begin;
		this.triggers = triggers;
		this.lock = new ReentrantLock(true);
		this.listeners = new ArrayList<CounterListener>();
	}

	/* ***********************************************************
	 * 
	 * EXECUTION
	 * 
	 * ***********************************************************/

	public void count() {
		lock.lock();
		try {
			// Fires at most one trigger per call, even if the value has already passed several of
			// them.
			if (index < triggers.length) {
				if (value >= triggers[index]) {
					// Compares the value as it stood before this call's increment, so with begin 0
					// and trigger 3 the event fires on the fourth count().
					CounterEvent event = new CounterEvent(this, triggers[index++]);
					// Iterates over a copy so listeners can add or remove listeners during the
					// callback without a ConcurrentModificationException.
					List<CounterListener> listeners = new ArrayList<CounterListener>(this.listeners);
					for (CounterListener listener : listeners) {
						listener.reached(event);
					}
				}
			}
		}
		finally {
			// Increments in finally, so the count advances even if a listener throws.
			value++;
			lock.unlock();
		}
	}

	public int getValue() {
		return value;
	}

	/* ***********************************************************
	 * 
	 * LISTENERS
	 * 
	 * ***********************************************************/

	/**
	 * Adds the specified listener to this {@code Counter}
	 * 
	 * @param listener the listener to add
	 */
	public void addCountListener(CounterListener listener) {
		addRemoveCountListener(listener, true);
	}

	/**
	 * Removes the specified listener from this {@code Counter}
	 * 
	 * @param listener the listener to remove
	 */
	public void removeCountListener(CounterListener listener) {
		addRemoveCountListener(listener, false);
	}

	/**
	 * Adds or removes the specified listener from this {@code Counter}
	 * 
	 * @param listener the listener to add
	 * @param add {@code true} if the listener should be added, {@code false} otherwise
	 */
	protected void addRemoveCountListener(CounterListener listener, boolean add) {
		// Uses the same fair lock as count(), so listener changes never interleave with
		// notification.
		lock.lock();
		try {
			if (add)
				listeners.add(listener);
			else
				listeners.remove(listener);
		}
		finally {
			lock.unlock();
		}
	}

}
