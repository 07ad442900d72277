package com.melraro.nms.server;

import com.melraro.nms.model.NmsProperty;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Remote;

/**
 * Remote view of the device group operations.
 */
@Remote
public interface GroupServiceRemote extends Service {

    /**
     * Updates one group; a changed project is carried to its nested devices and subgroups.
     */
    void update(Set<Long> ids, Map<NmsProperty, Object> properties);

    /**
     * Returns the ids of the subgroups that would form a cycle under the group.
     */
    List<Long> validateSubgroups(long groupId, List<Long> subgroupsIds);
}
