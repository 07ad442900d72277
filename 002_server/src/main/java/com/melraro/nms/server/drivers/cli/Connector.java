package com.melraro.nms.server.drivers.cli;

import com.melraro.nms.common.Pair;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Interface for Connectors. Connectors allow DeviceDrivers to connect to equips and to read/write on their streams. 
 * @see BaseConnector
 */
public interface Connector {
    
    /**
     * subclass implementation must connect to equip 
     * @throws IOException
     */
    void connect() throws IOException;
    /**
     * subclass implementation must read from equip his in stream until found one item in patterns array.
     * @param patterns END String patterns
     * @return StringBuilder including info readed and the pattern that ends read.
     * @throws IOException
     */
    Pair<StringBuilder, Pattern> read(Pattern... patterns) throws IOException;
    /**
     * subclass implementation must write from equip his out stream
     * @param value to be sent
     * @param writeln if true sent value followed by '\n'
     */
    void write(String value, boolean writeln);
    /**
     * subclass implementation must write from equip his out stream
     * @param value to be sent
     * @see #write(String, boolean) 
     */
    void write(String value);
    /**
     * subclass implementation must disconnect from equip.
     */
    void disconnect();
}
