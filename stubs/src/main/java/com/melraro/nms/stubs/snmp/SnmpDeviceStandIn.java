/*
 * Stand-in of an SNMP device, for this project's runs and tests. It answers SNMP v1 and v2c (one
 * community) and v3 (USM user V3_USER, SHA authentication and DES privacy, both with the
 * passphrase V3_PASSPHRASE) GET, GETNEXT and GETBULK requests on a loopback UDP port from a walk
 * file in the text form of `snmpwalk -On` (".1.3.6.1.2.1.1.1.0 = STRING: text"). A request with
 * another community gets no answer, as a real device gives none. A SET stores its values; setting
 * a DISMAN-PING-MIB row's pingCtlAdminStatus to enabled(1) gives that row the pingResultsAverageRtt
 * found in the walk file under the column OID alone (".1.3.6.1.2.1.80.1.3.1.6 = Gauge32: 12").
 *
 * Run: java -cp stubs/target/classes:snmp4j.jar com.melraro.nms.stubs.snmp.SnmpDeviceStandIn PORT WALK_FILE [COMMUNITY]
 */
package com.melraro.nms.stubs.snmp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.CounterSupport;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;

public class SnmpDeviceStandIn implements CommandResponder {

    public static final String V3_USER = "nmsuser";
    public static final String V3_PASSPHRASE = "nmspassphrase";

    private static final Pattern LINE = Pattern.compile("^(\\.?[0-9][0-9.]*) = (?:([A-Za-z0-9-]+): ?)?(.*)$");
    private static final OID PING_ADMIN_STATUS = new OID("1.3.6.1.2.1.80.1.2.1.8");
    private static final OID PING_AVERAGE_RTT = new OID("1.3.6.1.2.1.80.1.3.1.6");
    private static final Pattern NUMBER = Pattern.compile("-?[0-9]+");

    private final TreeMap<OID, Variable> values;
    private final String community;
    private Snmp snmp;
    private int port;

    public SnmpDeviceStandIn(Reader walk, String community) throws IOException {
        this.values = parse(walk);
        this.community = community;
    }

    public static void main(String[] args) throws Exception {
        SnmpDeviceStandIn device = new SnmpDeviceStandIn(
            Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8), args.length > 2 ? args[2] : "public");
        device.start(Integer.parseInt(args[0]));
        System.out.println("SNMP device stand-in on 127.0.0.1:" + device.getPort() + ", " + device.values.size() + " values");
        // the transport's threads are daemons: the stand-in runs until it is stopped
        Thread.currentThread().join();
    }

    /** A stand-in answering from a walk file on the class path. */
    public static SnmpDeviceStandIn fromResource(String resource, String community) throws IOException {
        return new SnmpDeviceStandIn(new InputStreamReader(
            SnmpDeviceStandIn.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8), community);
    }

    /** Listens on the loopback port given (0: a free one, see getPort()). */
    public void start(int port) throws IOException {
        start(InetAddress.getLoopbackAddress().getHostAddress(), port);
    }

    /** Listens on the loopback address and port given. */
    public synchronized void start(String address, int port) throws IOException {
        SecurityProtocols.getInstance().addDefaultProtocols();
        OctetString engineId = new OctetString(MPv3.createLocalEngineID(new OctetString("standin")));
        USM usm = new USM(SecurityProtocols.getInstance(), engineId, 0);
        OctetString user = new OctetString(V3_USER);
        OctetString passphrase = new OctetString(V3_PASSPHRASE);
        usm.addUser(user, new UsmUser(user, AuthSHA.ID, passphrase, PrivDES.ID, passphrase));
        // a security model table of its own, apart from the one the client connectors share
        SecurityModels models = new SecurityModels();
        models.addSecurityModel(usm);
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(engineId.getValue(), new DefaultPDUFactory(PDU.GET, new OctetString(), new OctetString()),
            SecurityProtocols.getInstance(), models, CounterSupport.getInstance()));
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(
            new UdpAddress(InetAddress.getByName(address), port));
        snmp = new Snmp(dispatcher, transport);
        snmp.addCommandResponder(this);
        snmp.listen();
        this.port = transport.getListenAddress().getPort();
    }

    public synchronized void stop() throws IOException {
        if (snmp != null) {
            snmp.close();
            snmp = null;
        }
    }

    public int getPort() {
        return port;
    }

    @Override
    public synchronized void processPdu(CommandResponderEvent event) {
        PDU request = event.getPDU();
        if (request == null || (event.getSecurityModel() != SecurityModel.SECURITY_MODEL_USM
                && !community.equals(new String(event.getSecurityName(), StandardCharsets.UTF_8)))) {
            return;
        }
        boolean v1 = event.getMessageProcessingModel() == MPv1.ID;
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        response.setErrorStatus(0);
        response.setErrorIndex(0);
        response.clear();
        VariableBinding[] asked = request.toArray();
        if (request.getType() == PDU.GETBULK) {
            // A maxRepetitions of zero or less still gives one repetition here, because of the
            // Math.max(..., 1) below. RFC 3416 treats such a value as zero and returns no repeated
            // bindings. For example, a GETBULK with nonRepeaters 0, maxRepetitions 0 and one OID
            // gets one binding back here, where a standard agent returns none.
            int nonRepeaters = Math.min(Math.max(request.getNonRepeaters(), 0), asked.length);
            for (int i = 0; i < nonRepeaters; i++) {
                response.add(next(asked[i].getOid()));
            }
            VariableBinding[] last = Arrays.copyOfRange(asked, nonRepeaters, asked.length);
            for (int r = 0; r < Math.max(request.getMaxRepetitions(), 1) && last.length > 0; r++) {
                boolean more = false;
                for (int i = 0; i < last.length; i++) {
                    last[i] = next(last[i].getOid());
                    more |= last[i].getVariable() != Null.endOfMibView;
                    response.add(last[i]);
                }
                if (!more) {
                    break;
                }
            }
        } else if (request.getType() == PDU.SET) {
            for (VariableBinding binding : asked) {
                // Any OID and value are stored exactly as sent, with no check of access, type or
                // existence. An agent keeping to RFC 3416 refuses such writes with errors such as
                // notWritable, wrongType or noCreation.
                values.put(binding.getOid(), binding.getVariable());
                OID oid = binding.getOid();
                // The ping result appears at once, within the same SET, whereas a DISMAN-PING-MIB
                // agent fills pingResultsAverageRtt only after its probes finish. For example,
                // setting 1.3.6.1.2.1.80.1.2.1.8.1.1 to 1 copies the walk's column value (say
                // Gauge32 12) to 1.3.6.1.2.1.80.1.3.1.6.1.1 straight away.
                if (oid.startsWith(PING_ADMIN_STATUS) && binding.getVariable().toInt() == 1 && values.containsKey(PING_AVERAGE_RTT)) {
                    values.put(new OID(PING_AVERAGE_RTT).append(new OID(oid.getValue(), PING_ADMIN_STATUS.size(),
                        oid.size() - PING_ADMIN_STATUS.size())), values.get(PING_AVERAGE_RTT));
                }
                response.add(binding);
            }
        } else {
            for (int i = 0; i < asked.length; i++) {
                OID oid = asked[i].getOid();
                VariableBinding answer = request.getType() == PDU.GETNEXT ? next(oid)
                    : new VariableBinding(oid, values.containsKey(oid) ? values.get(oid) : Null.noSuchObject);
                if (v1 && answer.getVariable().isException()) {
                    // SNMP v1 has no exception values: the request fails at the first missing one
                    response.clear();
                    response.addAll(asked);
                    response.setErrorStatus(SnmpConstants.SNMP_ERROR_NO_SUCH_NAME);
                    response.setErrorIndex(i + 1);
                    break;
                }
                response.add(answer);
            }
        }
        response.setRequestID(request.getRequestID());
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                event.getStateReference(), new StatusInformation());
        } catch (MessageException e) {
            e.printStackTrace();
        }
        event.setProcessed(true);
    }

    private VariableBinding next(OID oid) {
        Map.Entry<OID, Variable> entry = values.higherEntry(oid);
        return entry == null ? new VariableBinding(oid, Null.endOfMibView) : new VariableBinding(entry.getKey(), entry.getValue());
    }

    private static TreeMap<OID, Variable> parse(Reader walk) throws IOException {
        TreeMap<OID, Variable> values = new TreeMap<OID, Variable>();
        BufferedReader reader = new BufferedReader(walk);
        OID lastOid = null;
        String line;
        while ((line = reader.readLine()) != null) {
            Matcher matcher = LINE.matcher(line);
            if (matcher.matches()) {
                lastOid = new OID(matcher.group(1).replaceFirst("^\\.", ""));
                Variable value = value(matcher.group(2) == null ? "STRING" : matcher.group(2), matcher.group(3).trim());
                if (value != null) {
                    values.put(lastOid, value);
                }
            } else if (lastOid != null && values.get(lastOid) instanceof OctetString) {
                // a string going on over several lines
                String text = values.get(lastOid).toString() + "\n" + line;
                values.put(lastOid, new OctetString(text.endsWith("\"") ? text.substring(0, text.length() - 1) : text));
            }
        }
        reader.close();
        return values;
    }

    private static Variable value(String type, String text) {
        if ("STRING".equals(type)) {
            return new OctetString(text.replaceAll("^\"|\"$", ""));
        } else if ("Hex-STRING".equals(type)) {
            return OctetString.fromHexString(text.trim().replace(" ", ":"));
        } else if ("OID".equals(type)) {
            return new OID(text.replaceFirst("^\\.", ""));
        } else if ("IpAddress".equals(type)) {
            return new IpAddress(text);
        }
        Matcher number = NUMBER.matcher(text.contains("(") ? text.substring(text.indexOf('(')) : text);
        if (!number.find()) {
            return null;
        }
        String digits = number.group();
        if ("INTEGER".equals(type)) {
            return new Integer32(Integer.parseInt(digits));
        } else if ("Counter32".equals(type)) {
            return new Counter32(Long.parseLong(digits));
        } else if ("Counter64".equals(type)) {
            return new Counter64(Long.parseLong(digits));
        } else if ("Gauge32".equals(type)) {
            return new Gauge32(Long.parseLong(digits));
        } else if ("Timeticks".equals(type)) {
            return new TimeTicks(Long.parseLong(digits));
        }
        return null;
    }
}
