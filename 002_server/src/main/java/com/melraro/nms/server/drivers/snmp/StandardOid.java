/*
 * Holds OID constants for standard MIB objects (system, interfaces, host resources, ping control,
 * BGP and OSPF) plus integer values written to or compared with some of them. Scalars, trap roots
 * and some columns are OID objects. Many table columns are kept as bare int arrays that name a
 * column without a row index, so a caller must build an OID and append the instance before sending
 * a request. The class carries only static data and cannot be instantiated.
 */
package com.melraro.nms.server.drivers.snmp;

import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;

public class StandardOid {


    /*
     * system group (mib-2)
     */

    public static final OID SYS_DESCR = SnmpConstants.sysDescr;
    /**
     * These reuse SNMP4J's own constants, so they compare equal to the OIDs that library uses.
     */
    public static final OID SYS_OID = SnmpConstants.sysObjectID;
    public static final OID SYS_UP_TIME = SnmpConstants.sysUpTime;
    public static final OID SYS_CONTACT = SnmpConstants.sysContact;
    public static final OID SYS_NAME = SnmpConstants.sysName;
    public static final OID SYS_LOCATION = SnmpConstants.sysLocation;
    public static final OID SYS_SERVICES = SnmpConstants.sysServices;

    /*
     * Interfaces group (mib-2)
     */
    public static final OID IF_NUMBER = new OID(".1.3.6.1.2.1.2.1.0");
    /**
     * ifTable columns. Appending an interface index, for example 3, to IF_NAME addresses column 2
     * of that interface's row.
     */
    public static final OID IF_INDEX = new OID(".1.3.6.1.2.1.2.2.1.1");
    public static final OID IF_NAME = new OID(".1.3.6.1.2.1.2.2.1.2");
    public static final OID IF_TYPE = new OID(".1.3.6.1.2.1.2.2.1.3");
    public static final OID IF_SPEED = new OID(".1.3.6.1.2.1.2.2.1.5");
    public static final OID IF_PHYS_ADDRESS = new OID(".1.3.6.1.2.1.2.2.1.6");
    /**
     * An ifXTable column reported in units of one million bits per second, for rates the 32-bit
     * speed column cannot express.
     */
    public static final OID IF_HIGHSPEED = new OID(".1.3.6.1.2.1.31.1.1.1.15");
    /**
     * 4294967295 is 2^32 − 1, the largest Gauge32 value. Under IF-MIB, an ifSpeed at this ceiling
     * means the real rate must be read from IF_HIGHSPEED.
     */
    public static final long MAX_IF_SPEED = 4294967295L;
    public static final OID IF_ADMIN_STATUS = new OID(".1.3.6.1.2.1.2.2.1.7");
    public static final OID IF_OPER_STATUS = new OID(".1.3.6.1.2.1.2.2.1.8");
    public static final OID IF_LAST_CHANGE = new OID(".1.3.6.1.2.1.2.2.1.9");
    /**
     * 32-bit Counter32 ifTable columns, which wrap at 2^32. At 10 Gbit/s an octet counter wraps in
     * about 3.4 seconds: 2^32 bytes × 8 / 10^10.
     */
    public static final int[] IF_IN_OCTETS = {1, 3, 6, 1, 2, 1, 2, 2, 1, 10};
    public static final int[] IF_OUT_OCTETS = {1, 3, 6, 1, 2, 1, 2, 2, 1, 16};
    public static final int[] IF_IN_DISCARDS = {1, 3, 6, 1, 2, 1, 2, 2, 1, 13};
    public static final int[] IF_OUT_DISCARDS = {1, 3, 6, 1, 2, 1, 2, 2, 1, 19};
    public static final int[] IF_IN_ERRORS = {1, 3, 6, 1, 2, 1, 2, 2, 1, 14};
    public static final int[] IF_OUT_ERRORS = {1, 3, 6, 1, 2, 1, 2, 2, 1, 20};
    public static final int[] IF_IN_UCAST_PKTS = {1, 3, 6, 1, 2, 1, 2, 2, 1, 11};
    public static final int[] IF_OUT_UCAST_PKTS = {1, 3, 6, 1, 2, 1, 2, 2, 1, 17};
    public static final int[] IF_IN_NUCAST_PKTS = {1, 3, 6, 1, 2, 1, 2, 2, 1, 12};
    public static final int[] IF_OUT_NUCAST_PKTS = {1, 3, 6, 1, 2, 1, 2, 2, 1, 18};
    /**
     * 32-bit multicast and broadcast counters, columns 2 to 5 of ifXTable.
     */
    public static final int[] IF_IN_MULTICAST_PKTS = {1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 2};
    public static final int[] IF_IN_BROADCAST_PKTS = {1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 3};
    public static final int[] IF_OUT_MULTICAST_PKTS = {1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 4};
    public static final int[] IF_OUT_BROADCAST_PKTS = {1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 5};
    /**
     * 64-bit Counter64 columns of ifXTable. The in and out octet counters are columns 6 and 10,
     * and they do not wrap in practice on fast links.
     */
    public static final int[] IF_HC_IN_OCTETS = {1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 6};
    public static final int[] IF_HC_OUT_OCTETS = {1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 10};
    public static final int[] IF_HC_IN_UCAST_PKTS = {1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 7};
    public static final int[] IF_HC_OUT_UCAST_PKTS = {1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 11};
    public static final int[] IF_HC_IN_MULTICAST_PKTS = {1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 8};
    public static final int[] IF_HC_OUT_MULTICAST_PKTS = {1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 12};
    public static final int[] IF_HC_IN_BROADCAST_PKTS = {1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 9};
    public static final int[] IF_HC_OUT_BROADCAST_PKTS = {1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 13};
    /**
     * Unlike most neighbouring columns this is an OID, column 18 of ifXTable.
     */
    public static final OID IF_ALIAS = new OID(".1.3.6.1.2.1.31.1.1.1.18");

    /*
     * Host Resources
     */
    public static final int[] HR_STORAGE_TYPE = new int[] {1, 3, 6, 1, 2, 1, 25, 2, 3, 1, 2};
    /**
     * hrStorageTable columns. Bytes are the size or used value times the allocation units, so 1000
     * units of 4096 bytes give 4096000 bytes.
     */
    public static final int[] HR_STORAGE_DESCR = new int[] {1, 3, 6, 1, 2, 1, 25, 2, 3, 1, 3};
    public static final int[] HR_STORAGE_ALLOCATION_UNITS = new int[] {1, 3, 6, 1, 2, 1, 25, 2, 3, 1, 4};
    public static final int[] HR_STORAGE_SIZE = new int[] {1, 3, 6, 1, 2, 1, 25, 2, 3, 1, 5};
    public static final int[] HR_STORAGE_USED = new int[] {1, 3, 6, 1, 2, 1, 25, 2, 3, 1, 6};
    /**
     * hrDeviceTable type and description, and hrProcessorTable load, which is a percentage for
     * each processor row.
     */
    public static final int[] HR_DEVICE_TYPE = new int[] {1, 3, 6, 1, 2, 1, 25, 3, 2, 1, 2};
    public static final int[] HR_DEVICE_DESCR = new int[] {1, 3, 6, 1, 2, 1, 25, 3, 2, 1, 3};
    public static final int[] HR_PROCESSOR_LOAD = new int[] {1, 3, 6, 1, 2, 1, 25, 3, 3, 1, 2};

    /*
     * Ping
     */

    //PingCtlEntry Sequence
    public static final int[] PING_CTL_TARGET_ADDRESS_TYPE = {1, 3, 6, 1, 2, 1, 80, 1, 2, 1, 3};
    /**
     * pingCtlTable columns. Rows are indexed by owner and test name, so the instance suffix is
     * built from those strings.
     */
    public static final int[] PING_CTL_TARGET_ADDRESS = {1, 3, 6, 1, 2, 1, 80, 1, 2, 1, 4};
    public static final int[] PING_CTL_DATA_SIZE = {1, 3, 6, 1, 2, 1, 80, 1, 2, 1, 5};
    public static final int[] PING_CTL_PROBE_COUNT = {1, 3, 6, 1, 2, 1, 80, 1, 2, 1, 7};
    public static final int[] PING_CTL_ADMIN_STATUS = {1, 3, 6, 1, 2, 1, 80, 1, 2, 1, 8};
    public static final int[] PING_CTL_FREQUENCY = {1, 3, 6, 1, 2, 1, 80, 1, 2, 1, 10};
    public static final int[] PING_CTL_TYPE = {1, 3, 6, 1, 2, 1, 80, 1, 2, 1, 16};
    public static final int[] PING_CTL_ROW_STATUS = {1, 3, 6, 1, 2, 1, 80, 1, 2, 1, 23};

    //PingResultsEntry Sequence
    public static final int[] PING_RESULTS_AVERAGE_RTT = {1, 3, 6, 1, 2, 1, 80, 1, 3, 1, 6};
    /**
     * pingResultsTable columns share the control table's row index.
     */
    public static final int[] PING_RESULTS_LAST_GOOD_PROBE = {1, 3, 6, 1, 2, 1, 80, 1, 3, 1, 10};

    //pingCtlType Types
    public static final OID PING_TYPE_ICMP_ECHO = new OID(new int[] {1, 3, 6, 1, 2, 1, 80, 3, 1});
    /**
     * These are written as OID values into the PING_CTL_TYPE column, not as integers.
     */
    public static final OID PING_TYPE_UDP_ECHO = new OID(new int[] {1, 3, 6, 1, 2, 1, 80, 3, 2});
    public static final OID PING_TYPE_SNMP_QUERY = new OID(new int[] {1, 3, 6, 1, 2, 1, 80, 3, 3});
    public static final OID PING_TYPE_TCP_CONNECTION = new OID(new int[] {1, 3, 6, 1, 2, 1, 80, 3, 4});

    //pingCtlTargetAddressType
    public static final int PING_CTL_TARGET_ADDRESS_TYPE_IPV4 = 1;

    //pingCtlAdminStatus
    public static final int PING_CTL_ADMIN_STATUS_ACTIVE = 1;

    //pingCtlRowStatus
    public static final int PING_CTL_ROW_STATUS_CREATE_AND_GO = 4;
    /**
     * SNMPv2-TC RowStatus codes: 4 creates a row and activates it in one set, and 6 deletes it.
     */
    public static final int PING_CTL_ROW_STATUS_DESTROY = 6;

    /*
     * BGP4MIB
     */

    // BGP Peer Table
    public static final int[] BPG_PEER_STATE = new int[] {1, 3, 6, 1, 2, 1, 15, 3, 1, 2};
    // The BGP peer States
    public static final int BPG_PEER_STATE_ESTABLISHED = 6;

    /**
     * Prefix of BGP4-MIB notifications, used to recognise incoming BGP traps.
     */
    public static final OID BGP_TRAPS = new OID(".1.3.6.1.2.1.15.7");

    /*
     * OSPF neighbor state change trap and neighbor table columns
     */
    public static final OID ospfNbrStateChange = new OID(".1.3.6.1.2.1.14.16.2.2");
    /**
     * ospfNbrTable columns, whose rows are indexed by neighbour IP address and address-less index.
     */
    public static final OID ospfNbrIpAddr = new OID(".1.3.6.1.2.1.14.10.1.1");
    public static final OID ospfNbrState = new OID(".1.3.6.1.2.1.14.10.1.6");

    /**
     * Private so the class serves only as a holder of static constants.
     */
    private StandardOid(){}


    /**
     * Prints SNMP4J's sysObjectID in dotted form as a quick manual check.
     */
    public static void main(String [] args){
        System.out.println(SnmpConstants.sysObjectID.toString());
    }
}
