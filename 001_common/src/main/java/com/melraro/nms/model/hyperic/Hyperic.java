package com.melraro.nms.model.hyperic;

import com.melraro.nms.common.StringUtil;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.Property;

/**
 * Helpers for devices monitored by a Hyperic HQ server.
 */
public final class Hyperic {

    private Hyperic() {
    }

    /**
     * @return true if the device names the Hyperic server that monitors it
     */
    public static boolean hasAgent(Device device) {
        // A null device, or a missing or blank hyperic.server.address property, gives false.
        return device != null && StringUtil.isNotBlank(Property.toString(device.getProperty("hyperic.server.address"), null));
    }

    /**
     * @param subIndex a Hyperic device resource's sub index, "resourceId.instanceId"
     * @return the Hyperic resource id in it
     */
    public static String getId(String subIndex) {
        if (subIndex == null) {
            return null;
        }
        // Example: "10234.5" gives "10234". A sub index without a dot is returned whole.
        int dot = subIndex.indexOf('.');
        return dot >= 0 ? subIndex.substring(0, dot) : subIndex;
    }
}
