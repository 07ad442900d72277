/*
 * Runnable task that fetches a device's configuration and stores it when it is new or changed. run
 * gets a driver from ConnectionManager, reads the configuration and, whenever a driver was
 * created, disconnects in finally; failures are logged and store nothing. With no earlier
 * configuration the response is stored directly. Otherwise it is diffed line by line against the
 * old text, differences on lines that match an exception pattern are dropped, and only the
 * remaining ones create a new record and set the changed flag.
 */
package com.melraro.nms.server.drivers.cli;

import com.melraro.nms.common.StringUtil;
import com.melraro.nms.common.diff.Diff;
import com.melraro.nms.common.diff.Difference;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceInformation;
import com.melraro.nms.server.EntityServiceLocal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverRetriever implements Runnable {

    private static final Logger log = LoggerFactory
            .getLogger(DriverRetriever.class);
    private Device device;
    private EntityServiceLocal entityService;
    /**
     * Null means there is no earlier configuration, which makes run store the response directly
     * instead of comparing.
     */
    private String oldConfiguration;
    /**
     * Splits on "\n" only, so any "\r" stays at the end of lines, and trailing empty lines are
     * dropped.
     */
    private static Pattern linePattern = Pattern.compile("\n");

    public DriverRetriever(Device device, EntityServiceLocal entityService, String oldConfiguration) {
        this.device = device;
        this.entityService = entityService;
        this.oldConfiguration = oldConfiguration;
    }

    public boolean hasEntityService() {
        return entityService != null;
    }
    
    public void setEntityService(EntityServiceLocal entityService) {
        this.entityService = entityService;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    @Override
    public void run() {
        String ip = device.getIp();
        String response = null;
        CLIDriver connectionDriver = null;
        try {
            // If the device fails any of the three checks, response stays null and nothing is
            // stored.
            if (device.isManaged() && device.isReachable() &&device.isTelnetable()) {
                connectionDriver = ConnectionManager.getInstance().getDriver(device);
                response = connectionDriver.getDeviceConfigurationData();
            }
        } catch (Exception e) {
            log.warn("ConnectionDriverRetriever device {} exception {}",ip,e.toString());
            log.debug("ConnectionDriverRetriever Exception {}",e.getStackTrace());
        }
        finally {
            if(connectionDriver != null){
                connectionDriver.disconnect();
            }
        }
        // Blank or null responses, including CiscoDriver's null on a privilege error, leave stored
        // data untouched.
        if(StringUtil.isNotBlank(response)){
            if(oldConfiguration != null){
                compareConfiguration(response, oldConfiguration);
            }
            else{
                createDeviceInformation(response);
            }
        }
    }

    private void compareConfiguration(String response, String oldConfiguration) {
        log.debug("Comparing configurations for device {}",device.getIp());
        // The last-config time is updated on every comparison, even when nothing changed.
        entityService.lupdate(null, device, Device.Prop.lastConfigTime, System.currentTimeMillis());
        String[] config = linePattern.split(response);
        String[] oldConfig = linePattern.split(oldConfiguration);
        // The new configuration goes in first and the old one second, matching Diff's argument
        // order.
        List<Difference> diffs = getConfigurationDiff(config, oldConfig);
        
        // When nothing differs, no record is created and the changed flag is not set.
        if(!diffs.isEmpty()){
            createDeviceInformation(response);
            entityService.lupdate(getClass().getName(), device, Device.Prop.deviceConfChanged, true);
        }
    }

    private List<Difference> getConfigurationDiff(String[] configuration,
            String[] oldConfiguration) {
        List<Difference> diffs = new Diff(configuration, oldConfiguration).diff();
        /*
         * Remove exception lines. I can't filter it on Diff cause if filter new
         * line Diff can't calculate new or modified parts of file
         */
        for (Difference diff : new ArrayList<>(diffs)) {
            // Diffs without an added range (-1) are always kept. For the others, the line at the
            // added start index in oldConfiguration is trimmed and tested as a full match against
            // each exception pattern.
            if (diff.getAddedStart() != -1) {
                String line = oldConfiguration[diff.getAddedStart()].trim();
                for (Pattern exceptionPattern : Difference.EXCEPTIONPATTERNS) {
                    if (exceptionPattern.matcher(line).matches()) {
                        diffs.remove(diff);
                         /*
                          * the difference matched an exception pattern and
                          * was removed, so jump to the next one
                          */
                        break;
                    }
                }

            }
        }
        return diffs;
    }
    
    private void createDeviceInformation(String response) {
        // The record is keyed by the device's IP and id, dated now and typed as configuration.
        DeviceInformation configuration = new DeviceInformation(device.getIp());
        configuration.setDeviceId(device.getId());
        configuration.setDate(new Date());
        configuration.setType(DeviceInformation.Type.CONFIGURATION);
        configuration.setDeviceInformation(response.toString());
        entityService.create(getClass().getName(), configuration);
    }
    
}
