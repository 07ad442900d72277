package com.melraro.nms.common.messaging;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Only descriptor, type, className and changedFields are serialized; time is transient and reads 0
 * on the receiving side.
 */
public class ModelEvent implements Serializable {
    
    /**
     * Represents an object was added
     */
	public static final int ADDED = 1;
	
    /**
     * Represents an object was updated
     */
	public static final int UPDATED = 2;
	
    /**
     * Represents a(n) object was removed
     */
	public static final int REMOVED = 3;
	
	/**
	 * The holder of the key/id information of altered object
	 */
	private Serializable descriptor;
	
	/**
	 * The altered object type
	 */
	private int type;
	
    /**
     * The object class name
     */
	private String className;
	
	/**
	 * The properties that changed in the entity object
	 */
	private Map<String, Object> changedFields;
	
	/**
	 * Event time
	 */
	private transient long time;
	
	/**
	 * The timestamp is taken on the creating side; both public constructors go through here.
	 */
	private ModelEvent() {
	    this.time = System.currentTimeMillis();
	}
	
	/**
	 * Creates an ModelEvent object
	 * 
	 * @param id the key holder object
	 * @param className the altered class name
	 * @param changedFields the changed fields
	 */
	public ModelEvent(Serializable id, String className, Map<String, Object> changedFields) {
	    this();
		this.descriptor = id;
		this.className = className;
		this.changedFields = changedFields;
	    // This constructor always yields an UPDATED event, whatever fields are passed.
	    this.type = UPDATED;
	}
	
	/**
	 * Creates an ModelEvent object for a remove/add event 
	 * 
	 * @param entity the entity 
	 * @param type add or remove event
	 */
	public ModelEvent(Serializable entity, int type) {
        this();
        this.descriptor = entity;
        this.type = type;
        // A null entity throws NullPointerException here.
        this.className = entity.getClass().getName();
    }
	
	/**
	 * Returns the event timestamp
	 * @return  the event timestamp
	 */
	public long getTime() {
	    return time;
	}
	
	/**
	 * The descriptor of the entity that created the event (either and entity or a key holder)
	 * @param <Type> - the type of the entity
	 * @return the descriptor of the entity
	 */
	@SuppressWarnings("unchecked")
    public <Type extends Serializable> Type getDescriptor() {
		return (Type)descriptor;
	}
	
	/**
	 * @return the type of the event: ADDED, UPDATED or REMOVED
	 */
	public int getType() {
	    return type;
	}
	
    /**
     * Gets the name of the class that created the event
     *
     * @return the name of the class that created the event
     */
	public String getClassName() {
		return className;
	}
	
	/**
	 * Gets the property names that changed in the entity
	 * 
	 * @return the names of the changed fields
	 */
	public Map<String, Object> getChangedFields() {
		// Returns a copy, so callers cannot alter the event. Throws NullPointerException for add
		// or remove events, where changedFields is never set.
		return new HashMap<String, Object>(changedFields);
	}
	
	/**
	 * Gets the value for property
	 *
	 * @param property the property to get the value
	 * @return the value for the property
	 */
	public <T> T getChange(String property) {
	    // The cast is unchecked; a wrong target type fails only where the caller assigns the
	    // result.
	    return (T)changedFields.get(property);
	}
	
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        switch (type) {
            case ADDED: sb.append("TYPE:ADDED"); break;
            case UPDATED: sb.append("TYPE:UPDATED"); break;
            case REMOVED: sb.append("TYPE:REMOVED"); break;
            default: sb.append("TYPE:UNKNOWN"); break;
        }
        sb.append("\tDESCRIPTOR:" + descriptor);
        sb.append("\tCLASS:" + className);
        sb.append("\tCHANGED_FIELDS:" + changedFields);
        return sb.toString();
    }
	
}
