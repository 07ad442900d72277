/*
 * Immutable event record carrying a source, a required name, optional data and its creation time
 * in epoch milliseconds.
 */
package com.melraro.nms.common.genericevent;

import java.io.Serializable;
import java.sql.Date;

public class GenericEvent implements Serializable {

	private static final long serialVersionUID = 2324863015388136703L;

	private final Object source;
	private final String eventName;
	private final long when;
	private final Object eventData;

	public GenericEvent(Object source, String eventName) {
		this(source, eventName, null);

	}

	public GenericEvent(Object source, String eventName, Object eventData) {
		if (eventName == null) {
			throw new IllegalArgumentException("eventName can not be null");
		}
		this.source = source;
		this.eventName = eventName;
		// The timestamp is taken when the event is built, not when listeners receive it.
		this.when = System.currentTimeMillis();
		this.eventData = eventData;
	}

	/**
	 * @return the source
	 */
	public Object getSource() {
		return source;
	}

	/**
	 * @return the eventName
	 */
	public String getEventName() {
		return eventName;
	}

	/**
	 * @return the when
	 */
	public long getWhen() {
		return when;
	}

	/**
	 * @return the eventData
	 */
	public <T> T getEventData() {
		// Unchecked cast: the type is inferred at the call site, so a mismatch fails there with
		// ClassCastException.
		return (T) eventData;
	}

	@Override
	public String toString() {
		// java.sql.Date prints only the date part of when, as yyyy-mm-dd.
		return String.format("[%s] %s@(%s) %s ", new Date(when), eventName,
				source, eventData);
	}

}
