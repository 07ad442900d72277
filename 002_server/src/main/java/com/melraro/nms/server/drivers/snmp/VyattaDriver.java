/*
 * Discovers QoS classes on Vyatta devices and collects their per-class byte counters. Discovery
 * uses two channels. SNMP supplies the interface names for the requested ifIndexes. A telnet CLI
 * session supplies the running configuration, which is parsed into a ConfigNode tree and walked
 * from interface to attached policy to class. Statistics use a separate socket to a service on the
 * device that carries serialized strings. openQosStatsConnection must run before getStats, and
 * closeQosStatsConnection releases the connection; the socket, reader and writer fields hold it
 * between those calls.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.vyatta.ConfigNode;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.stats.ZzQosClassStatsEntry;
import com.melraro.nms.server.drivers.cli.CLIDriver;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * Vyatta SNMP Driver.
 * Class used to drive Vyatta devices through SNMP protocol.
 */
public class VyattaDriver extends GenericDriver {

	private static final Logger log = LoggerFactory.getLogger(VyattaDriver.class);

	private static final String INTERFACES_KEY    = "interfaces";
	private static final String QOS_POLICY_KEY    = "qos-policy";
	private static final String CLASS_KEY         = "class";
	private static final String DEFAULT_KEY       = "default";
	private static final String MATCH_KEY         = "match";
	private static final String VIF_KEY           = "vif";
	private static final char   VIF_SEPARATOR     = '.';
	/**
	 * Port of the device-side stats service that openQosStatsConnection connects to.
	 */
	private static final int    QOS_CLASS_STATS_PORT = 2004;	

	/**
	 * Connection state for getStats, set by openQosStatsConnection and usable only between open
	 * and close.
	 */
	private Socket socket;
	private ObjectInputStream reader;
	private ObjectOutputStream writer;


	// Interface methods implementation:


	@Override
	public List<QosClass> getQosClasses(List<Integer> ifIndexes) throws SnmpConnectorException {
		List<QosClass> qosClasses = new ArrayList<QosClass>();

		// Discovery needs the CLI configuration, so a device without telnet yields an empty list
		// rather than an error.
		if (device.isTelnetable()) {
			try {
				// Interfaces whose SNMP name lookup failed are absent from this map and add no
				// classes.
				Map<Integer, String> ifacesName = getIfacesName(ifIndexes);
				ConfigNode configNode = ConfigNode.parse(getConfiguration());
				ConfigNode ifacesNode = configNode.sget(INTERFACES_KEY);
				ConfigNode qosPoliciesNode = configNode.sget(QOS_POLICY_KEY);
				for (Integer ifIndex : ifacesName.keySet()) {
					qosClasses.addAll(getInterfaceQosClasses(ifIndex, ifacesName.get(ifIndex), 
							ifacesNode, qosPoliciesNode));
				}
			} catch (LoginException e) {
				// A login failure becomes a connector error with code 4 and a fixed message; other
				// I/O errors are wrapped as they are.
				throw new SnmpConnectorException(4, "Telnet authentication failed");
			} catch (IOException e) {
				throw new SnmpConnectorException(e);
			}
		}

		return qosClasses;
	}


	/**
	 * Queries one class's counters over the stats connection, which must already be open. Returns
	 * null when the reply has fewer than four whitespace-separated fields, so callers must handle
	 * a missing row.
	 */
	@Override
	public SqlInsertableRowDescriptor getStats(QosClass qosClass, long time, String qosClassStatsTableName) throws SnmpConnectorException {
		SqlInsertableRowDescriptor dao = null;
		
		try {
			// Send ifaceName and qosClassName over the existing conected socket
			writer.writeObject(qosClass.getIface().getName() + "|" + qosClass.getName());

			// Read stats from socket
			String stats = reader.readObject().toString();
			// Example: the reply "a b 1000 24" splits into four fields; field 2 (1000) is outbound
			// octets and field 3 (24) is dropped octets, which gives inbound 1024.
			String[] dataParts = stats.split("\\s+");

			// Parse result
			if (dataParts.length >= 4) {
				BigInteger outboundOctets = new BigInteger(dataParts[2]);
				BigInteger droppedOctets = new BigInteger(dataParts[3]);
				// Inbound is not reported by the device; it is computed as outbound plus dropped.
				BigInteger inboundOctets = outboundOctets.add(droppedOctets);
				
				Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(6));
				properties.put(ZzQosClassStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
				properties.put(ZzQosClassStatsEntry.Prop.interfaceId.getColumnName(), qosClass.getIface().getId());
				properties.put(ZzQosClassStatsEntry.Prop.qosClassId.getColumnName(), qosClass.getId());
				properties.put(ZzQosClassStatsEntry.Prop.time.getColumnName(), time);
				properties.put(ZzQosClassStatsEntry.Prop.inboundOctets.getColumnName(), inboundOctets.toString());
				// Outbound and dropped are stored as the raw decimal strings from the reply, and
				// inbound as the string form of the computed sum.
				properties.put(ZzQosClassStatsEntry.Prop.outboundOctets.getColumnName(), dataParts[2]);
				properties.put(ZzQosClassStatsEntry.Prop.droppedOctets.getColumnName(), dataParts[3]);
				
				dao = new SqlInsertableRowDescriptor(qosClassStatsTableName, properties);
			}
		} catch (IOException e) {
			throw new SnmpConnectorException(e);
		} catch (ClassNotFoundException e) {
			// The filtering reader reports a non-String object as InvalidClassException, which is
			// an IOException and lands in the branch above; this branch covers
			// ClassNotFoundException.
			throw new SnmpConnectorException("", e);
		}

		return dao;
	}



	// Additional public methods:


	public void openQosStatsConnection() throws UnknownHostException, IOException {
		// Any earlier connection is closed first, so reopening replaces it instead of leaving the
		// old socket open.
		closeQosStatsConnection();
		
		socket = new Socket(getDevice().getIp(), QOS_CLASS_STATS_PORT);
		// The ObjectInputStream constructor reads the peer's stream header, so this call blocks
		// until the device side has written one. The overrides allow only java.lang.String objects
		// to be deserialized and reject every proxy class, which matches the string replies
		// getStats reads.
		reader = new ObjectInputStream(socket.getInputStream()) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!String.class.getName().equals(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in QoS class stats stream");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in QoS class stats stream");
			}
		};
		writer = new ObjectOutputStream(socket.getOutputStream());
	}


	/**
	 * Closing the socket also closes its streams. A failure is logged, not thrown, and the socket
	 * field is cleared either way. The reader and writer fields keep pointing at the closed
	 * streams until the next open.
	 */
	public void closeQosStatsConnection() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				log.error("error while closing Vyatta Qos Class stats socket for device " + device.getIp(), e);
			}
		}
		socket = null;
	}



	// Protected methods:


	// Get qos classes for the specified interface, and qos policy
	protected List<QosClass> getInterfaceQosClasses(int ifIndex, String ifaceName, ConfigNode ifacesNode, ConfigNode qosPoliciesNode) {
		List<QosClass> qosClasses = new ArrayList<QosClass>();

		// A dot marks a sub-interface: for "eth0.100" the physical name is "eth0" and the vif is
		// "100".
		int separatorIndex = ifaceName.indexOf(VIF_SEPARATOR);
		
		ConfigNode ifaceNode = null;
		
		if (separatorIndex < 0) {
			ifaceNode = ifacesNode.sgetv(ifaceName);
		} else {
			ConfigNode physicalIfaceNode = ifacesNode.sgetv(ifaceName.substring(0, separatorIndex));
			String vif = ifaceName.substring(separatorIndex + 1);
			ifaceNode = physicalIfaceNode.get(VIF_KEY, vif);
			
			// If the vif is not directly under the physical interface, each child node is searched
			// one level down. An unmatched vif gets an empty node, so the loop below finds no
			// policies instead of failing.
			if (ifaceNode == null) {
				for (ConfigNode node : physicalIfaceNode.list()) {
					if ((ifaceNode = node.get(VIF_KEY, vif)) != null) {
						break;
					}
				}
				ifaceNode = (ifaceNode != null)? ifaceNode : ConfigNode.emtpyNode();
			}
		}

		// Each child of the interface's qos-policy entry has a direction as its key and a policy
		// name as its value; the name is looked up in the top-level qos-policy section.
		for (ConfigNode ifaceQosPolicyNode : ifaceNode.sget(QOS_POLICY_KEY).list()) {
			ConfigNode qosPolicyNode = qosPoliciesNode.sgetv(ifaceQosPolicyNode.getValue());
			// The key is upper-cased and must name a QosClass.Direction constant; otherwise
			// valueOf throws IllegalArgumentException, which escapes getQosClasses and aborts
			// discovery for the whole device.
			QosClass.Direction direction = QosClass.Direction.valueOf(ifaceQosPolicyNode.getKey().toUpperCase());
			qosClasses.addAll(getQosPolicyQosClasses(ifIndex, qosPolicyNode, direction));
		}

		return qosClasses;
	}


	/**
	 * Turns the class and default entries of one policy into QosClass objects and tags each with
	 * the caller's direction and a policy label built from the node's key and value. Other
	 * children are ignored.
	 */
	protected List<QosClass> getQosPolicyQosClasses(int ifIndex, ConfigNode qosPolicyNode, QosClass.Direction direction) {
		List<QosClass> qosClasses = new ArrayList<QosClass>();

		String policy = qosPolicyNode.getKey() + " " + qosPolicyNode.getValue();
		
		for (ConfigNode node : qosPolicyNode.list()) {
			boolean isClassKey   = CLASS_KEY.equals(node.getKey());
			
			if (isClassKey || DEFAULT_KEY.equals(node.getKey())) {
				// A class entry is named by its value; the default entry is named by its key, the
				// literal "default".
				QosClass qosClass = getQosClass(ifIndex, node, (isClassKey)? node.getValue() : node.getKey());

				qosClass.setDirection(direction);
				qosClass.setPolicy(policy);

				qosClasses.add(qosClass);
			}
		}

		return qosClasses;
	}

	// Get a Qos Class representation
	protected QosClass getQosClass(int ifIndex, ConfigNode qosClassNode, String name) {
		// Each child of the class node becomes one property, in node order. A match child is named
		// "match <value>" and takes its whole subtree rendered as one string as the value, so
		// several match rules get distinct names; other children map key to value directly.
		QosClass qosClass = new QosClass(ifIndex);
		qosClass.setName(name);

		for (ConfigNode node : qosClassNode.list()) {
			Property property = null;
			
			if (MATCH_KEY.equals(node.getKey())) {
				property = new Property(node.getKey() + " " + node.getValue(), node.toString(" ", false, true));
			} else {
				property = new Property(node.getKey(), node.getValue());
			}

			qosClass.addProperties(Collections.singletonList(property));
		}

		return qosClass;
	}


	/**
	 * Requests the IF_NAME column for every ifIndex in a single SNMP get, then maps each result
	 * back to its index through the last sub-identifier of the returned OID.
	 */
	protected Map<Integer, String> getIfacesName(List<Integer> ifIndexes) throws SnmpConnectorException {
		Map<Integer, String> ifacesName = new HashMap<Integer, String>(MapUtil.getSize(ifIndexes.size()));

		List<OID> oids = new ArrayList<OID>(ifIndexes.size());
		for (int ifIndex : ifIndexes) {
			oids.add(new OID(StandardOid.IF_NAME.getValue(), new int[]{ ifIndex }));
		}

		Map<OID, Variable> values = snmpConnector.get(oids);

		for (OID oid : values.keySet()) {
			Variable variable = values.get(oid);
			// Exception values, such as a missing instance, are dropped, so the map can hold fewer
			// entries than were requested.
			if (!variable.isException()) {
				ifacesName.put(oid.get(oid.size() - 1), toString(variable));
			}
		}

		return ifacesName;
	}

	/**
	 * Fetches the running configuration text through the CLI driver of the same simple name.
	 * disconnect runs in finally, so the session is closed even when login or the command fails.
	 */
	protected String getConfiguration() throws IOException, LoginException {
		String config = "";
		CLIDriver telnetDriver = new com.melraro.nms.server.drivers.cli.VyattaDriver();
		try {
			telnetDriver.bind(device);
			telnetDriver.connect();
			config = telnetDriver.runCommand("show configuration");
		} finally {
			telnetDriver.disconnect();
		}

		return config;
	}

	/**
	 * Manual test entry point: binds a driver with an Snmp2Connector to one device, discovers
	 * classes on ifIndexes 1 to 10 and prints each class with its properties. unbind runs whether
	 * or not discovery succeeds.
	 */
	public static void main(String[] args) {
		Device device = new Device("192.168.254.18");
		device.setSnmpPublicCommunity("<snmp-community>");
		device.setTelnetUser("vyatta");
		device.setTelnetPassword("<telnet-password>");
		device.setTelnetable(true);

		VyattaDriver vyattaDriver = new VyattaDriver();
		SnmpConnector snmp = new Snmp2Connector();
		vyattaDriver.setSnmpConnector(snmp);
		vyattaDriver.bind(device);

		try {
			List<QosClass> qosClasses = vyattaDriver.getQosClasses(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10));

			for (QosClass qosClass : qosClasses) {
				System.out.println("  Class: " + qosClass.getName() + ", Policy: " + qosClass.getPolicy());
				for (Property property : qosClass.getProperties()) {
					System.out.println("    Property: " + property.getName() + ", " + property.getValue());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			vyattaDriver.unbind();
		}
	}
}
