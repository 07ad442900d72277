package com.melraro.nms.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinTable;
import javax.persistence.MapKey;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A customer project: its devices share its ticketing web service, alert settings, performance
 * profiles, redundant NMS, configuration retrieval schedule and named settings (properties).
 */
@Entity
@Table(name = "PROJECT")
@NamedQueries({
    // Ordered by id so every call lists projects in the same order.
    @NamedQuery(name = "Project.findAll", query = "SELECT p FROM Project p ORDER BY p.id"),
    @NamedQuery(name = "Project.byName", query = "SELECT p FROM Project p WHERE p.name = :name")
})
public class Project extends NmsEntity {

    private static final long serialVersionUID = 1L;

    public enum Prop implements NmsProperty {
        redundantNmsAvailable
    }

    private String name;

    /**
     * The URL of the project's ticketing web service.
     */
    private String ticketCreationUrl;

    /**
     * The URL of the redundant NMS that also watches the project's devices.
     */
    private String redundantNmsAddress;

    private boolean redundantNmsAvailable;

    /**
     * How long after its close a DeviceDown alert is reopened instead of a new one opening, in
     * milliseconds.
     */
    private long maxTimeToReopenAlert = 600000;

    private boolean clientInterfaceMandatory;

    /**
     * The configuration retrieval schedule: 0 weekly (on deviceConfDay, a Calendar day of the
     * week), otherwise daily; at the hour deviceConfHr.
     */
    private int deviceConfType;

    private int deviceConfHr;

    private int deviceConfDay;

    // Keyed by each AlertConfig's own type field, so the map reaches at most one config per alert
    // type.
    @OneToMany(mappedBy = "project", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @MapKey(name = "type")
    private Map<Alert.Type, AlertConfig> alertConfig = new HashMap<Alert.Type, AlertConfig>();

    @OneToMany(mappedBy = "project", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private List<PerformanceProfile> performanceProfiles = new ArrayList<PerformanceProfile>();

    // Keyed by each Property's name field. An entry put under another key reloads under the
    // property's name.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @MapKey(name = "name")
    @JoinTable(name = "PROJECT_PROPERTY")
    private Map<String, Property> properties = new HashMap<String, Property>();

    public String getName() {
        return name;
    }

    public String getTicketCreationUrl() {
        return ticketCreationUrl;
    }

    public String getRedundantNmsAddress() {
        return redundantNmsAddress;
    }

    public boolean isRedundantNmsAvailable() {
        return redundantNmsAvailable;
    }

    // In milliseconds; the default 600000 is ten minutes.
    public long getMaxTimeToReopenAlert() {
        return maxTimeToReopenAlert;
    }

    public boolean isClientInterfaceMandatory() {
        return clientInterfaceMandatory;
    }

    public int getDeviceConfType() {
        return deviceConfType;
    }

    public int getDeviceConfHr() {
        return deviceConfHr;
    }

    public int getDeviceConfDay() {
        return deviceConfDay;
    }

    public Map<Alert.Type, AlertConfig> getAlertConfig() {
        return alertConfig;
    }

    public List<PerformanceProfile> getPerformanceProfiles() {
        return performanceProfiles;
    }

    // Null when no property has this name.
    public Property getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Projects are the same project when they have the same id (cached copies are replaced by
     * updated ones and used as map keys).
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // An unsaved project (id 0) equals only itself. Saved copies with the same id are equal,
        // whichever instance they are.
        return obj instanceof Project && id != 0 && ((Project) obj).id == id;
    }

    @Override
    public int hashCode() {
        // Same value as Long.hashCode once saved. An unsaved project hashes by identity, so its
        // hash changes when the id is assigned, and a hash map it joined before cannot find it
        // afterwards.
        return id != 0 ? (int) (id ^ (id >>> 32)) : System.identityHashCode(this);
    }
}
