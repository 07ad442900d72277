/*
 * Authenticates users either against an LDAP directory or against password hashes stored in the
 * application database, chosen by the ldap.enabled server property. In LDAP mode, login binds with
 * the user's credentials and falls back to the redundant URL when the primary cannot be reached.
 * ldapLogin then maps the user's memberOf groups to one application role and creates or updates
 * the matching local UserProfile. In database mode, the password is checked with MD5 crypt against
 * the stored hash. Password changes are written only in database mode.
 */
package com.melraro.nms.server;

import com.melraro.nms.common.CollectionUtil;
import com.melraro.nms.common.MD5Crypt;
import com.melraro.nms.common.StringUtil;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.Role;
import com.melraro.nms.model.UserProfile;
import com.melraro.nms.model.config.ServerConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EJB(name = "LoginServiceLocal", beanInterface = LoginServiceLocal.class)
@Stateless
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class LoginServiceBean implements LoginServiceRemote, LoginServiceLocal {

    private static final Logger log = LoggerFactory.getLogger(LoginServiceBean.class);

    @EJB(name = "EntityServiceLocal", beanInterface = EntityServiceLocal.class)
    private EntityServiceLocal entityService;

    @Override
    public UserProfile login(String userName, String password) {
        UserProfile user = null;
        ServerConfig serverConfig = ServerManager.getInstance().getServerConfig();
        // Boolean.valueOf gives true only for the text true, in any letter case; any other value
        // selects the database branch.
        if(Boolean.valueOf(serverConfig.getProperties().get("ldap.enabled").getValue())) {
            String url = serverConfig.getProperties().get("ldap.URL").getValue();
            // ldapLogin handles bind failures and other directory errors itself and rethrows only
            // CommunicationException. So the redundant URL is tried only when the primary server
            // cannot be reached, and if that also fails the error is logged and null is returned.
            try {
                user = ldapLogin(userName, password, url);
            } catch (NamingException e) {// most possibly LDAP is down
                url = serverConfig.getProperties().get("ldap.redundant.URL").getValue();
                try {
                    log.warn("try ldap.redundant {}", url);
                    user = ldapLogin(userName, password, url);
                } catch (NamingException e1) {
                    log.error("Something went wrong!", e1);
                }
            }
        } else {
            // Fetches the stored hash by user name, then crypts the given password using that hash
            // as the salt; equal output means the password matches. The full profile is then
            // loaded by name and hash. A blank or missing hash leaves user null.
            String passwordHashed = (String) entityService.getEntity("UserProfile.findPasswordByName",
                    Collections.singletonMap("1", (Object) userName), true, false);
            if (StringUtil.isNotBlank(passwordHashed)) {
                String cryptedPassword = MD5Crypt.crypt(password, passwordHashed);
                if (passwordHashed.equals(cryptedPassword)) {
                    Map<String, Object> parameters = new HashMap<String, Object>();
                    parameters.put("name", userName);
                    parameters.put("password", passwordHashed);
                    user = (UserProfile) entityService.getEntity("UserProfile.findByCredentials", parameters, true, false);
                }
            }
        }
        return user;
    }

    /**
     * Binds to the directory as the user, so successfully constructing the InitialDirContext is
     * the password check itself. Returns the synced UserProfile on success, and null for a wrong
     * or empty password, a user the search does not find, a user without an App_NMS role, or any
     * other naming error. CommunicationException is the only exception passed on to the caller.
     */
    public UserProfile ldapLogin(String userName, String password, String url) throws NamingException {
        ServerConfig serverConfig = ServerManager.getInstance().getServerConfig();
        Hashtable<String, String> authEnv = new Hashtable<String, String>(7);
        authEnv.put(Context.PROVIDER_URL, url);
        authEnv.put(Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.ldap.LdapCtxFactory");
        authEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
        // A bare account name gets the configured domain appended, so jdoe becomes jdoe@ followed
        // by the ldap.hostname value. Names that already contain @ are used unchanged.
        if (!userName.contains("@")) {
            userName += '@' + serverConfig.getProperties().get("ldap.hostname").getValue();
        }
        // Rejected before binding, because LDAP treats a simple bind with an empty password as an
        // unauthenticated bind, which a server may accept.
        if (password == null || password.isEmpty()) {
            return null;
        }
        authEnv.put(Context.SECURITY_PRINCIPAL, userName);
        authEnv.put(Context.SECURITY_CREDENTIALS, password);
        try {
            DirContext authContext = new InitialDirContext(authEnv);
            try {
                log.debug("Authentication Success! {}", userName);
                String base = serverConfig.getProperties().get("ldap.searchBase").getValue();
                SearchControls controls = null;
                // the user name is passed as a filter argument so that JNDI escapes it
                NamingEnumeration<SearchResult> answers = authContext.search(base, "(userPrincipalName={0})", new Object[] { userName }, controls);
                if (!answers.hasMore()) {
                    return null;
                }
                SearchResult matches = answers.nextElement();
                Attributes attributes = matches.getAttributes();
                Role userRole = getRole(attributes.get("memberOf"));
                // Throwing AuthenticationException here lands in the outer catch below, so a user
                // outside the App_NMS groups is logged at info level and gets null, like a wrong
                // password.
                if (userRole == null) {
                    throw new AuthenticationException(userName + " is not member of App_NMS group");
                }
                String acountName = attributes.get("sAMAccountName").get().toString();
                String realName = attributes.get("name").get().toString();
                UserProfile up = (UserProfile) entityService.getEntity("UserProfile.findByName", Collections.singletonMap("name", (Object) acountName), true,
                        false);
                // The first LDAP login creates the local profile and stores an MD5 crypt of the
                // directory password. Later logins only update the real name when the directory
                // value differs.
                if (up == null) {
                    up = new UserProfile(acountName);
                    up.setRealName(realName);
                    up.setPassword(MD5Crypt.crypt(password));
                    up = entityService.create(this.getClass().getName(), up);
                } else if (!realName.equals(up.getRealName())) {
                    up = entityService.lupdate(this.getClass().getName(), up, UserProfile.Prop.realName, realName);
                }
                // When the profile lacks the directory role, any current roles are removed first
                // and then the directory role is added, so it replaces earlier roles instead of
                // joining them.
                if (!up.getRoles().contains(userRole)) {
                    if (!up.getRoles().isEmpty()) {
                        up = entityService.lupdate(this.getClass().getName(), up, UserProfile.Prop.removeRoles, up.getRoles());
                    }
                    up = entityService.lupdate(this.getClass().getName(), up, UserProfile.Prop.addRoles, CollectionUtil.unique(userRole));
                }
                return up;
            } finally {
                if (authContext != null) { authContext.close(); }
            }
        } catch (AuthenticationException authEx) { // Authentication failed
            log.info("Authentication failed!", authEx);
        } catch (NamingException namEx) {
            // Rethrown so that login can retry on the redundant URL.
            if (namEx instanceof CommunicationException) {
                throw namEx;
            } else {
                log.error("Something went wrong!", namEx);
            }
        }
        return null;
    }

    /**
     * Picks the role from the first memberOf value that contains App_NMS and ignores the rest. The
     * text between the first '=' and the first ',' is the group name. For example,
     * CN=nms_admin,OU=App_NMS gives nms_admin and role id 1; nms_consulta gives id 2; any other
     * App_NMS group gives id 3. Returns null when the attribute is absent or no value matches.
     */
    private Role getRole(Attribute attribute) throws NamingException {
        if (attribute == null) {
            return null;
        }
        NamingEnumeration<?> enumer = attribute.getAll();
        String elem = null;
        String roleString;
        while (enumer.hasMore()) {
            elem = enumer.nextElement().toString();
            if (elem.contains("App_NMS")) {
                roleString = elem.substring(elem.indexOf('=')+1, elem.indexOf(','));
                if (roleString.equals("nms_admin")) {
                    return entityService.getEntity(Role.class, 1L, true);
                } else if (roleString.equals("nms_consulta")) {
                    return entityService.getEntity(Role.class, 2L, true);
                } else {
                    return entityService.getEntity(Role.class, 3L, true);
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unused")
    private static void printAttributes(NamingEnumeration<? extends Attribute> enu) throws NamingException {
        Attribute elem = null;
        while (enu.hasMore()) {
            elem = enu.nextElement();
            System.out.println("  " + elem.getID() + ":");
            NamingEnumeration<?> values = elem.getAll();
            while (values.hasMore()) {
                System.out.println("    " + values.next());
            }
        }
    }
    
    /**
     * In database mode, stores a fresh MD5 crypt of the new password. A non-positive id, an
     * unknown user or a blank password throws IllegalArgumentException. In LDAP mode, a valid
     * request returns without changing anything.
     */
    public void updatePassword(long userId, String password) {
        if(userId <= 0) {
            throw new IllegalArgumentException();
        }
        UserProfile user = entityService.getEntity(UserProfile.class, userId, true);
        if (user != null && !StringUtil.isBlank(password)) {
            ServerConfig serverConfig = ServerManager.getInstance().getServerConfig();
            if(Boolean.valueOf(serverConfig.getProperties().get("ldap.enabled").getValue())) {
                return; //not applicable
            } else {
                entityService.update(this.getClass().getName(), UserProfile.class, userId, UserProfile.Prop.password, MD5Crypt.crypt(password));
            }
        } else {
            throw new IllegalArgumentException();
        }
    }
    
    public String getName() {
        return "LoginServiceRemote";
    }
}
