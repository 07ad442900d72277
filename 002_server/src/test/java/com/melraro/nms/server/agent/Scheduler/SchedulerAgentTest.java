/*
 * Checks two scheduler jobs against a booted test server: the device-down flag fixer, which runs
 * as the server starts, and the table trimmer, called directly here. start() persists every
 * fixture before TestServer.start(), so the fixer already sees both flagged devices. The first
 * test polls the stored flags. The second runs TableClener and reads the remaining rows back
 * through the informations helper.
 */
package com.melraro.nms.server.agent.Scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melraro.nms.model.Alert;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceInformation;
import com.melraro.nms.server.BehindLicenceBean;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.TestServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SchedulerAgent, started with the server, runs WrongDeviceFlagStatusFixer at once; TableClener is
 * the weekly task it schedules, run here where its timer would.
 */
public class SchedulerAgentTest {

    private static Device withoutAlert;
    private static Device withAlert;
    private static EntityServiceLocal entityService;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.boot();
        BehindLicenceBean bean = TestServer.local("BehindLicenceBeanLocalBean");
        // The millisecond timestamp gives both aliases a value of their own on each run.
        String id = String.valueOf(System.currentTimeMillis());
        withoutAlert = bean.persist(device("127.0.30.1", "down-flag-" + id));
        withAlert = bean.persist(device("127.0.30.2", "down-alert-" + id));
        // Only withAlert gets an open DeviceDown alert, so the fixer is expected to clear the flag
        // of withoutAlert alone.
        Alert alert = new Alert(withAlert.getId());
        alert.setType(Alert.Type.DeviceDown);
        alert.setBegin(System.currentTimeMillis());
        bean.persist(alert);
        // Rows 0 to 16 are the 17 configurations and rows 17 and 18 the 2 inventories. Dates of i
        // seconds after the epoch make c0 the oldest and c16 the newest.
        for (int i = 0; i < 19; i++) {
            DeviceInformation information = new DeviceInformation(withoutAlert.getIp());
            information.setDeviceId(withoutAlert.getId());
            information.setType(i < 17 ? DeviceInformation.Type.CONFIGURATION : DeviceInformation.Type.INVENTORY);
            information.setDate(new Date(i * 1000L));
            information.setDeviceInformation("c" + i);
            bean.persist(information);
        }
        // Called only after all rows exist, since the fixer runs as the server starts.
        TestServer.start();
        entityService = TestServer.local("EntityServiceBeanLocal");
    }

    private static Device device(String ip, String alias) {
        Device device = new Device(ip);
        device.update(Device.Prop.alias, alias);
        device.update(Device.Prop.deviceDownAlert, true);
        return device;
    }

    @Test
    public void fixerClearsTheDownFlagOfADeviceWithoutAnOpenDownAlert() throws Exception {
        // Polls at most 50 times every 100 ms, about 5 seconds, and leaves early once the flag is
        // cleared; the assertions below still fail if it never is.
        for (int i = 0; i < 50 && entityService.getEntity(Device.class, withoutAlert.getId(), true).isDeviceDownAlert(); i++) {
            Thread.sleep(100L);
        }
        assertFalse(entityService.getEntity(Device.class, withoutAlert.getId(), true).isDeviceDownAlert());
        assertTrue(entityService.getEntity(Device.class, withAlert.getId(), true).isDeviceDownAlert());
    }

    @Test
    public void tableClenerKeepsTheLast15ConfigurationsOfEachDevice() throws Exception {
        // Keeps 15 rows per DEVICE_ID among those matching the filter. For withoutAlert that
        // removes 17 minus 15, the two oldest, c0 and c1, while both inventory rows must remain.
        // The reported count only has to be nonzero, since other devices' rows may be cleaned too.
        String result = new TableClener("DEVICEINFORMATION", 15, "DEVICE_ID", "TYPE = 0").run();
        assertTrue(result, result.matches("Cleaned [1-9][0-9]* rows in table DEVICEINFORMATION"));
        List<String> configurations = informations(DeviceInformation.Type.CONFIGURATION);
        assertEquals(15, configurations.size());
        assertFalse(configurations.contains("c0") || configurations.contains("c1"));
        assertEquals(2, informations(DeviceInformation.Type.INVENTORY).size());
    }

    /**
     * Returns the text of each stored information of withoutAlert with the given type, found with
     * the named query FindByDeviceAndType.
     */
    private static List<String> informations(DeviceInformation.Type type) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("deviceId", withoutAlert.getId());
        parameters.put("type", type);
        List<String> informations = new ArrayList<String>();
        for (Object information : entityService.getEntities("FindByDeviceAndType", parameters, true, true)) {
            informations.add(((DeviceInformation) information).getDeviceInformation());
        }
        return informations;
    }
}
