/*
 * Records SteelHead trap conditions as boolean properties on the device. A static table, built
 * once and made read-only, maps each trap OID to a device property. Processing looks up the exact
 * OID from binding 1, decides from its last arc whether the condition is raised or cleared, and
 * reads the property's current value by calling its getter reflectively. The entity service is
 * called only when the new value differs from the current one, so repeated traps of one kind write
 * nothing.
 */
package com.melraro.nms.server.agent.trap;

import com.melraro.nms.common.bean.ClassUtil;
import com.melraro.nms.model.Device;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ServerManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.snmp4j.PDU;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class RiverbedSteelheadTrapProcessor implements TrapProcessor {

    /**
     * Keys are matched by OID equality, not by prefix, so an OID with extra or fewer arcs finds no
     * property.
     */
    private static final Map<OID, Device.Prop> OIDS;

    static {
        Map<OID, Device.Prop> oids = new HashMap<>();
        // Each entry appends one arc to this base; e.g. the 3 entry becomes
        // 1.3.6.1.4.1.17163.1.1.4.0.3 and maps to steelheadCpuUtil.
        int[] oidBase = new int[]{1, 3, 6, 1, 4, 1, 17163, 1, 1, 4, 0};
        // Ids below 1000 are the raising traps for each property.
        oids.put(new OID(oidBase, new int[]{3}), Device.Prop.steelheadCpuUtil);
        oids.put(new OID(oidBase, new int[]{7}), Device.Prop.steelheadBypassMode);
        oids.put(new OID(oidBase, new int[]{10}), Device.Prop.steelheadAdmissionMemError);
        oids.put(new OID(oidBase, new int[]{11}), Device.Prop.steelheadAdmissionConnError);
        oids.put(new OID(oidBase, new int[]{12}), Device.Prop.steelheadHaltError);
        oids.put(new OID(oidBase, new int[]{13}), Device.Prop.steelheadServiceError);
        oids.put(new OID(oidBase, new int[]{17}), Device.Prop.steelheadLinkError);
        oids.put(new OID(oidBase, new int[]{20}), Device.Prop.steelheadAsymRouteError);
        oids.put(new OID(oidBase, new int[]{26}), Device.Prop.steelheadTemperatureWarning);
        oids.put(new OID(oidBase, new int[]{27}), Device.Prop.steelheadTemperatureCritical);
        oids.put(new OID(oidBase, new int[]{45}), Device.Prop.steelheadDiskError);
        oids.put(new OID(oidBase, new int[]{52}), Device.Prop.steelheadAdmissionCpuError);
        oids.put(new OID(oidBase, new int[]{53}), Device.Prop.steelheadAdmissionTcpError);
        oids.put(new OID(oidBase, new int[]{54}), Device.Prop.steelheadSystemDiskFullError);
        oids.put(new OID(oidBase, new int[]{56}), Device.Prop.steelheadCertsExpiringError);
        oids.put(new OID(oidBase, new int[]{57}), Device.Prop.steelheadLicenseError);
        oids.put(new OID(oidBase, new int[]{58}), Device.Prop.steelheadHardwareError);
        oids.put(new OID(oidBase, new int[]{63}), Device.Prop.steelheadLanWanLoopError);
        oids.put(new OID(oidBase, new int[]{64}), Device.Prop.steelheadOptimizationServiceStatusError);
        // Ids 66 and 67 have no 1000+ entry in this table, so the licence expiring and expired
        // properties can be set true here but never set back to false.
        oids.put(new OID(oidBase, new int[]{66}), Device.Prop.steelheadLicenseExpiring);
        oids.put(new OID(oidBase, new int[]{67}), Device.Prop.steelheadLicenseExpired);
        // Each id from 1003 onward is its raising id plus 1000 and maps to the same property, so
        // it sets that property back to false.
        oids.put(new OID(oidBase, new int[]{1003}), Device.Prop.steelheadCpuUtil);
        oids.put(new OID(oidBase, new int[]{1007}), Device.Prop.steelheadBypassMode);
        oids.put(new OID(oidBase, new int[]{1010}), Device.Prop.steelheadAdmissionMemError);
        oids.put(new OID(oidBase, new int[]{1011}), Device.Prop.steelheadAdmissionConnError);
        oids.put(new OID(oidBase, new int[]{1012}), Device.Prop.steelheadHaltError);
        oids.put(new OID(oidBase, new int[]{1013}), Device.Prop.steelheadServiceError);
        oids.put(new OID(oidBase, new int[]{1017}), Device.Prop.steelheadLinkError);
        oids.put(new OID(oidBase, new int[]{1020}), Device.Prop.steelheadAsymRouteError);
        oids.put(new OID(oidBase, new int[]{1026}), Device.Prop.steelheadTemperatureWarning);
        oids.put(new OID(oidBase, new int[]{1027}), Device.Prop.steelheadTemperatureCritical);
        oids.put(new OID(oidBase, new int[]{1045}), Device.Prop.steelheadDiskError);
        oids.put(new OID(oidBase, new int[]{1052}), Device.Prop.steelheadAdmissionCpuError);
        oids.put(new OID(oidBase, new int[]{1053}), Device.Prop.steelheadAdmissionTcpError);
        oids.put(new OID(oidBase, new int[]{1054}), Device.Prop.steelheadSystemDiskFullError);
        oids.put(new OID(oidBase, new int[]{1056}), Device.Prop.steelheadCertsExpiringError);
        oids.put(new OID(oidBase, new int[]{1057}), Device.Prop.steelheadLicenseError);
        oids.put(new OID(oidBase, new int[]{1058}), Device.Prop.steelheadHardwareError);
        oids.put(new OID(oidBase, new int[]{1063}), Device.Prop.steelheadLanWanLoopError);
        oids.put(new OID(oidBase, new int[]{1064}), Device.Prop.steelheadOptimizationServiceStatusError);
        OIDS = Collections.unmodifiableMap(oids);
    }

    @Override
    public void process(Device device, PDU trap) {
        if (!trap.getVariableBindings().isEmpty()) {
            EntityServiceLocal entityService = ServerManager.getInstance().getEntityService();
            VariableBinding enterpriseBinding = trap.get(1);
            OID enterprise = (OID) enterpriseBinding.getVariable();
            // A trap OID not in the table returns null and is ignored.
            Device.Prop property = OIDS.get(enterprise);
            if (property != null) {
            	// trap ids below 1000 raise the condition, the 1000+ ids clear it
            	boolean generateAlert = enterprise.get(enterprise.size() - 1) < 1000;
                // E.g. a last arc of 7 gives true and 1007 gives false for steelheadBypassMode.
                // The getter must return a Boolean; a null result would throw on unboxing.
                if (generateAlert != (Boolean) ClassUtil.invokeMethod(device, property.getGetter(), new Object[0])) {
                	entityService.lupdate(getClass().getName(), Device.class, device.getId(), property, generateAlert);
            	}
        	}
    	}
    }
}
