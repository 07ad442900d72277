/*
 * Collects property changes per entity key as they arrive through propertyChange and turns them
 * into one update event when updated is called with that key, while created and removed send their
 * events at once. Each event is wrapped in a Notifier and handed to a thread pool together with
 * the entity id, so listener calls run off the caller's thread. Listeners sit in three registries:
 * one for all entities, one per entity class and one per NmsProperty. One fair read-write lock
 * guards all three, with registration taking the write lock and delivery the read lock, and the
 * pending-change map has its own fair lock.
 */
package com.melraro.nms.server;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.SelectableThreadPool;
import com.melraro.nms.common.messaging.ModelEvent;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelEventDispatcher implements PropertyChangeListener {
	private static final Logger log = LoggerFactory.getLogger(ModelEventDispatcher.class);

	private List<ModelEventListener> listeners;
	private Map<Class<? extends NmsEntity>, List<ModelEventListener>> typeListeners;
	private Map<NmsProperty, List<ModelEventListener>> propertyListeners;

	/**
	 * Pending changes keyed by entity key. Because this is a WeakHashMap, an entry can vanish once
	 * its key object is no longer strongly referenced elsewhere, and those changes are then never
	 * reported.
	 */
	private Map<Object, Map<String, Object>> transactions = new WeakHashMap<Object, Map<String, Object>>();
	private Lock transactionsLock = new ReentrantLock(true);
	private ReentrantReadWriteLock listenersLock;
	private SelectableThreadPool threadPool;

	public ModelEventDispatcher() {
		listeners = new LinkedList<ModelEventListener>();
		typeListeners = new HashMap<Class<? extends NmsEntity>, List<ModelEventListener>>();
		propertyListeners = new HashMap<NmsProperty, List<ModelEventListener>>();
		listenersLock = new ReentrantReadWriteLock(true);

		this.threadPool = new SelectableThreadPool(this.getClass().getSimpleName(), 30);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		this.transactionsLock.lock();
		try {
			// The source is cast to NmsEntity, so an event from any other source throws
			// ClassCastException.
			NmsEntity entity = (NmsEntity) event.getSource();
			Object key = entity.getKey();

			log.debug("property change: class = {}, entity = {}, key = {}, property = {}, newValue = {}, " +
					"oldValue = {}", new Object[] { 
							entity.getClass(), entity, key, event.getPropertyName(), event.getNewValue(),
							event.getOldValue() });

			// Stores the new value under the property name in this key's pending map. A second
			// change to the same property before updated replaces the first, so listeners see only
			// the latest value; the old value is logged but not kept.
			MapUtil.checkKey(this.transactions, key, HashMap.class).put(event.getPropertyName(),
					event.getNewValue());
		}
		finally {
			this.transactionsLock.unlock();
		}
	}

	public void created(NmsEntity entity) {
		this.threadPool.execute(new Notifier(entity, new ModelEvent(entity, 1), null),
				(int) entity.getId());
	}

	public void removed(NmsEntity entity) {
		this.threadPool.execute(new Notifier(entity, new ModelEvent(entity, 3), null),
				(int) entity.getId());
	}

	/**
	 * The key must equal the entity.getKey() value that propertyChange used, otherwise no pending
	 * map is found and nothing is sent. Removing the map reports each batch once, so a second call
	 * with no new changes sends nothing.
	 */
	public void updated(NmsEntity entity, Object key) {
		Class<? extends NmsEntity> type = entity.getClass();
		Map<String, Object> changedFields = null;
		ModelEvent event = null;

		this.transactionsLock.lock();
		try {
			if ((changedFields = this.transactions.remove(key)) != null) {
				// Example: changes to name and ip under key K give changedFields holding both
				// names with their latest values, carried in this event.
				event = new ModelEvent(entity.getId(), type.getName(), changedFields);
			}

			log.debug("post update: class = {}, entity = {}, key = {}, changedFields = {}", new Object[] {
					type, entity, key, changedFields });
		}
		finally {
			this.transactionsLock.unlock();
		}

		// The task is submitted after transactionsLock is released, so threads recording changes
		// are not held up during submission.
		if (changedFields != null && event != null) {
			this.threadPool.execute(new Notifier(entity, event, changedFields), (int) entity.getId());
		}
	}

	/**
	 * Pool task whose changedFields decides the path: null means a create or remove event,
	 * non-null means an update.
	 */
	private class Notifier implements Runnable {
		NmsEntity entity;
		ModelEvent event;
		Map<String, Object> changedFields;

		public Notifier(NmsEntity entity, ModelEvent event, Map<String, Object> changedFields) {
			this.entity = entity;
			this.event = event;
			this.changedFields = changedFields;
		}

		/**
		 * Create and remove events reach only general and type listeners, never property
		 * listeners.
		 */
		private void notifyCreateRemove() {
			ModelEventDispatcher.this.notify(this.entity, this.event);
		}

		/**
		 * Delivers to general listeners, then to those registered for the entity's exact class
		 * (registrations for superclasses are not consulted), then to property listeners. All of
		 * this runs under the read lock, so registrations cannot change mid-delivery.
		 */
		private void notifyUpdate() {
			listenersLock.readLock().lock();
			try {
				ModelEventDispatcher.this.notify(listeners, this.entity, this.event);
				ModelEventDispatcher.this.notify(typeListeners.get(this.entity.getClass()), this.entity, this.event);

				// property change listeners go last and post-process once so that duplicate events are not
				// created for registered listeners
				Set<ModelEventListener> notifiedPropertyListeners = null;
				// Example: a listener L registered for both name and ip, with both changed, is
				// called once because the set records it after the first call. The set covers only
				// property listeners, so L is called again here if it is also a general or type
				// listener.
				for (String name: this.changedFields.keySet()) {
					// A property with no registration gives a null list and is skipped.
					NmsProperty property = this.entity.getNmsProperty(name);
					List<ModelEventListener> listeners = propertyListeners.get(property);
					if (listeners != null && !listeners.isEmpty()) {
						if (notifiedPropertyListeners == null) {
							notifiedPropertyListeners = new HashSet<ModelEventListener>();
						}

						for (ModelEventListener listener: listeners) {
							if (!notifiedPropertyListeners.contains(listener)) {
								notifiedPropertyListeners.add(listener);
								listener.modelEventReceived(this.entity, this.event);
							}
						}
					}
				}
			}
			finally {
				listenersLock.readLock().unlock();
			}
		}

		@Override
		public void run() {
			if (this.changedFields == null) {
				notifyCreateRemove();
			}
			else {
				notifyUpdate();
			}
		}
	}

	/**
	 * Drops pending changes and shuts the pool down; the field is then set to null, so a second
	 * clear skips the shutdown.
	 */
	public void clear() {
		this.transactionsLock.lock();
		try {
			this.transactions.clear();
		}
		finally {
			this.transactionsLock.unlock();
		}

		if (this.threadPool != null) {
			this.threadPool.shutdown();

			this.threadPool = null;
		}
	}

	public void addModelEventListener(ModelEventListener listener) {
		listenersLock.writeLock().lock();
		try {
			this.listeners.add(listener);
		}
		finally {
			listenersLock.writeLock().unlock();
		}
	}

	public void removeModelEventListener(ModelEventListener listener) {
		listenersLock.writeLock().lock();
		try {
			this.listeners.remove(listener);
		}
		finally {
			listenersLock.writeLock().unlock();
		}
	}

	public void removeAllModelEventListeners() {
		listenersLock.writeLock().lock();
		try {
			listeners.clear();
			typeListeners.clear();
			propertyListeners.clear();
		}
		finally {
			listenersLock.writeLock().unlock();
		}
	}

	public void addModelEventListener(Class<? extends NmsEntity> type, ModelEventListener listener) {
		listenersLock.writeLock().lock();
		try {
			// Each per-type list is a LinkedList obtained through MapUtil.checkKey, and adding the
			// same listener twice stores it twice, so it is notified twice.
			MapUtil.checkKey(typeListeners, type, LinkedList.class).add(listener);
		}
		finally {
			listenersLock.writeLock().unlock();
		}
	}

	public void removeModelEventListener(Class<? extends NmsEntity> type, ModelEventListener listener) {
		listenersLock.writeLock().lock();
		try {
			// Removing from a type that has no list is ignored, and a list emptied this way stays
			// in the map.
			remove(typeListeners.get(type), listener);
		}
		finally {
			listenersLock.writeLock().unlock();
		}
	}

	public void addModelEventListener(NmsProperty property, ModelEventListener listener) {
		listenersLock.writeLock().lock();
		try {
			MapUtil.checkKey(propertyListeners, property, LinkedList.class).add(listener);
		}
		finally {
			listenersLock.writeLock().unlock();
		}
	}

	public void removeModelEventListener(NmsProperty property, ModelEventListener listener) {
		listenersLock.writeLock().lock();
		try {
			remove(propertyListeners.get(property), listener);
		}
		finally {
			listenersLock.writeLock().unlock();
		}
	}

	private void remove(List<ModelEventListener> listeners, ModelEventListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	private void notify(List<ModelEventListener> listeners, NmsEntity entity, ModelEvent event) {
		if (listeners != null && ! listeners.isEmpty()) {
			for (ModelEventListener listener: listeners) {
				listener.modelEventReceived(entity, event);
			}
		}
	}

	/**
	 * An exception from any listener is caught and logged here, which also stops delivery to the
	 * remaining listeners for this event.
	 */
	private void notify(NmsEntity entity, ModelEvent event) {
		listenersLock.readLock().lock();
		try {
			notify(listeners, entity, event);
			notify(typeListeners.get(entity.getClass()), entity, event);
		}
		catch(Exception e){
			log.error("Exception on ModelEventListener", e);
		}
		finally { 
			listenersLock.readLock().unlock();
		}
	}
}
