package com.melraro.nms.model.tran5ient;

import java.io.Serializable;

/**
 * The in and out octet counters of an interface read at one time, sent to live chart clients;
 * -1 for a counter that could not be read.
 */
public class IfaceOctetCount implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * True when the counters are the 64 bit ones of the ifXTable.
     */
    private boolean ifXTable64;

    private long time;

    /**
     * A 32 bit counter wraps after 4294967295. Anyone computing a rate from two samples needs
     * isIfXTable64 to know the wrap point.
     */
    private long inOctets;

    private long outOctets;

    /**
     * The counter width is fixed here. Time and counters are set afterwards and read 0 until then.
     */
    public IfaceOctetCount(boolean ifXTable64) {
        this.ifXTable64 = ifXTable64;
    }

    public boolean isIfXTable64() {
        return ifXTable64;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getInOctets() {
        return inOctets;
    }

    public void setInOctets(long inOctets) {
        this.inOctets = inOctets;
    }

    public long getOutOctets() {
        return outOctets;
    }

    public void setOutOctets(long outOctets) {
        this.outOctets = outOctets;
    }
}
