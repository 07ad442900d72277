package com.melraro.nms.server.webservice.redundant;

/**
 * Interface to Projects Redundancy service
 */

public interface RedundantInterface {    
    /**
     * Status for a device alias of this project.
     */
    public int getStatus(String device);
    public boolean test();
}
