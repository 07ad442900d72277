/*
 * Updates a device group and, when a site group changes project, spreads the new project id to
 * every device and subgroup reachable below it. It also reports which candidate subgroups fail a
 * containment check against a group. All reads and writes go through EntityServiceLocal, so each
 * entity update takes its GlobalLock in turn.
 */
package com.melraro.nms.server;

import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceGroup;
import com.melraro.nms.model.NmsProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class GroupServiceBean implements GroupServiceRemote {

  private static final Logger log = LoggerFactory.getLogger(GroupServiceBean.class);

  @EJB(name = "EntityServiceLocal", beanInterface = EntityServiceLocal.class)
  private EntityServiceLocal entityService;

  /**
   * Exactly one id is accepted, otherwise IllegalArgumentException is thrown. properties must hold
   * DeviceGroup.Prop.projectId, since its value is unboxed to a long.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void update(Set<Long> ids, Map<NmsProperty, Object> properties) {
    if (ids.size() != 1) {
      throw new IllegalArgumentException();
    }
    // Loaded before the update, so oldProject holds the project prior to this change.
    DeviceGroup group = entityService.getEntity(DeviceGroup.class, ids.iterator().next(), true);
    long oldProject = group.getProjectId();
    long newProject = (Long) properties.get(DeviceGroup.Prop.projectId);
    entityService.update(this.getClass().getName(), DeviceGroup.class, ids, properties);
    boolean updateProject = false;
    if (oldProject != newProject) {
      updateProject = true;
    }

    log.debug("update group {}", group.getName());
    // Propagation runs only for site groups whose project actually changed.
    if (updateProject && group.isSite()) {
      // propagate the new project to every nested device and subgroup
      Stack<DeviceGroup> stack = new Stack<DeviceGroup>();
      stack.push(group);

      Set<Long> deviceIds = new HashSet<Long>();
      Set<Long> groupIds = new HashSet<Long>();
      DeviceGroup subGroup = null;

      // Depth-first walk: each popped group pushes its subgroups and adds its device ids and
      // subgroup ids. The root itself is not added, as it was already updated above, and the sets
      // drop ids reached more than once.
      while (!stack.isEmpty()) {
        subGroup = stack.pop();
        stack.addAll(subGroup.getSubgroups());
        for (Device subDevice : subGroup.getDevices()) {
          deviceIds.add(subDevice.getId());
        }
        for (DeviceGroup tmpGroup : subGroup.getSubgroups()) {
          groupIds.add(tmpGroup.getId());
        }
      }
      // Devices and subgroups are updated one id at a time, each under its own lock.
      entityService.update(this.getClass().getName(), Device.class, deviceIds, Device.Prop.projectId, newProject);
      entityService.update(this.getClass().getName(), DeviceGroup.class, groupIds, DeviceGroup.Prop.projectId, newProject);
    }
  }

  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public List<Long> validateSubgroups(long groupId, List<Long> subgroupsIds) {
    List<Long> invalidSubgroupsIds = new ArrayList<Long>();
    DeviceGroup group = entityService.getEntity(DeviceGroup.class, groupId, true);
    for (Long subgroupId : subgroupsIds) {
      DeviceGroup subgroup = entityService.getEntity(DeviceGroup.class, subgroupId, true);
      if (subgroup.contains(group, true)) {
        invalidSubgroupsIds.add(subgroupId);
      }
    }
    return invalidSubgroupsIds;
  }

  public String getName() {
    return "GroupServiceRemote";
  }

}
