/*
 * Discovers QoS classes on a Vyatta-style router by joining SNMP interface names with the router's
 * configuration file read over a CLI session, and samples per-class traffic counters from tc
 * output. getQosClasses maps the requested ifIndexes to names through getIfacesName, parses the
 * configuration into a ConfigNode tree, then walks interface, qos-policy and class or default
 * nodes down through getInterfaceQosClasses, getQosPolicyQosClasses and getQosClass. getStats
 * depends on the long-lived CLI session in telnetDriver, so openQosStatsConnection must run before
 * it and closeQosStatsConnection after it. getConfiguration opens and closes its own separate
 * session.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.StringUtil;
import com.melraro.nms.common.vyatta.ConfigNode;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.QosClass;
import com.melraro.nms.model.stats.ZzQosClassStatsEntry;
import com.melraro.nms.server.drivers.cli.CLIDriver;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.io.IOException;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class GdcVyattaBasedDriver extends GenericDriver {

   private static final Logger log = LoggerFactory.getLogger(GdcVyattaBasedDriver.class);

   private static final String INTERFACES_KEY = "interfaces";
   private static final String QOS_POLICY_KEY = "qos-policy";
   private static final String CLASS_KEY = "class";
   private static final String DEFAULT_KEY = "default";
   private static final String MATCH_KEY = "match";

   private static final String VIF_KEY = "vif";
   private static final char VIF_SEPARATOR = '.';

   /**
    * Shared CLI session used by getStats; it is null until openQosStatsConnection runs and again
    * after closeQosStatsConnection.
    */
   private CLIDriver telnetDriver;


   @Override
   public List<QosClass> getQosClasses(List<Integer> ifIndexes) throws SnmpConnectorException {
      List<QosClass> qosClasses = new ArrayList<QosClass>();

      // A device that is not telnetable gets an empty list, and no SNMP query is made.
      if (device.isTelnetable()) {
         try {
            // ifIndexes whose ifName read came back as an exception are missing from this map, so
            // they produce no classes.
            Map<Integer, String> ifacesName = getIfacesName(ifIndexes);
            ConfigNode node = ConfigNode.parse(getConfiguration());

            ConfigNode ifacesNode = node.sget(INTERFACES_KEY);
            ConfigNode qosPoliciesNode = node.sget(QOS_POLICY_KEY);

            for ( Integer ifIndex : ifacesName.keySet() ) {
               qosClasses.addAll( getInterfaceQosClasses(ifIndex, ifacesName.get(ifIndex),
                     ifacesNode, qosPoliciesNode) );
            }

         } catch (LoginException e) {
            // Login failure becomes code 4 with a fixed message, and the original exception is not
            // attached.
            throw new SnmpConnectorException(4, "Telnet authentication failed");
            
         } catch (IOException e) {
            throw new SnmpConnectorException(e);
         }
      }

      return qosClasses;
   }


   @Override
   public SqlInsertableRowDescriptor getStats(QosClass qosClass, long time, String tableName) throws SnmpConnectorException {
      SqlInsertableRowDescriptor descriptor = null;
      try {
         String handle = null;
         // If several handle properties exist, the last one wins; with none, handle stays null and
         // the method returns null without running any command.
         for (Property p : qosClass.getProperties()) {
            if ("handle".equals(p.getName()))
               handle = p.getValue();
         }

         if (StringUtil.isNotBlank(handle)) {
            // Uses the session opened by openQosStatsConnection, so that must have been called
            // first.
            String resp = telnetDriver.runCommand("tc -s class show dev "+qosClass.getIface().getName());

            // The quoted handle must be the class id that follows the class type, so it matches
            // the class line of that handle, then the next line's Sent and dropped
            // counters. Example: for handle 41:29 on the sample output, group 1 is 3228077 and
            // group 2 is 0.
            final Pattern statsPattern = Pattern.compile("class\\s+\\S+\\s+"+Pattern.quote(handle)+"\\s.*\n.*Sent\\s+(\\d+).+dropped\\s+(\\d+)");
            Matcher m = statsPattern.matcher(resp);

            // If the handle's class line and the Sent line after it are not found, descriptor
            // stays null and no row is produced.
            if (m.find() && m.groupCount() == 2) {
               String sentBytes = m.group(1);
               String droppedBytes = m.group(2);
               // BigInteger accepts digit runs of any length, so large counters cannot overflow
               // during the sum.
               BigInteger inbColumnValue = new BigInteger(sentBytes);
               BigInteger droppedBytesVal = new BigInteger(droppedBytes);
               // Example: for handle 41:a, sent 253255475 plus dropped 2109 gives 253257584.
               inbColumnValue = inbColumnValue.add(droppedBytesVal);

               Map<String, Object> colsValues = new HashMap<String, Object>(MapUtil.getSize(6));
               colsValues.put(ZzQosClassStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
               colsValues.put(ZzQosClassStatsEntry.Prop.interfaceId.getColumnName(), qosClass.getIface().getId());
               colsValues.put(ZzQosClassStatsEntry.Prop.qosClassId.getColumnName(), qosClass.getId());
               colsValues.put(ZzQosClassStatsEntry.Prop.time.getColumnName(), time);
               // inbound = sent + dropped
               colsValues.put(ZzQosClassStatsEntry.Prop.inboundOctets.getColumnName(), inbColumnValue.toString());
               // Outbound and dropped are stored as the matched digit strings, while inbound is
               // the decimal string of the sum.
               colsValues.put(ZzQosClassStatsEntry.Prop.outboundOctets.getColumnName(), sentBytes);
               colsValues.put(ZzQosClassStatsEntry.Prop.droppedOctets.getColumnName(), droppedBytes);

               descriptor = new SqlInsertableRowDescriptor(tableName, colsValues);
            }
         }

      } catch (IOException e) {
         throw new SnmpConnectorException(e);
      }

      return descriptor;
   }


   public void openQosStatsConnection() throws UnknownHostException, IOException, LoginException {
      // Any previous session is closed first, so reopening never leaves an older connection open.
      closeQosStatsConnection();
      telnetDriver = new com.melraro.nms.server.drivers.cli.GdcVyattaBasedDriver();
      telnetDriver.bind(device);
      telnetDriver.connect();
   }


   public void closeQosStatsConnection() {
      if (telnetDriver != null) telnetDriver.disconnect();
      // Clearing the field makes a repeated close a no-op.
      telnetDriver = null;
   }


   /**
    * Returns the classes of every qos-policy attached to one interface; a name with a vif, such as
    * eth1.20, attaches only the policies of vif 20 under eth1, not those of eth1 itself.
    */
   protected List<QosClass> getInterfaceQosClasses(int ifIndex, String ifaceName,
         ConfigNode ifacesNode, ConfigNode qosPoliciesNode) {
      List<QosClass> qosClasses = new ArrayList<QosClass>();

      // separte iface name and vif number if specified
      int separatorIndex = ifaceName.indexOf(VIF_SEPARATOR);
      ConfigNode ifaceNode = null;
      // indexOf finds the first '.', so for eth1.20 the separator index is 4, the main name is
      // eth1 and the vif number is 20.
      if (separatorIndex < 0) {
         ifaceNode = ifacesNode.sgetv(ifaceName);
      } else {
         ifaceNode = ifacesNode.sgetv(ifaceName.substring(0, separatorIndex));
      }

      // A vif number selects the vif node with that number under the main interface.
      if (separatorIndex >= 0) {
         // specified vif -> use its own qos_policy only
         String vifNumber = ifaceName.substring(separatorIndex + 1);
         ConfigNode vifNode = null;
         for (ConfigNode n : ifaceNode.list()) {
            if (VIF_KEY.equals(n.getKey()) && vifNumber.equals(n.getValue())) {
               vifNode = n;
               break;
            }
         }
         // An unknown vif falls back to an empty node, so the loop below adds nothing.
         ifaceNode = vifNode != null ? vifNode : ConfigNode.emtpyNode();
      }

      for (ConfigNode ifaceQosPolicyNode : ifaceNode.sget(QOS_POLICY_KEY).list()) {
         ConfigNode qosPolicyNode = qosPoliciesNode.sgetv( ifaceQosPolicyNode.getValue() );
         // The policy reference key is upper-cased and must name a Direction constant, otherwise
         // valueOf throws IllegalArgumentException.
         QosClass.Direction direction = QosClass.Direction.valueOf( ifaceQosPolicyNode.getKey().toUpperCase() );
         qosClasses.addAll( getQosPolicyQosClasses(ifIndex, qosPolicyNode, direction) );
      }

      return qosClasses;
   }


   /**
    * Every class built here gets the same direction and a policy label made of the policy node's
    * key and value joined by a space.
    */
   protected List<QosClass> getQosPolicyQosClasses(int ifIndex, ConfigNode qosPolicyNode, QosClass.Direction direction) {
      List<QosClass> qosClasses = new ArrayList<QosClass>();

      String policy = qosPolicyNode.getKey() + " " + qosPolicyNode.getValue();
      for (ConfigNode node : qosPolicyNode.list()) {
         boolean isClassKey = CLASS_KEY.equals(node.getKey());
         // Only children keyed class or default become QosClasses; a class is named by its value
         // and a default is named by its key.
         if (isClassKey || DEFAULT_KEY.equals(node.getKey())) {
            QosClass qosClass = getQosClass(ifIndex, node, isClassKey ? node.getValue() : node.getKey());
            qosClass.setDirection(direction);
            qosClass.setPolicy(policy);
            qosClasses.add(qosClass);
         }
      }

      return qosClasses;
   }


   /**
    * Each child of the class node becomes one property, in config order; a match child is named by
    * its key plus value and keeps its whole subtree, rendered by toString, as the value.
    */
   protected QosClass getQosClass(int ifIndex, ConfigNode qosClassNode, String name) {
      QosClass qc = new QosClass(ifIndex);
      qc.setName(name);

      Property prop;
      for (ConfigNode n : qosClassNode.list()) {
         prop = null;
         if (MATCH_KEY.equals(n.getKey())) {
            prop = new Property(n.getKey()+" "+n.getValue(), n.toString(" ", false, true));
         } else {
            prop = new Property(n.getKey(), n.getValue());
         }
         qc.addProperties( Collections.singletonList(prop) );
      }

      return qc;
   }


   /**
    * Reads ifName for every index in one SNMP get and keys each answer by the last OID element.
    */
   protected Map<Integer, String> getIfacesName(List<Integer> ifIndexes) throws SnmpConnectorException {
      Map<Integer, String> ifacesName = new HashMap<Integer, String>(MapUtil.getSize(ifIndexes.size()));

      List<OID> oids = new ArrayList<OID>(ifIndexes.size());
      for (int ifIndex : ifIndexes) {
        // Appends the ifIndex to the ifName base OID; for example, index 3 gives IF_NAME.3.
        oids.add( new OID(StandardOid.IF_NAME.getValue(), new int[] {ifIndex}) );
      }

     Map<OID, Variable> result = snmpConnector.get(oids);
     Variable var;
     for (OID oid : result.keySet()) {
         var = result.get(oid);

         // Exception values are skipped, so those indexes get no name.
         if (!var.isException()) {
            // ifIndex is last element of OID
            ifacesName.put(oid.get(oid.size()-1), toString(var));
         }
     }

     return ifacesName;
   }


   protected String getConfiguration() throws IOException, LoginException {
      String configuration = "";

      // Opens a short-lived session of its own, separate from telnetDriver, and the finally block
      // disconnects it even if the command fails.
      CLIDriver driver = new com.melraro.nms.server.drivers.cli.GdcVyattaBasedDriver();
      try {
         driver.bind(device);
         driver.connect();

         configuration = driver.runCommand("cat /opt/vrouter/etc/vrouter.conf");

         // response can contain some garbage at
         // end of response -> clean it
         if (configuration != null) {
            int lastBracketIndex = configuration.lastIndexOf('}');
            // Cuts everything after the last '}'; if there is no brace, or it sits at index 0, the
            // text is left unchanged.
            if (lastBracketIndex > 0) {
               configuration = configuration.substring(0, lastBracketIndex+1);
            }
         }

      } finally {
         driver.disconnect();
      }

      return configuration;
   }


   /**
    * Manual check: prints matches of a stats pattern against sample tc output, then lists the QoS
    * classes and properties of one fixed device for ifIndexes 1 to 10.
    */
   public static void main(String[] args) {

      String resp = "class dsmark 1:a parent 1: leaf 41: mask 0x00 value 0x60 \n\nclass dsmark 1:14 parent 1: leaf 41: mask 0x00 value 0x40 \n\nclass dsmark 1:28 parent 1: leaf 41: mask 0x00 value 0xc0 \n\nclass htb 41:1 root rate 1344Kbit ceil 1344Kbit burst 1767b cburst 1767b \n Sent 377462497 bytes 804392 pkt (dropped 0, overlimits 0 requeues 0) \n rate 1356Kbit 458pps backlog 0b 0p requeues 0 \n lended: 318952 borrowed: 0 giants: 0\n tokens: -24209 ctokens: -24209\n\nclass htb 41:14 parent 41:1 leaf 8054: prio 0 rate 672000bit ceil 1344Kbit burst 15Kb cburst 1767b \n Sent 111070091 bytes 272634 pkt (dropped 0, overlimits 0 requeues 0) \n rate 298376bit 96pps backlog 0b 0p requeues 0 \n lended: 257715 borrowed: 19885 giants: 0\n tokens: 177334 ctokens: 7762\n\nclass htb 41:28 parent 41:1 leaf 8052: prio 0 rate 67200bit ceil 1344Kbit burst 15Kb cburst 1767b \n Sent 55637 bytes 940 pkt (dropped 0, overlimits 0 requeues 0) \n rate 48bit 0pps backlog 0b 0p requeues 0 \n lended: 950 borrowed: 0 giants: 0\n tokens: 1816191 ctokens: 9904\n\nclass htb 41:a parent 41:1 leaf 8055: prio 0 rate 336000bit ceil 1344Kbit burst 15Kb cburst 1767b \n Sent 253255475 bytes 419868 pkt (dropped 2109, overlimits 0 requeues 0) \n rate 989816bit 296pps backlog 0b 68p requeues 0 \n lended: 204128 borrowed: 297072 giants: 0\n tokens: -61389 ctokens: -13887\n\nclass htb 41:29 parent 41:1 leaf 8051: prio 0 rate 13440bit ceil 1344Kbit burst 15Kb cburst 1767b \n Sent 3228077 bytes 24320 pkt (dropped 0, overlimits 0 requeues 0) \n rate 11120bit 6pps backlog 0b 0p requeues 0 \n lended: 22647 borrowed: 1995 giants: 0\n tokens: 4708517 ctokens: 10190\n\nclass htb 41:1e parent 41:1 leaf 8053: prio 0 rate 174720bit ceil 1344Kbit burst 15Kb cburst 1767b \n Sent 0 bytes 0 pkt (dropped 0, overlimits 0 requeues 0) \n rate 0bit 0pps backlog 0b 0p requeues 0 \n lended: 0 borrowed: 0 giants: 0\n tokens: 703296 ctokens: 10523\n\n";

      // The handle is written straight into this pattern; '.' does not match newlines, so the
      // class line and the Sent line must be adjacent, as they are in the sample.
      Pattern statsPattern = Pattern.compile("class.+41:29.+\n.*Sent\\s+(\\d+).+dropped\\s+(\\d+)");

      Matcher m = statsPattern.matcher(resp);

         while (m.find()) {
            System.out.println(m.group(0));
            for (int i = 1; i <= m.groupCount(); i++) {
                System.out.println("Group " + i + ": " + m.group(i));
            }
        }

      Device device = new Device("192.168.254.20");
      device.setSnmpPublicCommunity("public");
      device.setTelnetUser("root");
      device.setTelnetPassword("PASSWORD_PLACEHOLDER");
      device.setTelnetable(true);

      GdcVyattaBasedDriver driver = new GdcVyattaBasedDriver();
      SnmpConnector snmpConnector = new Snmp2Connector();
      driver.setSnmpConnector(snmpConnector);
      driver.bind(device);

      try {
         List<QosClass> qosClasses = driver.getQosClasses(
               Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10));

         for ( QosClass qc : qosClasses ) {
            System.out.println("  Class: "+qc.getName()+", Policy: "+qc.getPolicy());
            for ( Property p : qc.getProperties() ) {
               System.out.println("    Property: "+p.getName()+", "+p.getValue());
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // unbind runs in finally, so it happens even when discovery throws.
         driver.unbind();
      }
   }

}
