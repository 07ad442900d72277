/*
 * Endpoint interface for the incident service, called in SOAP RPC style with string arguments and
 * results. crearIncidente and crearIncidenteInterface answer with a numeric id that
 * AlertTicketWebservice parses, and sumar serves as its liveness check.
 */
package com.melraro.nms.server.webservice.alertTicket;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService @SOAPBinding(style=SOAPBinding.Style.RPC)
public interface GdcPortType {

	public String sumar( String op1, String op2 );
	public String crearIncidente( String ipWan, String fechaAfectacion );
	public String crearIncidenteInterface( String id, String date, String type );
	public String resolverIncidente( String idIncidente, String ipWan, String finAfectacion, String solucion );
}
