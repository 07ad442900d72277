/*
 * Persists one server agent: a class name, an enabled flag and a map of properties keyed by name,
 * which are saved with the agent. The class name is set only at construction; the properties are
 * changed through the map that getProperties returns.
 */
package com.melraro.nms.model.config;

import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.Property;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinTable;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * An agent the server runs: its class, whether it is started, and the properties it is given.
 */
@Entity
@Table(name = "SERVERAGENT")
public class ServerAgent extends NmsEntity {

    private static final long serialVersionUID = 1L;

    /**
     * addProperties is the only editable property listed.
     */
    public enum Prop implements NmsProperty {
        addProperties
    }

    private String className;

    private boolean enabled;

    /**
     * When the map is loaded, each key is taken from the Property's name, so entries must be put
     * under their own property name to load back the same way.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @MapKey(name = "name")
    @JoinTable(name = "SERVERAGENT_PROPERTY")
    private Map<String, Property> properties = new HashMap<String, Property>();

    public ServerAgent() {
    }

    public ServerAgent(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the live map; Property objects put into it are persisted with the agent through the
     * cascade.
     */
    public Map<String, Property> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "ServerAgent[" + id + ", " + className + ", enabled " + enabled + "]";
    }
}
