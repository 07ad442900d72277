/*
 * Persists one server configuration: a name, an active flag, properties keyed by their name and an
 * ordered list of server agents. The configuration owns both collections through join tables, and
 * they load with it. Two named queries read all configurations or the active ones, each ordered by
 * id.
 */
package com.melraro.nms.model.config;

import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.Property;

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
 * A configuration of the server: its properties and the agents it runs. One is active.
 */
@Entity
@Table(name = "SERVERCONFIG")
@NamedQueries({
    // findActive returns every row whose flag is set, in id order; nothing here limits it to one
    // row.
    @NamedQuery(name = "ServerConfig.findAll", query = "SELECT s FROM ServerConfig s ORDER BY s.id"),
    @NamedQuery(name = "ServerConfig.findActive", query = "SELECT s FROM ServerConfig s WHERE s.active = true ORDER BY s.id")
})
public class ServerConfig extends NmsEntity {

    private static final long serialVersionUID = 1L;

    public enum Prop implements NmsProperty {
        addProperties, addServerAgents
    }

    private String name;

    private boolean active;

    // The map key is the property's own name attribute, so each name maps to one property. Cascade
    // ALL persists and removes the properties with the configuration.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @MapKey(name = "name")
    @JoinTable(name = "SERVERCONFIG_PROPERTY")
    private Map<String, Property> properties = new HashMap<String, Property>();

    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinTable(name = "SERVERCONFIG_SERVERAGENT")
    private List<ServerAgent> serverAgents = new ArrayList<ServerAgent>();

    public ServerConfig() {
    }

    public ServerConfig(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    // Returns the entity's own map, so changes made through it change this configuration.
    public Map<String, Property> getProperties() {
        return properties;
    }

    public Property getProperty(String name) {
        // Null when no property has that name.
        return properties.get(name);
    }

    public List<ServerAgent> getServerAgents() {
        return serverAgents;
    }

    @Override
    public String toString() {
        return "ServerConfig[" + id + ", " + name + ", active " + active + "]";
    }
}
