/*
 * Parses a NetFlow version 5 header and its flow records from a received buffer.
 */
package com.melraro.nms.server.netflow;

import java.util.ArrayList;
import java.util.List;

class V5Packet {
    static final int HEADER_SIZE = 24;
    static final int FLOW_SIZE = 48;
    private short count;
    private long sysUptime;
    private long unixSecs;
    private List<V5Flow> flows;

    public V5Packet(byte[] data, int length) {
        // The record count comes from bytes 2 and 3; if it is not positive, the header times and
        // the flow list stay unset.
        count = (short) Util.toNumber(data, 2, 2);
        if (count > 0){
            sysUptime = Util.toNumber(data, 4, 4);
            unixSecs = Util.toNumber(data, 8, 4);
            flows = new ArrayList<V5Flow>(count);
            int offset = HEADER_SIZE;
            // Stops after count records, or when the next 48-byte record would pass length; for
            // example, length 120 yields two flows (bytes 24 to 72 and 72 to 120).
            for (int i = 0; i < count && offset + FLOW_SIZE <= length; i++, offset += FLOW_SIZE){
                flows.add(new V5Flow(data, offset));
            }
        }
    }
    
    public int getCount() {
        return count;
    }

    public long getSysUptime() {
        return sysUptime;
    }

    public long getUnixSecs() {
        return unixSecs;
    }

    public List<V5Flow> getFlows() {
        return flows;
    }
}
