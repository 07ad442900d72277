/*
 * Stores one begin-to-end period of an alert as an ALERTEVENT row that is linked many-to-one to
 * its Alert. begin is set when the event is built, and end has no setter in this class. isOpen
 * reads end's default of 0 as an event that is still open.
 */
package com.melraro.nms.model;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One period of an alert's condition (an alert that reopens gathers several); end 0 while open.
 */
@Entity
@Table(name = "ALERTEVENT")
public class AlertEvent extends NmsEntity {

    private static final long serialVersionUID = 1L;

    /**
     * end is the only property an event lists as updatable.
     */
    public enum Prop implements NmsProperty {
        end
    }

    @ManyToOne
    private Alert alert;

    private long begin;

    private long end;

    public AlertEvent() {
    }

    /**
     * A new event starts open, because end keeps its default of 0.
     */
    public AlertEvent(Alert alert, long begin) {
        this.alert = alert;
        this.begin = begin;
    }

    public Alert getAlert() {
        return alert;
    }

    /**
     * This setter is package-private, so only classes in this package can attach an event to
     * another alert.
     */
    void setAlert(Alert alert) {
        this.alert = alert;
    }

    public long getBegin() {
        return begin;
    }

    public long getEnd() {
        return end;
    }

    public boolean isOpen() {
        return end == 0;
    }

    @Override
    public String toString() {
        return "AlertEvent[" + id + ", " + begin + "-" + end + "]";
    }
}
