package com.melraro.nms.model;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One threshold of a performance profile: a measured value at or above it raises a performance
 * alert of the given type and severity.
 */
@Entity
@Table(name = "PERFORMANCEPROPERTY")
public class PerformanceProperty extends NmsEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    private PerformanceProfile performanceProfile;

    /**
     * Stored by position: reordering or inserting constants in PerformanceAlert.Type or Severity
     * changes what saved rows mean.
     */
    @Enumerated(EnumType.ORDINAL)
    private PerformanceAlert.Type alertType;

    @Enumerated(EnumType.ORDINAL)
    private PerformanceAlert.Severity alertSeverity;

    private long threshold;

    public PerformanceProfile getPerformanceProfile() {
        return performanceProfile;
    }

    public PerformanceAlert.Type getAlertType() {
        return alertType;
    }

    public PerformanceAlert.Severity getAlertSeverity() {
        return alertSeverity;
    }

    /**
     * @return true if the measured value crosses the threshold
     */
    public boolean matches(long value) {
        // Inclusive: with threshold 80, a value of 80 matches and 79 does not.
        return value >= threshold;
    }

    @Override
    public String toString() {
        return alertType + "/" + alertSeverity + ">=" + threshold;
    }
}
