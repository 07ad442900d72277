/*
 * Contract shared by the real and mock ticket services. createTicket returns a ticket id, 0
 * meaning none, and resolveTicket takes that id back; the shown implementations do nothing on
 * resolve when the id is 0.
 */
package com.melraro.nms.server.webservice.alertTicket;

import java.net.UnknownHostException;

public interface WebServiceInterface {
	/**
	 * True only when the remote service passes its sum check; implementations throw
	 * UnknownHostException when the answer is not numeric.
	 */
	public boolean test() throws UnknownHostException;

	public int createTicket( String category, long date, int type, int severity, String ip, long deviceId, Extra... extra );
	public void resolveTicket( String category, long date, int type, int severity, int ticket, String ip, long deviceId, Extra... extra );
}
