/*
 * Connects to an agent with SNMPv3 user-based security, building on the SNMPv2 connector's request
 * methods. open creates one Snmp session per instance, registers the device's user with the chosen
 * authentication protocol and DES privacy, and stores a UserTarget in the inherited target field.
 * A second open on the same instance does nothing. Requests go out as scoped PDUs, and process
 * turns USM report counters found in a response into error codes. getAuthenticationParameters
 * probes which pairs of authentication protocol and security level answer a sysName read, and it
 * changes the device's settings as it goes.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.Pair;
import com.melraro.nms.model.Device;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class Snmp3Connector extends Snmp2Connector {

    private static final Logger log = LoggerFactory.getLogger(Snmp3Connector.class);

    /**
     * These are the .0 instances of usmStats entries 5 and 3, which count wrong digests and
     * unknown user names. An agent returns them in a report, and process maps each one to an
     * exception.
     */
    private static final OID AUTHENTICATION_FAILURE = new OID(new int[] {1,3,6,1,6,3,15,1,1,5,0});
    private static final OID UNKNOWN_USERNAME = new OID(new int[] {1,3,6,1,6,3,15,1,1,3,0});
    /**
     * This is static, so every connector in the JVM shares one local engine ID, created once when
     * the class loads.
     */
    private static final OctetString localEngineID = new OctetString(MPv3.createLocalEngineID()); // must be unique
    private static final byte[] authoritativeEngineID = new OctetString().getValue();

    static {
        // Registers the default security protocols in the shared SecurityProtocols singleton once
        // per class load, so the USM can resolve AuthMD5, AuthSHA and PrivDES by their IDs.
        SecurityProtocols.getInstance().addDefaultProtocols();
    }

    @Override
    public void open(Device device) throws SnmpConnectorException {
        // The session is built only once; after that, open ignores the device it is given.
        if (snmp == null) {
            try {
                setDevice(device);
                DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping();
                // A timeout of 0 lets the listening socket block with no receive timeout.
                transport.setSocketTimeout(0);
                snmp = new Snmp();
                MessageDispatcher disp = snmp.getMessageDispatcher();
                // The Snmp instance is registered as responder so that incoming messages reach it
                // and are matched to pending requests; listen only starts after the transport is
                // attached.
                disp.addCommandResponder(snmp);
                snmp.addTransportMapping(transport);
                USM usm = new USM(SecurityProtocols.getInstance(), localEngineID, 0);
                disp.addMessageProcessingModel(new MPv3(usm));

                OctetString securityName = new OctetString(device.getSnmpUser());
                OID authProtocol = null;
                // Any value other than "MD5", including null, selects SHA.
                if ("MD5".equals(device.getAuthenticationProtocol())) {
                    authProtocol = AuthMD5.ID;
                } else {
                    authProtocol = AuthSHA.ID;
                }
                // The passphrase is taken from the community field and is used for both
                // authentication and DES privacy.
                OctetString authPassphrase = new OctetString(device.getSnmpPublicCommunity());
                snmp.getUSM().addUser(securityName,
                        new UsmUser(securityName, authProtocol,
                        authPassphrase,
                        PrivDES.ID, authPassphrase));

                snmp.listen();

                // Security level values follow SNMP4J: 1 is noAuthNoPriv, 2 is authNoPriv and 3 is
                // authPriv.
                target = new UserTarget(
                    new UdpAddress(InetAddress.getByName(device.getIp()), device.getSnmpPort()),
                    securityName,
                    authoritativeEngineID,
                    device.getSecurityLevel());
                target.setVersion(SnmpConstants.version3);
                target.setRetries(device.getSnmpRetries());
                target.setTimeout(device.getSnmpTimeout());

                log.debug("openning snmp connection device={}, auth={}, securityLevel={}", new Object[]{device.getIp(), device.getAuthenticationProtocol(), device.getSecurityLevel()});
            } catch (IOException e) {
                closeFailedSession();
                throw new SnmpConnectorException(e);
            }

        }
    }

    /**
     * Tries MD5 and then SHA, each at levels 2, 3 and 1, for six attempts in total. Every attempt
     * whose sysName read succeeds adds (level, protocol) to the list. Failures are only logged, so
     * the result is empty when nothing answers, and the device is left set to SHA at level 1.
     */
    public List<Pair<Integer, String>> getAuthenticationParameters() {
        List<Pair<Integer, String>> authenticationParameters = new ArrayList<Pair<Integer, String>>();
        for(Pair<OID, String> auth: Arrays.asList( Pair.of(AuthMD5.ID, "MD5"), Pair.of(AuthSHA.ID, "SHA"))) {
            for(Integer level: Arrays.asList(2,3,1)) {
                String authString = (String)auth.getObjectB();
                device.setSecurityLevel(level);
                device.setAuthenticationProtocol(authString);
                try {
                    log.debug("trying authentication with level {} and auth {} for device {} ", new Object[]{level, authString, device.getIp()});
                    String name = get(SnmpConstants.sysName).toString();
                    log.debug("sysname '{}' got with level {} and auth {} for device {} ", new Object[]{name, level, authString, device.getIp()});
                    authenticationParameters.add(Pair.of(level, authString));
                }catch (Exception e){
                   log.debug("error while trying authentication with level {} and auth {} for device {}: {} ", new Object[]{level, authString, device.getIp(), e});
                }
            }
        }
        return authenticationParameters;
    }

    @Override
    protected PDU newPdu() {
        // SNMPv3 messages carry a scoped PDU, so every request built through this factory uses
        // that type.
        return new ScopedPDU();
    }

    @Override
    protected void process(VariableBinding vb) throws SnmpConnectorException {
        // The parent's checks run first; a report bound to unknown user names then raises code 5,
        // and one bound to wrong digests raises code 4.
        super.process(vb);
        OID oid = vb.getOid();
        if (UNKNOWN_USERNAME.equals(oid)) {
            throw new SnmpConnectorException(5);
        } else if (AUTHENTICATION_FAILURE.equals(oid)) {
            throw new SnmpConnectorException(4);
        }
    }


    /**
     * Manual check: opens with MD5 at authPriv and reads sysDescr. It then switches the device to
     * SHA and reads again, closing the session in finally.
     */
    public static void main(String [] args){
        Device dev = new Device("10.0.211.126");
        dev.setSnmpPublicCommunity("<snmp-password>");
        dev.setSnmpUser("snmpuser");
        dev.setSecurityLevel(3);
        dev.setAuthenticationProtocol("MD5");
        Snmp3Connector snmp3Connector = new Snmp3Connector();
        try {
            snmp3Connector.open(dev);
            try {
                try {
                    System.out.println(snmp3Connector.get(new OID(".1.3.6.1.2.1.1.1.0")));
                }catch (SnmpConnectorException sce) {
                    sce.printStackTrace();
                    System.out.println("autfailed "+sce.isAuthFailed());
                }
                dev.setAuthenticationProtocol("SHA");
                System.out.println(snmp3Connector.get(new OID(".1.3.6.1.2.1.1.1.0")));
            }finally {
                snmp3Connector.close();
            }
        } catch (SnmpConnectorException ex) {
            ex.printStackTrace();
            System.out.println(ex.getMessage());
            System.out.println(ex.getCause().getMessage());
        }

    }
}
