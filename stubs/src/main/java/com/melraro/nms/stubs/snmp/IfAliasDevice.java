/*
 * Stand-in of a small SNMP device, for this project's runs and tests: it answers SNMP v1 and v2c
 * GET, GETNEXT and GETBULK, with any community, on a loopback UDP address, from a walk file of
 * ours (lines "OID = STRING: text" or "OID = INTEGER: n", as snmpwalk -On prints them; see
 * snmp/ifalias.walk: a device whose interfaces carry ifAlias descriptions).
 *
 * Run: java -cp stubs/target/classes:SNMP4J_JAR com.melraro.nms.stubs.snmp.IfAliasDevice 127.0.7.9 161 WALK_FILE
 */
package com.melraro.nms.stubs.snmp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class IfAliasDevice implements CommandResponder {

    private final TreeMap<OID, Variable> values = new TreeMap<OID, Variable>();
    private Snmp snmp;

    public IfAliasDevice(InputStream walk) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(walk, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null;) {
            int equals = line.indexOf(" = ");
            int colon = line.indexOf(": ", equals);
            if (equals > 0 && colon > 0) {
                String type = line.substring(equals + 3, colon);
                String value = line.substring(colon + 2).trim();
                values.put(new OID(line.substring(0, equals).trim().replaceFirst("^\\.", "")),
                    "INTEGER".equals(type) ? new Integer32(Integer.parseInt(value))
                        : new OctetString(value.replaceAll("^\"|\"$", "")));
            }
        }
    }

    /** Listens on the loopback address and port given. */
    public void start(String address, int port) throws IOException {
        InetAddress inet = InetAddress.getByName(address);
        if (!inet.isLoopbackAddress()) {
            throw new IllegalArgumentException("loopback only: " + address);
        }
        snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(inet, port)));
        snmp.addCommandResponder(this);
        snmp.listen();
    }

    public void stop() throws IOException {
        snmp.close();
    }

    @Override
    public synchronized void processPdu(CommandResponderEvent event) {
        PDU request = event.getPDU();
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        response.setErrorStatus(0);
        response.setErrorIndex(0);
        response.setVariableBindings(new ArrayList<VariableBinding>());
        int repetitions = request.getType() == PDU.GETBULK ? Math.max(1, request.getMaxRepetitions()) : 1;
        for (VariableBinding binding : request.getVariableBindings()) {
            OID oid = binding.getOid();
            for (int i = 0; i < repetitions; i++) {
                Map.Entry<OID, Variable> entry = request.getType() == PDU.GET
                    ? values.floorEntry(oid) : values.higherEntry(oid);
                entry = entry != null && (request.getType() != PDU.GET || entry.getKey().equals(oid)) ? entry : null;
                if (entry == null) {
                    response.add(new VariableBinding(oid, request.getType() == PDU.GET ? Null.noSuchObject : Null.endOfMibView));
                    break;
                }
                response.add(new VariableBinding(entry.getKey(), entry.getValue()));
                oid = entry.getKey();
            }
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                event.getStateReference(), new StatusInformation());
        } catch (MessageException e) {
            e.printStackTrace();
        }
        event.setProcessed(true);
    }

    public static void main(String[] args) throws Exception {
        IfAliasDevice device = new IfAliasDevice(new java.io.FileInputStream(args[2]));
        device.start(args[0], Integer.parseInt(args[1]));
        System.out.println("SNMP device on " + args[0] + "/" + args[1]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
