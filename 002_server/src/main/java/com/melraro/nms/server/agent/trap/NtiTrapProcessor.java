/*
 * Handles traps from NTI devices for their sensors, relay outputs and IP devices. The OID in
 * binding 1 is matched by prefix to a resource type, and binding 3 gives the sub-index. The
 * resource with both that sub-index and type is then judged as in error or not. Sensors are in
 * error when the text in binding 2 contains "crossed"; relays and IP devices are in error when
 * binding 5 or 6 holds 0. A new error opens a ResourceError alert through AlertManager unless one
 * is already open, and any change is saved to errorAlertOpened.
 */
package com.melraro.nms.server.agent.trap;

import com.melraro.nms.common.Objects;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.alert.AlertManager;
import com.melraro.nms.server.alert.DeviceResourceAlertHandler;
import com.melraro.nms.server.alert.RequestTicketInterface;

import org.snmp4j.PDU;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class NtiTrapProcessor implements TrapProcessor {

	/**
	 * The four prefixes are tested with startsWith, in order, against the OID carried in binding
	 * 1.
	 */
	private static OID INT_SENSOR = new OID(new int[] { 1, 3, 6, 1, 4, 1, 3699, 1, 1, 6, 100, 4,
			0 });
	private static OID EXT_SENSOR = new OID(new int[] { 1, 3, 6, 1, 4, 1, 3699, 1, 1, 6, 100, 5,
			0 });
	private static OID RLY_OUTPUT = new OID(new int[] { 1, 3, 6, 1, 4, 1, 3699, 1, 1, 6, 100, 7,
			0 });
	private static OID IP_DEVICE = new OID(new int[] { 1, 3, 6, 1, 4, 1, 3699, 1, 1, 6, 100, 8,
			0 });
	/**
	 * One shared handler, bound to errorAlertOpened, is passed with every alert this class raises.
	 */
	private static RequestTicketInterface ALERT_HANDLER = new DeviceResourceAlertHandler(
			DeviceResource.Prop.errorAlertOpened);

	@Override
	public void process(Device device, PDU trap) {
		// Only an empty binding list is skipped; after that, bindings 1, 2, 3, 5 and 6 are read as
		// the type requires, so a shorter trap throws.
		if (!trap.getVariableBindings().isEmpty()) {
			EntityServiceLocal entityService = ServerManager.getInstance().getEntityService();
			VariableBinding enterpriseBinding = trap.get(1);
			OID enterprise = (OID) enterpriseBinding.getVariable();
			DeviceResource.Type type = null;
			if (enterprise.startsWith(INT_SENSOR)) {
				type = DeviceResource.Type.NTI_INTERNAL_SENSOR;
			} else if (enterprise.startsWith(EXT_SENSOR)) {
				type = DeviceResource.Type.NTI_EXTERNAL_SENSOR;
			} else if (enterprise.startsWith(RLY_OUTPUT)) {
				type = DeviceResource.Type.NTI_RELAY_OUTPUT;
			} else if (enterprise.startsWith(IP_DEVICE)) {
				type = DeviceResource.Type.NTI_IP_DEVICE;
			}
			// An OID matching none of the prefixes leaves type null and the trap is dropped.
			if (type != null) {
				VariableBinding indexBinding = trap.get(3);
				String subIndex = indexBinding.getVariable().toString();
				// The break after handling means only the first resource matching both sub-index
				// and type is processed.
				for (DeviceResource deviceResource : device.getDeviceResources()) {
					if (Objects.equal(subIndex, deviceResource.getSubIndex())
							&& type == deviceResource.getResourceType()) {
						boolean generateAlert = false;
						StringBuilder message = null;
						if (type == DeviceResource.Type.NTI_INTERNAL_SENSOR
								|| type == DeviceResource.Type.NTI_EXTERNAL_SENSOR) {
							message = new StringBuilder(trap.get(2).getVariable().toString());
							generateAlert = message.indexOf("crossed") >= 0;
							if (generateAlert) {
								StringBuilder reading = new StringBuilder(trap.get(5).getVariable().toString());
								// readings of these sensor types carry one implied decimal digit
								switch (deviceResource.getType()) {
								case 1:
								case 4:
								case 6:
								case 7:
								case 23:
								case 24:
								case 25:
									// E.g. "235" becomes "23.5"; a single digit "7" becomes "0.7".
									if (reading.length() > 1) {
										reading.insert(reading.length() - 1, '.');
									} else {
										reading.insert(0, "0.");
									}
									break;
								default:
									break;
								}
								StringBuilder value = new StringBuilder(deviceResource.getName())
										.append("<;>").append(reading);
								// The message becomes the trap text, "<,>", the resource name,
								// "<;>" and the reading.
								message.append("<,>").append(value);
							}
						} else if (type == DeviceResource.Type.NTI_RELAY_OUTPUT) {
							generateAlert = trap.get(5).getVariable().toInt() == 0;
						} else if (type == DeviceResource.Type.NTI_IP_DEVICE) {
							generateAlert = trap.get(6).getVariable().toInt() == 0;
						}
						if (deviceResource.isErrorAlertOpened() != generateAlert) {
							if (generateAlert) {
								Alert alert = AlertManager.findAlertbyInterface(Alert.Type.ResourceError,
										device.getId(), deviceResource.getId());
								// When an open ResourceError alert already exists for this
								// resource, no second one is raised, but the flag below is still
								// saved.
								if (alert == null || !alert.isOpened()) {
									// Relay and IP device alerts have no message yet, so one is
									// built as the resource name, "<;>" and the text of binding 2.
									if (message == null) {
										message = new StringBuilder(deviceResource.getName())
												.append("<;>")
												.append(trap.get(2).getVariable().toString());
									}
									// Both message forms end with a trailing separator.
									message.append("<;>");
									AlertManager.processAlert(device, generateAlert,
											Alert.Type.ResourceError, null,
											System.currentTimeMillis(),
											deviceResource.getId(), ALERT_HANDLER,
											message.toString());
								}
							}
							// A clearing trap (generateAlert false) only resets the flag here;
							// AlertManager is called only when opening.
							entityService.lupdate(this.getClass().getName(), DeviceResource.class,
									deviceResource.getId(), DeviceResource.Prop.errorAlertOpened,
									generateAlert);
						}
						break;
					}
				}
			}
		}
	}
}
