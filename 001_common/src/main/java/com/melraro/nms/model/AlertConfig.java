package com.melraro.nms.model;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A project's setting for one alert type: the severity its alerts get (none: the alerts are
 * ignored) and whether they open tickets.
 */
@Entity
@Table(name = "ALERTCONFIG")
public class AlertConfig extends NmsEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Tickets carry the ordinal.
     */
    public enum Severity {
        CRITICAL, MAJOR, MINOR, WARNING
    }

    public enum Prop implements NmsProperty {
        severity, generateTicket
    }

    /**
     * Many settings belong to one project; this side holds the link.
     */
    @ManyToOne
    private Project project;

    /**
     * Type and Severity are stored by ordinal, so their constants may only be appended, not
     * inserted or reordered.
     */
    @Enumerated(EnumType.ORDINAL)
    private Alert.Type type;

    @Enumerated(EnumType.ORDINAL)
    private Severity severity;

    private boolean generateTicket;

    public AlertConfig() {
    }

    /**
     * The project stays null from this constructor.
     */
    public AlertConfig(Alert.Type type, Severity severity, boolean generateTicket) {
        this.type = type;
        this.severity = severity;
        this.generateTicket = generateTicket;
    }

    public Project getProject() {
        return project;
    }

    public Alert.Type getType() {
        return type;
    }

    public Severity getSeverity() {
        return severity;
    }

    public boolean isGenerateTicket() {
        return generateTicket;
    }
}
