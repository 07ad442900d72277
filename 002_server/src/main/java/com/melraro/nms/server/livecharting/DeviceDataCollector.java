/*
 * Samples one type of device resource, such as CPU or RAM, for live charts on each timer tick.
 * collect asks the device's driver for the stats of every resource of that type and keeps each
 * numeric USED value under a label built from the type and the resource's sub-index. It then adds
 * a time stamp and returns the map for the Collector task to publish.
 */
package com.melraro.nms.server.livecharting;

import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.server.drivers.snmp.Driver;
import com.melraro.nms.server.drivers.snmp.DriverManager;
import com.melraro.nms.server.drivers.snmp.SnmpConnectorException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DeviceDataCollector extends Collector.CollectorTask {

    private DeviceResource.Type metrics;

    public DeviceDataCollector(String topic, long period, DeviceResource.Type metrics) {
        super(topic, period);
        this.metrics = metrics;
    }

    @Override
    protected Serializable collect() {
        Device device = getDevice();
        HashMap<String, Object> data = new HashMap<String, Object>();

        Driver driver = DriverManager.getInstance().getDriver(device);
        for (DeviceResource res : device.getDeviceResources()) {
            if (res.getResourceType().equals(metrics)) {
                try {
                    Map<String, Object> properties = driver.getStats(res, 0L, "").getProperties();
                    Object used = properties.get("USED");
                    System.out.println(properties);
                    // Resources whose stats lack a numeric USED value are left out, and a
                    // SnmpConnectorException on one resource skips only that resource.
                    if (used != null && used instanceof Number) {
                        Number value = (Number) used;
                        // RAM usage is reported as a percentage of the resource size
                        Object obj = metrics.equals(DeviceResource.Type.STORAGE_RAM) ? 100 * value.doubleValue()
                                                                                          / res.getSize() : used;
                        // Keys look like "CPU (2)", so resources of one type chart as separate
                        // series; a RAM USED of 512 on size 2048 is stored as 100 * 512 / 2048 =
                        // 25.0.
                        data.put(getNameFor(metrics) + " (" + res.getSubIndex() + ")", obj);
                    }
                } catch (SnmpConnectorException e) {
                    //ignore
                }
            }
        }
        driver.unbind();

        // The sample time is taken after all resources are read, so it marks the end of the
        // collection.
        data.put("time", System.currentTimeMillis());
        return data;
    }

    private static String getNameFor(DeviceResource.Type metrics) {
        switch (metrics) {
        case DEVICE_PROCESSOR:
            return "CPU";
        case STORAGE_RAM:
            return "Memoria";
        case TELECONTROLLER_TEMPERATURE_SENSOR:
            return "Temperatura";
        case TELECONTROLLER_HUMIDITY_SENSOR:
            return "Humedad";
        }
        // Types without a label of their own get this generic one.
        return "Recurso";
    }
}
