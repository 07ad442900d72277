/*
 * Checks that one run of the Nagios agent turns a status file into per-service alert state on a
 * device. A resource status file is copied to a temporary file with the test device's alias
 * written in for its host, and a device with three Nagios service resources is persisted between
 * booting and starting the server. Every Nagios path property is then pointed at that copy, or one
 * is added to the server config. The loaded NagiosAgent is run once on this thread, and the stored
 * resources, alarm details and open alert are checked.
 */
package com.melraro.nms.server.nagios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melraro.nms.common.CollectionUtil;
import com.melraro.nms.common.NagiosFileParser;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Project;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.config.ServerConfig;
import com.melraro.nms.server.BehindLicenceBean;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.TestServer;
import com.melraro.nms.server.agent.Agent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * NagiosAgent reads the Nagios status file named by the nagios.file.path property (one of ours,
 * whose host is the test device's alias) into the device's Nagios service resources and alerts.
 */
public class NagiosAgentTest {

    @Test
    public void statusFileOpensTheAlertOfAFailingService() throws Exception {
        // The timestamp makes the alias unique in each run, so the host entries in the copied file
        // name only this run's device.
        String alias = "nagios-" + System.currentTimeMillis();
        File status = File.createTempFile("status", ".dat");
        status.deleteOnExit();
        // The text is read from the test class path as UTF-8 and written back the same way, so
        // only the "HOST" tokens change.
        String text = new String(Files.readAllBytes(Paths.get(getClass().getResource("/nagios/status.dat").toURI())),
            StandardCharsets.UTF_8);
        Files.write(status.toPath(), text.replace("HOST", alias).getBytes(StandardCharsets.UTF_8));

        // Boot comes before persisting, and start only after the device is stored, so the server
        // starts with the device already there.
        TestServer.boot();
        BehindLicenceBean bean = TestServer.local("BehindLicenceBeanLocalBean");
        Device device = new Device("127.0.29.1");
        device.update(Device.Prop.alias, alias);
        device.update(Device.Prop.managed, true);
        device.update(Device.Prop.snmpable, true);
        device.update(Device.Prop.projectId, bean.persist(new Project()).getId());
        // Sub indexes "0" to "2" tell the three services apart; the assertions below find them
        // again by name.
        device.update(Device.Prop.addDeviceResources, Arrays.asList(
            new DeviceResource("0", "PING", 0, DeviceResource.Type.NAGIOS_SERVICE),
            new DeviceResource("1", "HTTP", 0, DeviceResource.Type.NAGIOS_SERVICE),
            // its state is empty in the file: skipped, the other services still read
            new DeviceResource("2", "DNS", 0, DeviceResource.Type.NAGIOS_SERVICE)));
        // The persisted copy is kept, because its id is what the later lookups and the alert check
        // use.
        device = bean.persist(device);
        TestServer.start();
        EntityServiceLocal entityService = TestServer.local("EntityServiceBeanLocal");
        @SuppressWarnings("unchecked")
        List<Property> paths = entityService.getEntities(NagiosFileParser.NAGIOS_PATH_QUERY, Property.class, true, 0, 0);
        // Every property the path query returns is repointed to the temporary file.
        for (Property path : paths) {
            entityService.lupdate(null, path, Property.Prop.value, status.getPath());
        }
        // If no such property exists yet, one is added to the server config under the Nagios file
        // path name.
        if (paths.isEmpty()) {
            Map<String, Property> path = new HashMap<String, Property>();
            path.put(NagiosFileParser.NAGIOS_FILE_PATH_PROPERTY, new Property(NagiosFileParser.NAGIOS_FILE_PATH_PROPERTY, status.getPath()));
            entityService.lupdate(null, ServerManager.getInstance().getServerConfig(), ServerConfig.Prop.addProperties, path);
        }

        // the agent's entry is disabled by default: started here, and run where its timer would
        Agent agent = null;
        // The loop keeps the last NagiosAgent among the loaded agents, or leaves the variable null
        // if none is loaded.
        for (Agent loaded : ServerManager.getInstance().getAgents()) {
            agent = loaded instanceof NagiosAgent ? loaded : agent;
        }
        agent.start();
        // Running on the calling thread means its results are stored once run returns; the finally
        // block stops the agent even if run throws.
        try {
            ((NagiosAgent) agent).run();
        } finally {
            agent.stop();
        }

        DeviceResource ping = null;
        DeviceResource http = null;
        // The device is read back so that the flags written by the agent are the ones checked.
        for (DeviceResource resource : entityService.getEntity(Device.class, device.getId(), true).getDeviceResources()) {
            ping = "PING".equals(resource.getName()) ? resource : ping;
            http = "HTTP".equals(resource.getName()) ? resource : http;
        }
        assertFalse(ping.isNagiosAlertOpened());
        assertTrue(http.isNagiosAlertOpened());
        // Alarm details are looked up by resource id: HTTP has its failure text and PING has none.
        assertEquals("Connection refused", NagiosAgent.getAlarmDetails(http.getId()));
        assertNull(NagiosAgent.getAlarmDetails(ping.getId()));
        Alert alert = null;
        // The alert is opened apart from the run, so the test polls up to 50 times, 100 ms apart,
        // for about 5 seconds; with no alert the assertions below fail.
        for (int i = 0; i < 50 && alert == null; i++) {
            Thread.sleep(100L);
            @SuppressWarnings("unchecked")
            List<Alert> alerts = entityService.getEntities("Alert.findOpenByDevice",
                CollectionUtil.uniqueMap("deviceId", device.getId()), true, true);
            alert = alerts.isEmpty() ? null : alerts.get(0);
        }
        assertEquals(Alert.Type.NagiosAlert, alert.getType());
        assertEquals(http.getId(), alert.getInterfaceId());
    }
}
