/*
 * Holds one device log message as a serializable transient value. The index is fixed when the
 * entry is created, and the other fields are filled through setters, so they stay null or 0 until
 * they are set.
 */
package com.melraro.nms.model.tran5ient;

import java.io.Serializable;

/**
 * One message of a device's log history (CISCO-SYSLOG-MIB clogHistoryEntry).
 */
public class LogHistoryEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private int index;

    private String facility;

    private String severity;

    private String name;

    private String text;

    /**
     * The device's uptime when the message was logged, in milliseconds.
     */
    private long timestamp;

    /**
     * When the message was logged, in milliseconds since the epoch.
     */
    private long date;

    /**
     * The index is the only value required at construction and has no setter, so it identifies the
     * entry for its whole life.
     */
    public LogHistoryEntry(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getFacility() {
        return facility;
    }

    public void setFacility(String facility) {
        this.facility = facility;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
