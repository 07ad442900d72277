/*
 * Asks the project's redundant NMS web service about the device's alias and records on the wrapper
 * whether it is up. If the call fails, the redundant NMS is treated as unavailable. When that
 * availability differs from the project's stored flag, every project that shares the same
 * redundant NMS address is updated. The handled flag passes through unchanged.
 */
package com.melraro.nms.server.agent.connection;

import com.melraro.nms.common.StringUtil;
import com.melraro.nms.common.pattern.AbstractChainHandler;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.Project;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ProjectWebServiceManager;
import com.melraro.nms.server.webservice.redundant.RedundantInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the redundant NMS of the {@link com.melraro.nms.model.Project} for the status of the alias of a
 * {@link com.melraro.nms.model.Device}
 */
public class RedundantHandler extends AbstractChainHandler<DeviceTestWrapper> {
    private static final Logger log = LoggerFactory.getLogger(RedundantHandler.class);

    private ProjectWebServiceManager webServiceManager;
    private EntityServiceLocal entityService;

    public RedundantHandler(ProjectWebServiceManager webServiceManager, EntityServiceLocal entityService) {
        super();
        this.webServiceManager = webServiceManager;
        this.entityService = entityService;
    }

    @Override
    protected boolean handle(DeviceTestWrapper request, boolean alreadyHandled) {
        // Assumed true; only an exception from the status call below turns it false.
        boolean redundantNmsAvailable = true;

        Device device = request.getDevice();

        RedundantInterface webService = webServiceManager.getRedundantNmsWebService(device.getProjectId());
        Project project = webServiceManager.getProject(device.getProjectId());

        try {
            // A status of 1 means reachable and any other value means not. If the call throws, for
            // instance because there is no web service, the wrapper's redundant value is left as
            // it was.
            request.setRedundantReachable(webService.getStatus(device.getAlias()) == 1);
        } catch (Exception e) {
            redundantNmsAvailable = false;
        }

        // Updates only on a real change and only with a non-blank address. For example, if the
        // stored flag is true and the call threw, false differs and the projects are updated. A
        // null project skips this.
        if (project != null && project.isRedundantNmsAvailable() != redundantNmsAvailable &&
                StringUtil.isNotBlank(project.getRedundantNmsAddress())) {
            updateProjectsRedundantNmsAvailable(project.getRedundantNmsAddress(), redundantNmsAvailable);
        }

        return alreadyHandled;
    }

    /**
     * Walks all known projects and changes only those with the same redundant address whose flag
     * differs. A failed update is logged and the loop moves on to the next project.
     */
    private void updateProjectsRedundantNmsAvailable(String redundantNmsAddress, boolean redundantNmsAvailable) {
        for (Project project : webServiceManager.getProjects()) {
            if (redundantNmsAddress.equals(project.getRedundantNmsAddress()) &&
                    redundantNmsAvailable != project.isRedundantNmsAvailable()) {
                try {
                    // Reassigning the loop variable affects only this iteration, and the returned
                    // entity is not used further.
                    project = (Project) entityService.lupdate(this.getClass().getName(), project,
                            Project.Prop.redundantNmsAvailable, redundantNmsAvailable);
                } catch (Exception e) {
                    log.error("error while updating project's redundantNmsAvailable", e);
                }
            }
        }
    }
}
