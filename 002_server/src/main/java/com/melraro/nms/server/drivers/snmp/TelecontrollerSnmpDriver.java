/*
 * Polls a telecontroller over SNMP. Sensor and contact tables are read cell by cell with single
 * GETs through readTableByGet, turned into DeviceResource lists by getSensors and getContacts, and
 * merged by getDeviceResources. Each sensor row also triggers a GET into the sensor types table
 * for its display name, and getStats later reads the live value of temperature and humidity
 * sensors. Every request goes through the connector inherited from GenericDriver; main shows the
 * order used: set a connector, bind a device, make the SNMP calls, then unbind.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class TelecontrollerSnmpDriver extends GenericDriver
{
    //------------------------------------------------------------------------------------------------------------------
    private class TableObject
    {
        // Column values are indexed from 1, index 0 is unused
        private Variable[] cols;
        /**
         * The 1-based row number taken from the last OID component; getContacts and getSensors
         * turn it into the resource's name string.
         */
        private int rowIndex;

        //--------------------------------------------------------------------------------------------------------------
        public TableObject(int nCols, int rowIndex)
        {
            // One extra slot so a column number can be used directly as the index; for example,
            // nCols 6 gives length 7 with slots 1 to 6 in use.
            cols = new Variable[nCols+1];
            this.rowIndex = rowIndex;
        }

        //--------------------------------------------------------------------------------------------------------------
        public void setColValue(int col, Variable value)
        {
            // col must lie between 0 and nCols, or the array access throws
            // ArrayIndexOutOfBoundsException.
            cols[col] = value;
        }
    }

    private static final OID tlcResources = new OID("1.3.6.1.4.1.15425.5.1");
    /**
     * Each table OID is built on a new OID copy, so append leaves tlcResources itself unchanged.
     */
    public static final OID tlcContactsTable   = new OID(tlcResources).append("2.1");
    public static final OID tlcSensorTable     = new OID(tlcResources).append("1.1");
    public static final OID tlcSensorTypesTable  = new OID(tlcResources).append("1.2");

    //------------------------------------------------------------------------------------------------------------------
    // The second column of each contact row is stored as the resource's allocation units
    //------------------------------------------------------------------------------------------------------------------
    protected List<DeviceResource> getContacts() throws SnmpConnectorException
    {
        List<TableObject> contactTable;
        List<DeviceResource> resources = Collections.emptyList();

        try
        {
            // Three columns of two rows means six GETs, and only contact rows 1 and 2 are ever
            // seen.
            contactTable = readTableByGet(tlcContactsTable, 3, 2);
            resources = new ArrayList<DeviceResource>(contactTable.size());
            
            for (Iterator<TableObject> tableObjectIterator = contactTable.iterator(); tableObjectIterator.hasNext(); )
            {
                TableObject row = tableObjectIterator.next();
                // The row number becomes the name, so row 2 yields "2"; the label is always
                // "Contact" and the third argument is 0.
                DeviceResource resource = new DeviceResource(String.valueOf(row.rowIndex), "Contact", 0, DeviceResource.Type.TELECONTROLLER_PORT);
                resource.setAllocationUnits(row.cols[2].toInt());
                resources.add(resource);
            }
        }
        catch (SnmpConnectorException e)
        {
            // Unlike getSensors, the error is rethrown after printing, so one failed GET makes the
            // whole contacts read fail.
            e.printStackTrace();
            throw e;
        }

        return resources;
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public List<DeviceResource> getDeviceResources() throws SnmpConnectorException
    {
        ArrayList<DeviceResource> resources = new ArrayList<DeviceResource>();

        // Sensors are listed before contacts; the sensor list is empty if its table read failed,
        // and a failed contacts read fails the whole call.
        resources.addAll(getSensors());
        resources.addAll(getContacts());

        return resources;
    }
    //----------------------------------------------------------------------------------------------------------
    private DeviceResource.Type getResourceType(int snsrType)
    {
        DeviceResource.Type type;

        // Only codes 1 and 2 map to specific sensor types; 3 and any unknown code fall through to
        // OTHER.
        switch (snsrType)
        {
        case 1:
            type = DeviceResource.Type.TELECONTROLLER_TEMPERATURE_SENSOR;
            break;

        case 2:
            type = DeviceResource.Type.TELECONTROLLER_HUMIDITY_SENSOR;
            break;

        case 3:
        default:
            type = DeviceResource.Type.OTHER;
            break;
        }

        return type;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Builds one resource per sensor row, named after the sensor type and the description in the fourth column
    //------------------------------------------------------------------------------------------------------------------
    protected List<DeviceResource> getSensors()
    {
        List<TableObject> sensorTable;
        // Column 2 of the sensor types table, indexed by type code; for example, snsrType 2 reads
        // tlcSensorTypesTable.1.2.2.
        OID typeNameOid = new OID(tlcSensorTypesTable).append("1.2");
        OID snsrTypeOid = new OID(tlcSensorTable).append("1.2");
        OID snsrNameOid = new OID(tlcSensorTable).append("1.3");
        OID snsrOverCrtclLmitOid = new OID(tlcSensorTable).append("1.4");
        OID snsrValueOid = new OID(tlcSensorTable).append("1.5");
        OID snsrUpperAlarmOid = new OID(tlcSensorTable).append("1.6");
        List<DeviceResource> resources = Collections.emptyList();

        try
        {
            // Six columns by two rows means 12 GETs before any resource is built.
            sensorTable = readTableByGet(tlcSensorTable, 6, 2);
            resources = new ArrayList<DeviceResource>(sensorTable.size());

            for (Iterator<TableObject> tableObjectIterator = sensorTable.iterator(); tableObjectIterator.hasNext(); )
            {
                TableObject row = tableObjectIterator.next();
                int snsrType = row.cols[2].toInt();

                // One more GET per row, so a two-row read costs 14 requests in all.
                Variable typeNameVar = getSnmpConnector().get(new OID(typeNameOid).append(snsrType));
                // Builds a name such as "<type name> in <column 4 text>", using the toString
                // helper from the base class on both values.
                String typeName = String.format("%s in %s", toString(typeNameVar), toString(row.cols[4]));

                // The raw type code is passed as the third argument, and its mapped
                // DeviceResource.Type as the fourth.
                resources.add(new DeviceResource(String.valueOf(row.rowIndex), typeName, snsrType, getResourceType(snsrType)));
            }
        }
        catch (SnmpConnectorException e)
        {
            // The error is swallowed. If the table read failed, the empty list is returned; if a
            // type-name GET failed mid-loop, the rows built so far are returned.
            e.printStackTrace();
        }

        return resources;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Reads a fixed-size table cell by cell with individual GET requests
    //------------------------------------------------------------------------------------------------------------------
    private List<TableObject> readTableByGet(OID tableRoot, int cols, int rows)
        throws SnmpConnectorException
    {
        List <TableObject> list = new ArrayList<TableObject>(rows);

        // Row-major order: every column of row 1 is read before row 2. Any failed GET throws out
        // of this method, and no partial list is returned.
        for (int i = 1; i <= rows; i++)
        {
            TableObject tableObject = new TableObject(cols, i);

            for (int j = 1; j <= cols; j++)
            {
                // Each cell OID is tableRoot.1.column.row; for example, column 3 of row 2 is
                // tableRoot.1.3.2.
                OID oid = new OID(tableRoot).append(1).append(j).append(i);

                tableObject.setColValue(j, getSnmpConnector().get(oid));
            }
            list.add(tableObject);
        }

        return list;
    }

    /**
     * Returns a stats row only for temperature and humidity sensors, reading column 5 of the
     * sensor table at the resource's sub-index. Every other type, or a missing or exception value,
     * yields null.
     */
    @Override
    public SqlInsertableRowDescriptor getStats(DeviceResource resource, long time, String tableName)
        throws SnmpConnectorException
    {
        SqlInsertableRowDescriptor descriptor = null;
        Variable valueVar;
        
        switch (resource.getResourceType())
        {
        case TELECONTROLLER_TEMPERATURE_SENSOR:
        case TELECONTROLLER_HUMIDITY_SENSOR:
            valueVar = getSnmpConnector().get(new OID(tlcSensorTable).append(1).append(5).append(resource.getSubIndex()));
            // Guards against a null result and against SNMP exception values, which have no usable
            // number for toLong.
            if ((valueVar != null) && !valueVar.isException())
            {
                descriptor = SqlInsertableRowDescriptor.newDeviceResourceStats(tableName, resource, time, valueVar.toLong());
            }
            break;

        default:
            break;
        }
        
        return descriptor;
    }
    //------------------------------------------------------------------------------------------------------------------
    public static void main(String[] args)
    {
        // Manual check: writes 1 into column 2 of contact row 1 and prints the agent's response.
        // The finally block unbinds even if the SET throws.
        TelecontrollerSnmpDriver driver = new TelecontrollerSnmpDriver();
        Device d = new Device("192.168.208.15");

        d.setSnmpPublicCommunity("public");

        // Column 2 of the contacts entry; appending the row number 1 below selects the first
        // contact.
        OID portStatusCol = new OID(tlcContactsTable).append(1).append(2);

        driver.setSnmpConnector(new Snmp2Connector());
        driver.bind(d);

        try
        {
            OID port = new OID(portStatusCol).append(1);
            Variable variable = driver.getSnmpConnector().set(port, new Integer32(1));
            System.out.println(variable.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            driver.unbind();
        }
    }
}
