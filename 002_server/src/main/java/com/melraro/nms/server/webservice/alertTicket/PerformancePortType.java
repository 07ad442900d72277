/*
 * Endpoint interface for the performance alert service in SOAP RPC style, with string arguments
 * and results. AlertTicketWebservice calls the create method for category "1" alerts and the
 * resolve method when they close.
 */
package com.melraro.nms.server.webservice.alertTicket;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService @SOAPBinding(style=SOAPBinding.Style.RPC)
public interface PerformancePortType {

	public String sumar( String op1, String op2 );
	
	public String crearAlertaPerformance( String id, String valor );
	
	public String resolverAlertaPerformance( String id, String valor );
}
