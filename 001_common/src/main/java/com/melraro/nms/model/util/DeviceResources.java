package com.melraro.nms.model.util;

import com.melraro.nms.common.Objects;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.NmsProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for device resources.
 */
public final class DeviceResources {

    private DeviceResources() {
    }

    /**
     * @return the resource of the collection with the same resource type, sub-index and type as
     *         the given one, or null
     */
    public static DeviceResource search(DeviceResource deviceResource, Collection<DeviceResource> deviceResources) {
        for (DeviceResource candidate : deviceResources) {
            if (candidate.getResourceType() == deviceResource.getResourceType()
                    && Objects.equal(candidate.getSubIndex(), deviceResource.getSubIndex())
                    && candidate.getType() == deviceResource.getType()) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * @return the first resource with the sub-index, or null
     */
    public static DeviceResource searchBySubIndex(String subIndex, Collection<DeviceResource> deviceResources) {
        for (DeviceResource candidate : deviceResources) {
            if (Objects.equal(subIndex, candidate.getSubIndex())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * @return the first resource of the resource type, or null
     */
    public static DeviceResource searchByType(DeviceResource.Type resourceType, Collection<DeviceResource> deviceResources) {
        for (DeviceResource candidate : deviceResources) {
            if (candidate.getResourceType() == resourceType) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * @return the discovered values that differ from the managed resource's
     */
    public static Map<NmsProperty, Object> difference(DeviceResource discovered, DeviceResource managed) {
        // Always a new map, empty when nothing differs. Only name, allocation units and size are
        // compared, and the values put are the discovered ones.
        Map<NmsProperty, Object> properties = new HashMap<NmsProperty, Object>();
        if (!Objects.equal(discovered.getName(), managed.getName())) {
            properties.put(DeviceResource.Prop.name, discovered.getName());
        }
        if (discovered.getAllocationUnits() != managed.getAllocationUnits()) {
            properties.put(DeviceResource.Prop.allocationUnits, discovered.getAllocationUnits());
        }
        if (discovered.getSize() != managed.getSize()) {
            properties.put(DeviceResource.Prop.size, discovered.getSize());
        }
        return properties;
    }
}
