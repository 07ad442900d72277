/*
 * Remote EJB interface through which an implementation reports its name.
 */
package com.melraro.nms.server;

import javax.ejb.Remote;

@Remote
public interface Service {
	String getName();
}
