/*
 * Polls an APC UPS over SNMP in two ways. retrieveChanges reads battery status, time on battery
 * and remaining charge, turns each into a boolean alert, and records an alert only when it differs
 * from the flag already stored on the bound device. getUpsStats reads input and output voltage and
 * frequency plus charge into one row for a stats table. Both methods use the connector and device
 * inherited from GenericDriver, so a connector must be set and a device bound before either is
 * called, in the order main follows.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.NmsEntity;
import com.melraro.nms.model.NmsProperty;
import com.melraro.nms.model.stats.ZzUpsStatsEntry;
import com.melraro.nms.server.agent.SnmpAgent;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

public class ApcUpsDriver extends GenericDriver implements UPSDriverInterface {
    private static final Logger log = LoggerFactory.getLogger(ApcUpsDriver.class);
    //Battery Status    1 - unknown, 2 - battery normal, 3 - low battery
    private static final OID BATTERY_STATUS = new OID (new int[] {1,3,6,1,4,1,318,1,1,1,2,1,1,0} );
    //Time On Battery (in sec)
    private static final OID TIME_ON_BATTERY = new OID (new int[] {1,3,6,1,4,1,318,1,1,1,2,1,2,0} );
    //Remaining charge (percent)
    private static final OID REMAINING_CHARGE = new OID (new int[] {1,3,6,1,4,1,318,1,1,1,2,2,1,0} );
    //Input voltage
    private static final OID INPUT_VOLTAGE = new OID (new int[] {1,3,6,1,4,1,318,1,1,1,3,2,1,0} );
    //Input frequency
    private static final OID INPUT_FREQUENCY = new OID (new int[] {1,3,6,1,4,1,318,1,1,1,3,2,4,0} );
    //Output voltage
    private static final OID OUTPUT_VOLTAGE = new OID (new int[] {1,3,6,1,4,1,318,1,1,1,4,2,1,0} );
    //Output frequency
    private static final OID OUTPUT_FREQUENCY = new OID (new int[] {1,3,6,1,4,1,318,1,1,1,4,2,2,0} );
    
    @Override
    public Map<NmsEntity, Map<NmsProperty, Object>> retrieveChanges() throws SnmpConnectorException {
        // Starts from the parent's change map, so the UPS alerts are merged into the generic
        // device changes rather than replacing them.
        Map<NmsEntity, Map<NmsProperty, Object>> changes = super.retrieveChanges();
        // A single get fetches all three readings. An OID missing from the result gives null from
        // values.get, which fails the type checks below and falls back to the defaults.
        Map<OID, Variable> values = snmpConnector.get(Arrays.asList(
            BATTERY_STATUS, TIME_ON_BATTERY, REMAINING_CHARGE));
        //Read the current values
        Variable batteryStatusVar = values.get(BATTERY_STATUS); 
        Variable timeOnBatteryVar = values.get(TIME_ON_BATTERY);
        Variable remainingChargeVar = values.get(REMAINING_CHARGE);
        int batteryStatus = getBatteryStatus(batteryStatusVar);
        // TimeTicks count hundredths of a second, so 4500 ticks become 45 seconds. Any other type
        // counts as 0, which means not on battery.
        int timeOnBattery = timeOnBatteryVar instanceof TimeTicks ? timeOnBatteryVar.toInt() / 100 : 0;
        //N.B. is it safe to assume 100% if cannot determine the remaining charge??
        int remainingCharge = remainingChargeVar instanceof Gauge32 ? remainingChargeVar.toInt() : 100;
        // Gets the property map for this device inside changes; every alert below is put into it.
        Map<NmsProperty, Object> deviceChanges = MapUtil.checkKey(changes, device, HashMap.class);
        //Battery Status
        boolean alert = (batteryStatus != 2);
        // The property is put only when the stored flag differs, so unchanged flags never appear
        // in the result.
        if( device.isUpsBatteryStatus() != alert ) {
            deviceChanges.put(Device.Prop.upsBatteryStatus, alert);
        }
        //Remaining Charge
        alert = (remainingCharge < SnmpAgent.getInstance().getRemainingUpsChargeThreshold());
        if( device.isUpsRemainingCharge() != alert ) {
            deviceChanges.put(Device.Prop.upsRemainingCharge, alert);
        }
        //On Battery
        alert = timeOnBattery > 0;
        if( device.isUpsOnBattery() != alert ) {
            deviceChanges.put(Device.Prop.upsOnBattery, alert);
        }
        return changes;
    }
    
    @Override
    public SqlInsertableRowDescriptor getUpsStats(long time, String tableName) {
        // Stays null if any step below throws, so callers get null instead of an exception.
        SqlInsertableRowDescriptor descriptor = null;
        try {
            Map<OID, Variable> values = snmpConnector.get(Arrays.asList(
                INPUT_FREQUENCY,INPUT_VOLTAGE,OUTPUT_FREQUENCY,OUTPUT_VOLTAGE,REMAINING_CHARGE));
            Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(5));
            // Each row carries the device id and the sample time, followed by whichever readings
            // checkNAddInt adds under their column names.
            properties.put(ZzUpsStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
            properties.put(ZzUpsStatsEntry.Prop.time.getColumnName(), time);
            checkNAddInt(values.get(INPUT_FREQUENCY), properties, ZzUpsStatsEntry.Prop.inputFrequency.getColumnName());
            checkNAddInt(values.get(INPUT_VOLTAGE), properties, ZzUpsStatsEntry.Prop.inputVoltage.getColumnName());
            checkNAddInt(values.get(OUTPUT_FREQUENCY), properties, ZzUpsStatsEntry.Prop.outputFrequency.getColumnName());
            checkNAddInt(values.get(OUTPUT_VOLTAGE), properties, ZzUpsStatsEntry.Prop.outputVoltage.getColumnName());
            checkNAddInt(values.get(REMAINING_CHARGE), properties, ZzUpsStatsEntry.Prop.charge.getColumnName());
            descriptor = new SqlInsertableRowDescriptor(tableName, properties);
        }
        catch(Exception e) {
            log.warn("error while getting APC UPS " + device.getIp() + " stats",e);
        }
        return descriptor;
    }

    /**
     * Maps the raw SNMP value onto 1, 2 or 3. A value that is not Integer32, or is anything other
     * than 2 or 3, becomes 1 (unknown). For example, 3 gives 3, 7 gives 1, and null gives 1.
     */
    private int getBatteryStatus(Variable batteryStatusVar) {
        int batteryStatus = 1;
        if( batteryStatusVar instanceof Integer32 ) {
            int snmpBatteryStatus = batteryStatusVar.toInt();
            if( snmpBatteryStatus == 2 ) {
                batteryStatus = 2;
            }
            else if( snmpBatteryStatus == 3 ) {
                batteryStatus = 3;
            }
        }
        return batteryStatus;
    }

    /**
     * Manual check: sets an SNMPv1 connector, binds a device, prints the alert changes and the
     * stats properties, and then unbinds.
     */
    public static void main(String[] args) throws SnmpConnectorException {
        Device device = new Device("192.168.73.62");
        device.setSnmpPublicCommunity("<snmp-community>");
        ApcUpsDriver driver = new ApcUpsDriver();
        try {
            SnmpConnector snmp = new Snmp1Connector();
            driver.setSnmpConnector(snmp);
            driver.bind(device);
            System.out.println(driver.retrieveChanges());
            System.out.println(driver.getUpsStats(0, "").getProperties());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            // Unbinding sits in finally, so it runs even when polling throws.
            driver.unbind();
        }
    }

}
