package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.Pair;
import com.melraro.nms.model.Device;

import java.util.List;
import java.util.Map;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.util.TableEvent;

/**
 * Contract for one SNMP session bound to a device. The read and write calls act on the session
 * opened by open, and close ends it. Results are maps keyed by OID, so overlapping walks or
 * duplicate OIDs in a get yield one entry per OID. setMaxGetSize limits OIDs per request, the same
 * role batchSize plays for one call of get(List, int). readTable returns rows as table events.
 * readMappedTable keys them by the index column's value as a string.
 */
public interface SnmpConnector {
    /**
     * Opens the SNMP connection.
     *
     * @param sourceDevice the source device
     * @throws SnmpConnectorException if a snmp error happens
     */
    void open(Device sourceDevice) throws SnmpConnectorException;

    /**
     * Closes the SNMP connection.
     *
     * @throws SnmpConnectorException if a snmp error happens
     */
    void close() throws SnmpConnectorException;

    /**
     * Gets all the variables under an OID.
     *
     * @param oid the start OID
     * @return the map with the walk results.
     * @throws SnmpConnectorException if a snmp error happens
     */
    Map<OID, Variable> walk(OID oid) throws SnmpConnectorException;

    /**
     * Walks the list of OIDs.
     *
     * @param oids the list of OIDs
     * @return the map with the walk results.
     * @throws SnmpConnectorException if a snmp error happens
     */
    Map<OID, Variable> walk(List<OID> oids) throws SnmpConnectorException;

    /**
     * Gets a list of OIDs.
     *
     * @param oids the OIDs to read
     * @return the map with the GET results.
     * @throws SnmpConnectorException if a snmp error happens
     */
    Map<OID, Variable> get(List<OID> oids) throws SnmpConnectorException;

    /**
     * Gets a list of OIDs.
     * Ask for 'batchSize' number of OIDs at a time
     *
     * @param oids the OIDs to read
     * @param batchSize number of OIDs to ask for in every SNMP request
     * @return the map with the GET results.
     * @throws SnmpConnectorException if a snmp error happens
     */
    Map<OID, Variable> get(List<OID> oids, int batchSize) throws SnmpConnectorException;

    /**
     * Gets the SNMP variable for the OID.
     *
     * @param oid the OID
     * @return the SNMP variable.
     * @throws SnmpConnectorException if a snmp error happens
     */
    Variable get(OID oid) throws SnmpConnectorException;

    /**
     * Sets a variable to the SNMP device.
     *
     * @param oid the OID
     * @param var the variable
     * @return the request result
     * @throws SnmpConnectorException if a snmp error happens
     */
    Variable set(OID oid, Variable var) throws SnmpConnectorException;

    /**
     * Sets a list of SNMP variables
     *
     * @param toSet the list of pairs of OID and variable to set.
     * @return a list containing the result values.
     * @throws SnmpConnectorException if a snmp error happens
     */
    List<Pair<OID,Variable>> set(List<Pair<OID,? extends Variable>> toSet) throws SnmpConnectorException;

    /**
     * Sets the number of OIDs to ask for in every SNMP request
     * 
     * @param maxGetSize Number of OIDs to ask for in every SNMP request
     */
    void setMaxGetSize(int maxGetSize);

    /**
     * Reads the values of an entire table.
     * @param oids the names of the columns
     */
    List<TableEvent> readTable(OID... oids) throws SnmpConnectorException;

    /**
     * Reads a set of columns of a table and maps its values using the index column's
     * value as key.
     *
     * @param oids the names of the columns
     */
    Map<String, TableEvent> readMappedTable(OID... oids) throws SnmpConnectorException;
}
