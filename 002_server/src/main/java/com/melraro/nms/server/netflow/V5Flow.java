package com.melraro.nms.server.netflow;

/**
 * One 48-byte NetFlow v5 flow record. Fields are read at fixed offsets from the start of the
 * record, and unused fields are skipped.
 */
public class V5Flow {
    private long srcAddr;       // Source IP address
    private long dstAddr;       // Destination IP address
    private int input;          // Input interface index
    private int output;         // Output interface index
    private long octets;        // Octets sent in Duration
    private long first;         // SysUptime at start of flow
    private int srcPort;        // TCP/UDP source port number or equivalent
    private int dstPort;        // TCP/UDP destination port number or equivalent
    private short protocol;     // IP protocol, e.g., 6=TCP, 17=UDP, ...

    public V5Flow(byte[] data, int offset) {
        srcAddr = Util.toNumber(data, offset + 0, 4);
        dstAddr = Util.toNumber(data, offset + 4, 4);
        // The interface indexes are unsigned 16-bit values, and they are matched against Interface
        // ifIndex.
        input = (int) Util.toNumber(data, offset + 12, 2);
        output = (int) Util.toNumber(data, offset + 14, 2);
        octets = Util.toNumber(data, offset + 20, 4);
        first = Util.toNumber(data, offset + 24, 4);
        srcPort = (int) Util.toNumber(data, offset + 32, 2);
        dstPort = (int) Util.toNumber(data, offset + 34, 2);
        // The byte is sign-extended, so protocol numbers above 127 come out negative.
        protocol = (short) data[offset + 38];
    }

    public long getSrcAddr() {
        return srcAddr;
    }

    public long getDstAddr() {
        return dstAddr;
    }

    public int getInput() {
        return input;
    }

    public int getOutput() {
        return output;
    }

    public long getOctets() {
        return octets;
    }

    public long getFirst() {
        return first;
    }

    public int getSrcPort() {
        return srcPort;
    }

    public int getDstPort() {
        return dstPort;
    }

    public short getProtocol() {
        return protocol;
    }
}
