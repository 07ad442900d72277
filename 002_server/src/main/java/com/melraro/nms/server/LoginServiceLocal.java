package com.melraro.nms.server;

import com.melraro.nms.model.UserProfile;

import javax.ejb.Local;

/**
 * Local business view, implemented by LoginServiceBean together with its remote view.
 */
@Local
public interface LoginServiceLocal {

    /**
     * return null if login fail
     */
    UserProfile login(String userName, String password);

}
