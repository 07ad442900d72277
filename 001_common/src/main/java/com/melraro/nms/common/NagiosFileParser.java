/*
 * Parses a Nagios status file into a nested map from host_name to service_description to that
 * service block's key/value properties. Only servicestatus blocks are read, and all other lines
 * are ignored, including hoststatus blocks and comment lines. The String overload opens the file
 * and delegates to the stream overload. That overload reads line by line and returns whatever it
 * has collected, even after an I/O error.
 */
package com.melraro.nms.common;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains static methods which will parse a file Nagios File format: <br>
 * * * * * * * * * * * * * * * * * *<br>
 * Hosts: *<br>
 * * * * * * * * * * * * * * * * * *<br>
 * # File:<br>
 * # info {<br>
 * # created=1328798652<br>
 * # version=3.2.0<br>
 * #}<br>
 * hoststatus {<br>
 * host_name=192.168.0.1<br>
 * modified_attributes=0<br>
 * check_command=<br>
 * event_handler=<br>
 * has_been_checked=1<br>
 * should_be_scheduled=0<br>
 * check_execution_time=0.059<br>
 * .<br>
 * .<br>
 * .<br>
 * 
 * * * * * * * * * * * * * * * * * *<br>
 * Services: *<br>
 * * * * * * * * * * * * * * * * * *<br>
 * servicestatus {<br>
 * host_name=192.168.0.1<br>
 * service_description=ICMP Ping<br>
 * modified_attributes=0<br>
 * check_command=check_ping!200.0,25%!400.0,50%<br>
 * event_handler=<br>
 * has_been_checked=1<br>
 * .<br>
 * .<br>
 * .<br>
 * }<br>
 * 
 */
public class NagiosFileParser {

    /**
     * Inserted into NAGIOS_PATH_QUERY, which therefore reads SELECT * FROM PROPERTY WHERE name =
     * 'nagios.file.path'.
     */
    public static final String NAGIOS_FILE_PATH_PROPERTY = "nagios.file.path";
    /**
     * An already prepared query for fetching the Nagios path
     */
    public static final String NAGIOS_PATH_QUERY = String.format("SELECT * FROM PROPERTY WHERE name = '%s'",
            NAGIOS_FILE_PATH_PROPERTY);

    private static final String SERVICE_STATUS_START = "servicestatus {";
    private static final String SERVICE_STATUS_END = "}";
    private static final String DELIMETER = "=";
    private static final String HOSTNAME = "host_name";
    private static final String SERVICE_DESCRIPTION = "service_description";

    /**
     * All result maps are mutable HashMaps; a host seen in several blocks gets one inner map
     * holding all of its services.
     */
    public static Map<String, Map<String, Map<String, String>>> parseFile(InputStream stream) {
        InputStreamReader reader = null;
        BufferedReader br = null;
        Map<String, Map<String, Map<String, String>>> hostNameMap = new HashMap<String, Map<String, Map<String, String>>>();
        Map<String, Map<String, String>> serviceMap = null;
        Map<String, String> propertiesMap = null;
        try {
            reader = new InputStreamReader(stream);
            br = new BufferedReader(reader);

            String line;
            // hostname and service_description are not reset per block, so a block that lacks
            // either key reuses the previous block's value, or null for the first block.
            String hostname = null;
            String service_description = null;
            // true only between a servicestatus header and its closing line; properties are
            // collected only while it holds.
            boolean start = false;
            while ((line = br.readLine()) != null) {
                // Matched against the untrimmed line, so an indented header does not open a block.
                if (line.startsWith(SERVICE_STATUS_START)) {
                    // Fresh maps per block keep one block's properties out of another block's map.
                    serviceMap = new HashMap<String, Map<String, String>>();
                    propertiesMap = new HashMap<String, String>();
                    start = true;
                    continue;
                }
                // Checked before property parsing, so any line inside a block that ends with "}"
                // closes the block, even a property line whose value ends with that brace.
                if (line.endsWith(SERVICE_STATUS_END) && start) {
                    serviceMap.put(service_description, propertiesMap);
                    Map<String, Map<String, String>> tempServiceMap = hostNameMap.get(hostname);
                    if (tempServiceMap != null) {
                        // putAll merges this service into the host's existing map; a repeated
                        // service description replaces the earlier properties.
                        tempServiceMap.putAll(serviceMap);
                    } else {
                        hostNameMap.put(hostname, serviceMap);
                    }
                    start = false;
                    continue;
                }
                if (start) {
                    // Splits at the first "=" only, so a value may itself contain "=".
                    String[] property = line.trim().split(DELIMETER, 2);
                    String key = property[0];
                    // An empty value, as in "check_command=", is stored as null; a line with no
                    // "=" is stored whole, trimmed, as a key with a null value.
                    String value = property.length > 1 && !property[1].isEmpty() ? property[1] : null;
                    if (key.equals(HOSTNAME)) {
                        hostname = value;
                    } else if (key.equals(SERVICE_DESCRIPTION)) {
                        service_description = value;
                    }

                    // A key repeated within one block keeps its last value.
                    propertiesMap.put(key, value);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the BufferedReader also closes the wrapped stream, so the caller's stream is
            // closed on return.
            try {
                if (null != br)
                    br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return hostNameMap;
    }

    public static Map<String, Map<String, Map<String, String>>> parseFile(String path) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(path);
            // The stream opened here is closed by parseFile(InputStream) once reading ends.
            return parseFile(fileInputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The file could not be opened, return an empty map instead of null
        return Collections.emptyMap();
    }
}
