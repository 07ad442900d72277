package com.melraro.nms.model.util;

import com.melraro.nms.common.Objects;
import com.melraro.nms.model.IpSla;
import com.melraro.nms.model.NmsProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for IP SLAs.
 */
public final class IpSlas {

    private IpSlas() {
    }

    /**
     * @return the IP SLA of the collection with the same sub-index as the given one, or null
     */
    public static IpSla search(IpSla ipSla, Collection<IpSla> ipSlas) {
        for (IpSla candidate : ipSlas) {
            if (Objects.equal(candidate.getSubIndex(), ipSla.getSubIndex())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * @return the discovered values that differ from the managed IP SLA's
     */
    public static Map<NmsProperty, Object> difference(IpSla discovered, IpSla managed) {
        // Always a new map, empty when nothing differs. Only these five values are compared, and
        // the discovered value is put for each.
        Map<NmsProperty, Object> properties = new HashMap<NmsProperty, Object>();
        if (!Objects.equal(discovered.getName(), managed.getName())) {
            properties.put(IpSla.Prop.name, discovered.getName());
        }
        if (discovered.getType() != managed.getType()) {
            properties.put(IpSla.Prop.type, discovered.getType());
        }
        if (discovered.getFrequency() != managed.getFrequency()) {
            properties.put(IpSla.Prop.frequency, discovered.getFrequency());
        }
        if (discovered.getLife() != managed.getLife()) {
            properties.put(IpSla.Prop.life, discovered.getLife());
        }
        if (!Objects.equal(discovered.getTargetAddress(), managed.getTargetAddress())) {
            properties.put(IpSla.Prop.targetAddress, discovered.getTargetAddress());
        }
        return properties;
    }
}
