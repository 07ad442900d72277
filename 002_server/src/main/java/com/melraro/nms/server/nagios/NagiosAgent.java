/*
 * Polls a Nagios status file on a timer and mirrors each monitored service's state into the alert
 * flag of the matching device resource. A map from device alias to that device's Nagios-service
 * resources is rebuilt at most once a minute. Each run parses the file whose path comes from a
 * stored property and compares the current_state of every matched service with the stored flag.
 * Only changes are written, and the plugin output of newly opened alerts is kept in a static map
 * that getAlarmDetails reads. start schedules this task on a timer and stop cancels it.
 */
package com.melraro.nms.server.nagios;

import com.melraro.nms.common.NagiosFileParser;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Property;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.agent.Agent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NagiosAgent extends TimerTask implements Agent,  Runnable {

    private static final Logger log = LoggerFactory.getLogger(NagiosAgent.class);
    /**
     * Loads the devices that own at least one resource with RESOURCETYPE 23; updateServerCache
     * then keeps only their NAGIOS_SERVICE resources.
     */
    private static final String QUERY = "SELECT * FROM DEVICE WHERE ID IN (SELECT DEVICE_ID FROM DEVICERESOURCE WHERE RESOURCETYPE = 23)";
    private static final String MONITORING_VALUE = "current_state";
    private static final String DESCRIPTION = "plugin_output";
    /**
     * One minute serves as the cache lifetime and the first run's delay, and half of it (30
     * seconds) as the run period.
     */
    private static final long UPDATE_PERIOD = 60 * 1000;
    
    
    /**
     * Static, so all instances share it: maps a resource id to its plugin_output for each alert
     * this agent opened, and the entry is removed when the service returns to 0.
     */
    private static Map<Long,String> alarmDetails = new HashMap<Long,String>();
    
    private EntityServiceLocal entityService;
    /**
     * The device alias must equal the host key in the parsed file; the inner map is keyed by
     * service name.
     */
    private Map<String,Map<String,DeviceResource>> serverIpCache;
    private long lastUpdate = 0;
    private Timer timer;
    
    private boolean needUpdate(){
        // With lastUpdate at 0 the first call is always true; after that it is true again once
        // more than 60 000 ms have passed.
        return lastUpdate + UPDATE_PERIOD < System.currentTimeMillis();
    }
    
    private void updateServerCache(){
        if(needUpdate()){
            List<Device> serverCache = entityService.getEntities(QUERY, Device.class, true, 0, 0);
            serverIpCache = new HashMap<String,Map<String,DeviceResource>>();
            for (Iterator<Device> iterator = serverCache.iterator(); iterator.hasNext();) {
                Device device = iterator.next();
                Map<String, DeviceResource> deviceResourceMap = new HashMap<String, DeviceResource>();
                for (DeviceResource resource : device.getDeviceResources()) {
                    if (resource.getResourceType() == DeviceResource.Type.NAGIOS_SERVICE) {
                        deviceResourceMap.put(resource.getName(), resource);
                    }
                }
                // Two devices with the same alias share one key, so the later one in query order
                // replaces the earlier.
                serverIpCache.put(device.getAlias(), deviceResourceMap);
                log.info("NagiosAgent.updateServerCache loading to serverIpCache : " + device.getAlias());
            }
            lastUpdate = System.currentTimeMillis();
        }
    }
    
    @Override
    public void run(){
        log.info("NagiosAgent.run() running Nagios Agent ");
        updateServerCache();
        // Only the first property returned supplies the file path; with none, the run does nothing
        // beyond the cache refresh.
        List<Property> path = entityService.getEntities(NagiosFileParser.NAGIOS_PATH_QUERY, Property.class, true, 0, 0);
        if(!path.isEmpty()){   
            // The nesting is host name, then service name, then field name to value, as read below
            // through MONITORING_VALUE and DESCRIPTION.
            Map<String, Map<String, Map<String, String>>> outputData = NagiosFileParser.parseFile(path.get(0).getValue());
            for (Iterator<Entry<String, Map<String, Map<String, String>>>> serverIterator = outputData.entrySet().iterator(); serverIterator.hasNext();) {
                Entry<String, Map<String, Map<String, String>>> server = serverIterator.next();
                // Hosts in the file without a cached device, and cached services absent from the
                // file, are ignored.
                if(serverIpCache.keySet().contains(server.getKey())){
                    Map<String,Map<String,String>> fileServiceMap = server.getValue();
                    Map<String,DeviceResource> localDeviceResourceMap = serverIpCache.get(server.getKey());
                    for (Iterator<Entry<String, DeviceResource>> iteratorLocalResourceMap = localDeviceResourceMap.entrySet().iterator(); iteratorLocalResourceMap.hasNext();) {
                        Entry<String, DeviceResource> resourceLocal = iteratorLocalResourceMap.next();
                        if(fileServiceMap.containsKey(resourceLocal.getKey())){
                            Map<String,String> fileService = fileServiceMap.get(resourceLocal.getKey());
                            // A missing or non-numeric current_state is logged and that service
                            // is skipped on this cycle.
                            boolean generateAlert;
                            try {
                                generateAlert = (Integer.parseInt(fileService.get(MONITORING_VALUE)) != 0); //If the value is not zero means that it is not "ok" and an alert needs to be generated
                            } catch (NumberFormatException ex) {
                                log.warn("NagiosAgent.run() invalid " + MONITORING_VALUE + " for service " + resourceLocal.getKey() + " on " + server.getKey());
                                continue;
                            }
                            String description = fileService.get(DESCRIPTION);
                            DeviceResource deviceResource = resourceLocal.getValue();
                            // A write happens only on a change of state. For example, a service at
                            // 2 whose flag is already true causes no update, while 2 with the flag
                            // false opens the alert and stores the description.
                            if(generateAlert != deviceResource.isNagiosAlertOpened()){
                                if(generateAlert){alarmDetails.put(deviceResource.getId(),description);}else{alarmDetails.remove(deviceResource.getId());}
                                entityService.lupdate(getClass().getName(), DeviceResource.class, deviceResource.getId(), DeviceResource.Prop.nagiosAlertOpened, generateAlert);
                            }
                        }
                    }
                }
            }
        }
       
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void start() {
        if (isRunning()){
            throw new IllegalStateException("NagiosAgent agent already started");
        }
        try {
            timer = new Timer(getClass().getSimpleName(), true);
            // The first run comes after 60 s and then every 30 s on a daemon timer thread; the
            // entity service is assigned within that first delay.
            timer.schedule(this,UPDATE_PERIOD,UPDATE_PERIOD/2);
            entityService = ServerManager.getInstance().getEntityService();
            log.info("NagiosAgent agent started");
        } catch (Exception ex) {
            log.error("NagiosAgent agent start error", ex);
            stop();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        if (!isRunning()){
            throw new IllegalStateException("agent is not running");
        }
        log.info("stopping agent...");
        timer.cancel();
        timer = null;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRunning() {
        // Running means a timer exists, and stop clears it.
        return timer != null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setProperties(Map<String, Property> properties) {
    }

    /**
     * Returns null when no alert is recorded for the id.
     */
    public static String getAlarmDetails(Long deviceResouceId){
        return alarmDetails.get(deviceResouceId);
    }
}
