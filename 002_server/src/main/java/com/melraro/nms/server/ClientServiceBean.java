/*
 * Finds interfaces that exist on a project's devices but are not yet stored. For each device that
 * is managed, reachable and SNMP-capable, it gathers the stored ifIndex values and walks the
 * interface alias table over SNMP. It returns one row per unknown index whose alias matches the
 * interface pattern. A failing device is logged and skipped, and its driver is unbound in every
 * case.
 */
package com.melraro.nms.server;

import com.melraro.nms.model.Device;
import com.melraro.nms.model.Interface;
import com.melraro.nms.server.drivers.snmp.Driver;
import com.melraro.nms.server.drivers.snmp.DriverManager;
import com.melraro.nms.server.drivers.snmp.GenericDriver;
import com.melraro.nms.server.drivers.snmp.SnmpConnector;
import com.melraro.nms.server.drivers.snmp.StandardOid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

@EJB(name = "ClientServiceBean", beanInterface = ClientServiceRemote.class)
@Stateless
public class ClientServiceBean implements ClientServiceRemote {

    private static final Logger log = LoggerFactory.getLogger(ClientServiceBean.class);

    @EJB(beanInterface = EntityServiceLocal.class)
    private EntityServiceLocal entityService;

    @SuppressWarnings("unchecked")
    public List<Object[]> getInterfacesToAdd(long projectId) {
        List<Object[]> list = new ArrayList<Object[]>();
        List<Device> devices = entityService.getEntities("Device.findByProject", Collections.singletonMap("projectId",
                projectId), true, false);
        for (Device device : devices) {
            if (device.isManaged() && device.isReachable() && device.isSnmpable()) {
                Set<Integer> ifIndexSet = new HashSet<Integer>();
                for (Interface interf : device.getInterfaces()) {
                    ifIndexSet.add(interf.getIfIndex());
                }
                Driver driver = DriverManager.getInstance().getDriver(device);
                try {
                    SnmpConnector connector = driver.getSnmpConnector();
                    Map<OID, Variable> aliasMap = connector.walk(StandardOid.IF_ALIAS);
                    for (OID oid : aliasMap.keySet()) {
                        // The last OID component is the interface index that the alias row belongs
                        // to.
                        if (!ifIndexSet.contains(oid.last())) {
                            String alias = GenericDriver.toString(aliasMap.get(oid));
                            if (Interface.CFE_IFACE_DESCR_PATT.matcher(alias).matches()) {
                                list.add(new Object[] { device.getId(), device.getIp(), oid.last(), alias });
                            }
                        }
                    }
                } catch (Exception e) {
                    // Catches any exception, so one unreachable or misbehaving device does not
                    // abort the scan of the rest.
                    log.info("device throw exception {} ", device.getIp());
                    log.debug("exception ", e);
                } finally {
                    driver.unbind();
                }
            }
        }
        return list;
    }

    public String getName() {
        return "ClientServiceRemote";
    }
}
