package com.melraro.nms.server.drivers.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melraro.nms.model.Device;
import com.melraro.nms.stubs.cli.CliDeviceStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each CLI driver, chosen by ConnectionManager from the device's sysObjectID, against the device
 * stand-in answering from the driver's own answers file, on the ports the drivers use (telnet
 * 23, SSH 22, the GDC routing daemon's 2601) of a loopback address of its own.
 */
public class CliDriversTest {

    private static final List<CliDeviceStandIn> devices = new ArrayList<CliDeviceStandIn>();
    private static final StringBuilder knownHosts = new StringBuilder();
    private static CliDeviceStandIn huawei;

    @BeforeClass
    public static void standIns() throws Exception {
        // the SSH connector trusts the host keys in the user's known_hosts only
        File home = Files.createTempDirectory("home").toFile();
        new File(home, ".ssh").mkdir();
        // Set before any driver connects; the file itself is written only at the end of this
        // method.
        System.setProperty("user.home", home.getPath());
        // A port of 0 skips that protocol, so only cisco and huawei also listen for SSH, on 22.
        start("cisco", "127.0.11.11", 23, 22);
        start("cisco619", "127.0.11.12", 23, 0);
        start("ciscofw", "127.0.11.13", 23, 0);
        huawei = start("huawei", "127.0.11.14", 23, 22);
        start("juniper", "127.0.11.15", 23, 0);
        start("teldat", "127.0.11.16", 23, 0);
        start("vyatta", "127.0.11.17", 23, 0);
        start("gdc", "127.0.11.18", 2601, 0);
        Files.write(new File(home, ".ssh/known_hosts").toPath(), knownHosts.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static CliDeviceStandIn start(String kind, String ip, int telnet, int ssh) throws Exception {
        CliDeviceStandIn device = new CliDeviceStandIn("cli/" + kind + ".txt");
        devices.add(device);
        if (telnet > 0) {
            device.telnet(ip, telnet);
        }
        if (ssh > 0) {
            device.ssh(ip, ssh);
            // With port 22 the line starts with the bare address; any other port gives the
            // [ip]:port form.
            knownHosts.append(device.knownHostsLine(ip, ssh)).append('\n');
        }
        return device;
    }

    @AfterClass
    public static void stop() {
        for (CliDeviceStandIn device : devices) {
            device.close();
        }
    }

    /**
     * Builds a managed, reachable, telnetable Device. The user, the password and the enable
     * password go straight into its setters, and the tests pass a null enable for devices whose
     * answers ask for none and a null user for the GDC device.
     */
    static Device device(String ip, String sysOid, String user, String password, String enable, Device.CliProtocol protocol) {
        Device device = new Device(ip);
        device.setSysObjectID(sysOid);
        device.setTelnetable(true);
        device.setManaged(true);
        device.setReachable(true);
        device.setTelnetUser(user);
        device.setTelnetPassword(password);
        device.setPrivilegeModePassword(enable);
        device.setConnectionProtocolType(protocol);
        return device;
    }

    /**
     * Asks ConnectionManager again on each call and fails the test unless the driver's class is
     * exactly type; a subclass fails too.
     */
    private static CLIDriver driver(Device device, Class<?> type) {
        CLIDriver driver = ConnectionManager.getInstance().getDriver(device);
        assertEquals(type, driver.getClass());
        return driver;
    }

    private static void assertConfig(String config, String first, String last) {
        // Trimming the whole text first drops blank lines at either end. For example, text that
        // starts and ends with CRLF and holds the lines Building configuration..., hostname R1 and
        // end gives lines[0] Building configuration... and a last line of end. An empty config
        // trims to a single empty line and fails the first comparison.
        String[] lines = config.trim().split("\r?\n");
        assertEquals(first, lines[0].trim());
        assertEquals(last, lines[lines.length - 1].trim());
    }

    @Test
    public void ciscoOverTelnetEntersEnableModeForConfigurationAndInventory() throws Exception {
        Device device = device("127.0.11.11", "1.3.6.1.4.1.9.1.1", "admin", "cisco-pw", "enable-pw", Device.CliProtocol.TELNET);
        String config = driver(device, CiscoDriver.class).getDeviceConfigurationData();
        assertConfig(config, "Building configuration...", "end");
        assertTrue(config.contains("hostname R1"));
        String inventory = driver(device, CiscoDriver.class).getIntentoryData();
        assertTrue(inventory, inventory.contains("PID: CISCO2911/K9") && inventory.contains("R1 uptime is 1 week"));
    }

    @Test
    public void ciscoOverSsh() throws Exception {
        // The shorter sysObjectID 1.3.6.1.4.1.9 must still select CiscoDriver, now over SSH on
        // port 22 with the host key from known_hosts.
        Device device = device("127.0.11.11", "1.3.6.1.4.1.9", "admin", "cisco-pw", "enable-pw", Device.CliProtocol.SSH);
        assertConfig(driver(device, CiscoDriver.class).getDeviceConfigurationData(), "Building configuration...", "end");
    }

    @Test
    public void cisco619AndFirewall() throws Exception {
        Device device = device("127.0.11.12", "1.3.6.1.4.1.9.1.619", "admin", "c619-pw", null, Device.CliProtocol.TELNET);
        assertConfig(driver(device, Cisco619Driver.class).getDeviceConfigurationData(), "hostname ap", "end");
        device = device("127.0.11.13", "1.3.6.1.4.1.9.1.669", "admin", "fw-pw", null, Device.CliProtocol.TELNET);
        assertConfig(driver(device, CiscoFirewallDriver.class).getDeviceConfigurationData(), ": Saved", "end");
        // The firewall driver gives no inventory at all: null, not an empty string.
        assertNull(driver(device, CiscoFirewallDriver.class).getIntentoryData());
    }

    @Test
    public void huaweiOverSsh() throws Exception {
        Device device = device("127.0.11.14", "1.3.6.1.4.1.2011.2.1", "admin", "hw-pw", null, Device.CliProtocol.SSH);
        assertConfig(driver(device, HuaweiDriver.class).getDeviceConfigurationData(), "#", "return");
        String inventory = driver(device, HuaweiDriver.class).getIntentoryData();
        assertTrue(inventory, inventory.contains("VRP (R) software, Version 5.160"));
        // a wrong password is refused as a login failure
        device.setTelnetPassword("wrong");
        try {
            driver(device, HuaweiDriver.class).getDeviceConfigurationData();
            fail("a wrong password is a LoginException");
        } catch (LoginException e) {
            // refused
        }
        // a host whose key is not in known_hosts is refused
        devices.add(new CliDeviceStandIn("cli/huawei.txt").ssh("127.0.11.19", 22));
        try {
            driver(device("127.0.11.19", "1.3.6.1.4.1.2011.2.1", "admin", "hw-pw", null, Device.CliProtocol.SSH), HuaweiDriver.class)
                .getDeviceConfigurationData();
            fail("an unknown host key is refused");
        } catch (IOException e) {
            // refused
        }
        // over telnet too (the device echoes the command), and each fetch closes its session
        device.setConnectionProtocolType(Device.CliProtocol.TELNET);
        device.setTelnetPassword("hw-pw");
        assertConfig(driver(device, HuaweiDriver.class).getDeviceConfigurationData(), "display current-configuration", "return");
        for (int wait = 0; wait < 50 && huawei.connections() > 0; wait++) {
            Thread.sleep(100);
        }
        assertEquals(0, huawei.connections());
    }

    @Test
    public void juniperTeldatVyattaAndGdc() throws Exception {
        Device device = device("127.0.11.15", "1.3.6.1.4.1.2636.1", "admin", "jun-pw", null, Device.CliProtocol.TELNET);
        assertConfig(driver(device, JuniperDriver.class).getDeviceConfigurationData(), "version 12.1R1;", "}");
        device = device("127.0.11.16", "1.3.6.1.4.1.2007.1", "admin", "tel-pw", null, Device.CliProtocol.TELNET);
        assertConfig(driver(device, TeldatDriver.class).getDeviceConfigurationData(), "; Showing System Configuration for access-level 15 ...", "exit");
        device = device("127.0.11.17", "1.3.6.1.4.1.30803.1", "vyatta", "vy-pw", null, Device.CliProtocol.TELNET);
        assertConfig(driver(device, VyattaDriver.class).getDeviceConfigurationData(), "interfaces {", "}");
        // The GDC device logs in with a password alone, with no user name, and then uses an enable
        // password.
        device = device("127.0.11.18", "1.3.6.1.4.1.8072.3.2.10.1", null, "gdc-pw", "gdc-enable", Device.CliProtocol.TELNET);
        assertConfig(driver(device, GdcVyattaBasedDriver.class).getDeviceConfigurationData(), "Current configuration:", "end");
    }
}
