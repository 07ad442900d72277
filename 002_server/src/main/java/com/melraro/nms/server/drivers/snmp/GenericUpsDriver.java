/*
 * Monitors a UPS over SNMP. retrieveChanges extends the generic driver's change set with three
 * boolean alert flags for battery status, low charge and running on battery, and getUpsStats reads
 * input and output frequency, voltages and charge into one stats row. A flag is written only when
 * it differs from the device's current value, so a steady state adds no entries. Readings that are
 * missing or of another type fall back to defaults or are left out of the row.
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
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class GenericUpsDriver extends GenericDriver implements UPSDriverInterface {

   private static final Logger log = LoggerFactory.getLogger(GenericUpsDriver.class);

   /**
    * Driver-level battery states; getBatteryStatus converts the SNMP reading into one of these.
    */
   public static final int BATTERY_STATUS_UNKNOWN = 1;
   public static final int BATTERY_STATUS_NORMAL = 2;
   public static final int BATTERY_STATUS_LOW = 3;

   private static final OID UPS_BATTERY_STATUS = new OID("1.3.6.1.2.1.33.1.2.1.0");
   private static final OID UPS_SECONDS_ON_BATTERY = new OID("1.3.6.1.2.1.33.1.2.2.0");
   private static final OID UPS_ESTIMATED_CHARGE_REMAINING = new OID("1.3.6.1.2.1.33.1.2.4.0");

   private static final OID UPS_INPUT_FREQUENCY = new OID("1.3.6.1.2.1.33.1.3.3.1.2.1");
   private static final OID UPS_INPUT_VOLTAGE = new OID("1.3.6.1.2.1.33.1.3.3.1.3.1");

   private static final OID UPS_OUTPUT_FREQUENCY = new OID("1.3.6.1.2.1.33.1.4.2.0");
   private static final OID UPS_OUTPUT_VOLTAGE = new OID("1.3.6.1.2.1.33.1.4.4.1.2.1");


   @Override
   public Map<NmsEntity, Map<NmsProperty, Object>> retrieveChanges() throws SnmpConnectorException {
      Map<NmsEntity, Map<NmsProperty, Object>> changes = super.retrieveChanges();

      // Battery status
      Map<OID, Variable> result = snmpConnector.get( Arrays.asList(UPS_BATTERY_STATUS,
                                                                   UPS_SECONDS_ON_BATTERY,
                                                                   UPS_ESTIMATED_CHARGE_REMAINING) );
      Variable batteryStatusVar = result.get(UPS_BATTERY_STATUS);
      Variable secondsOnBatteryVar = result.get(UPS_SECONDS_ON_BATTERY);
      Variable remainingChargeVar = result.get(UPS_ESTIMATED_CHARGE_REMAINING);

      int batteryStatus = getBatteryStatus(batteryStatusVar);
      // A reading that is not Integer32 becomes 0 seconds, meaning not on battery, and 100 charge,
      // so it raises no charge alert for thresholds up to 100.
      int secondsOnBattery = secondsOnBatteryVar instanceof Integer32 ? secondsOnBatteryVar.toInt() : 0;
      int remainingCharge = remainingChargeVar instanceof Integer32 ? remainingChargeVar.toInt() : 100;

      Map<NmsProperty, Object> deviceChanges = (Map) MapUtil.checkKey(changes, device, HashMap.class);

      // Both unknown and low status raise the alert; for example, a reading of 1 maps to UNKNOWN
      // and so alerts.
      boolean alert = batteryStatus != BATTERY_STATUS_NORMAL;
      if (device.isUpsBatteryStatus() != alert) {
         deviceChanges.put(Device.Prop.upsBatteryStatus, alert);
      }

      // Uses a strict less-than against the agent-wide threshold: with a threshold of 20, a charge
      // of 19 alerts and 20 does not.
      alert = remainingCharge < SnmpAgent.getInstance().getRemainingUpsChargeThreshold();
      if (device.isUpsRemainingCharge() != alert) {
         deviceChanges.put(Device.Prop.upsRemainingCharge, alert);
      }

      // Any positive time on battery counts as running on battery.
      alert = secondsOnBattery > 0;
      if (device.isUpsOnBattery() != alert) {
         deviceChanges.put(Device.Prop.upsOnBattery, alert);
      }

      return changes;
   }


   @Override
   public SqlInsertableRowDescriptor getUpsStats(long time, String tableName) {
      SqlInsertableRowDescriptor descriptor = null;

      try {
         Map<OID, Variable> result = snmpConnector.get( Arrays.asList(UPS_INPUT_FREQUENCY,
                                                                      UPS_INPUT_VOLTAGE,
                                                                      UPS_OUTPUT_FREQUENCY,
                                                                      UPS_OUTPUT_VOLTAGE,
                                                                      UPS_ESTIMATED_CHARGE_REMAINING) );

         Map<String, Object> colsValues = new HashMap<String, Object>(MapUtil.getSize(5));
         colsValues.put(ZzUpsStatsEntry.Prop.deviceId.getColumnName(), getDevice().getId());
         colsValues.put(ZzUpsStatsEntry.Prop.time.getColumnName(), time);

         Variable v;
         v = result.get(UPS_INPUT_FREQUENCY);
         // The -1 is never stored; when the value is missing or an exception, the column is simply
         // omitted from the row.
         int inputFrequency = -1;
         if (v != null && !v.isException()) {
            // Integer division by 10 truncates, so a raw 499 is stored as 49.
            inputFrequency = v.toInt()/10;
            colsValues.put(ZzUpsStatsEntry.Prop.inputFrequency.getColumnName(), inputFrequency);
         }

         v = result.get(UPS_OUTPUT_FREQUENCY);
         int outputFrequency = -1;
         if (v != null && !v.isException()) {
            outputFrequency = v.toInt()/10;
            colsValues.put(ZzUpsStatsEntry.Prop.outputFrequency.getColumnName(), outputFrequency);
         }

         // Voltages and charge are passed to checkNAddInt as read, without the divide-by-10
         // scaling applied to frequency.
         checkNAddInt( result.get(UPS_INPUT_VOLTAGE), colsValues, ZzUpsStatsEntry.Prop.inputVoltage.getColumnName() );
         checkNAddInt( result.get(UPS_OUTPUT_VOLTAGE), colsValues, ZzUpsStatsEntry.Prop.outputVoltage.getColumnName() );
         checkNAddInt( result.get(UPS_ESTIMATED_CHARGE_REMAINING), colsValues, ZzUpsStatsEntry.Prop.charge.getColumnName() );

         descriptor = new SqlInsertableRowDescriptor (tableName, colsValues);
      } catch (Exception e) {
         log.warn("error while getting UPS "+device.getIp()+" stats", e);
      }

      return descriptor;
   }


   /**
    * A raw value of 2 maps to NORMAL and 3 or 4 to LOW; any other value, or a variable that is not
    * Integer32, stays UNKNOWN.
    */
   private int getBatteryStatus(Variable batteryStatusVar) {
      // Battery status
      int batteryStatus = BATTERY_STATUS_UNKNOWN;
      if (batteryStatusVar instanceof Integer32) {
         int snmpBatteryStatus = batteryStatusVar.toInt();

         if (snmpBatteryStatus == 2) {
            batteryStatus = BATTERY_STATUS_NORMAL;
         } else if (snmpBatteryStatus == 3 || snmpBatteryStatus == 4) {
            batteryStatus = BATTERY_STATUS_LOW;
         }
      }

      return batteryStatus;
   }


   /**
    * Manual check: prints the change map for one fixed device, then a raw get of uptime, name,
    * frequencies and voltages.
    */
   public static void main(String[] args) throws SnmpConnectorException {
      Device device = new Device("10.151.0.74");

      GenericUpsDriver driver = new GenericUpsDriver();
      try {
         SnmpConnector snmpConnector = new Snmp1Connector();
         driver.setSnmpConnector(snmpConnector);
         driver.bind(device);

         Map<NmsEntity, Map<NmsProperty, Object>> changes = driver.retrieveChanges();
         System.out.println(changes);

         System.out.println( snmpConnector.get( Arrays.asList( StandardOid.SYS_UP_TIME,
                                                               StandardOid.SYS_NAME,
                                                               UPS_INPUT_FREQUENCY,
                                                               UPS_INPUT_VOLTAGE,
                                                               UPS_OUTPUT_FREQUENCY,
                                                               UPS_OUTPUT_VOLTAGE) ) );

      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // unbind runs in finally, so it happens even when a query fails.
         driver.unbind();
      }
   }
}
