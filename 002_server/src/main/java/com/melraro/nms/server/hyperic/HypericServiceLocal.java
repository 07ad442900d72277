/*
 * Local EJB view of the Hyperic service, adding calls that take a server address, port and
 * credentials to list open alerts and fix an availability alert.
 */
package com.melraro.nms.server.hyperic;

import java.io.IOException;
import java.util.List;

import javax.ejb.Local;

import org.hyperic.hq.hqapi1.types.Alert;

@Local
public interface HypericServiceLocal extends HypericService
{

	List<Alert> getOpenedAlerts(String address, int port, String user, String password) throws IOException;
	
	boolean closeAvailabilityAlert(String address, int port, String user, String password, int resourceId, int alertId) throws IOException;
	
}
