/*
 * Remote view for logging in, which yields the user's profile, and for setting a user's password
 * by id.
 */
package com.melraro.nms.server;

import com.melraro.nms.model.UserProfile;

import javax.ejb.Remote;

@Remote
public interface LoginServiceRemote extends Service {

    /**
     * return null if login fail
     */
    UserProfile login(String userName, String password);

    void updatePassword(long userId, String password);
}
