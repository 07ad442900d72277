/*
 * Endpoint interface for the generic ticket service in SOAP RPC style, where every value, numbers
 * and dates included, travels as a string. The WebParam names fix the part names in each RPC
 * message, so renaming them changes what the service receives.
 */
package com.melraro.nms.server.webservice.alertTicket;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService
@SOAPBinding( style = SOAPBinding.Style.RPC )
public interface GenericPortType
{
	/**
	 * Used as a liveness check; GenericTicketWebservice.test expects "6" plus "4" to answer "10".
	 */
	public String sumar( @WebParam( name = "op1" ) String op1,
	                     @WebParam( name = "op2" ) String op2 );

	/**
	 * Dates arrive as Timestamp text without fractional seconds; GenericTicketWebservice reads a
	 * successful answer as "OK" followed by '|' and the ticket id.
	 */
	public String createTicket( @WebParam( name = "category" ) String category,
	                            @WebParam( name = "date" ) String date,
	                            @WebParam( name = "type" ) String typeId,
	                            @WebParam( name = "severity" ) String severity,
	                            @WebParam( name = "ip" ) String ip,
	                            @WebParam( name = "deviceId" ) String deviceId,
	                            @WebParam( name = "extra" ) Extra[] extra );

	/**
	 * The ticket argument is the id that createTicket returned, as decimal text; an answer
	 * starting with "OK" counts as success.
	 */
	public String resolveTicket( @WebParam( name = "category" ) String category,
	                             @WebParam( name = "date" ) String date,
	                             @WebParam( name = "type" ) String typeId,
	                             @WebParam( name = "severity" ) String severity,
	                             @WebParam( name = "ticket" ) String ticket,
	                             @WebParam( name = "ip" ) String ip,
	                             @WebParam( name = "deviceId" ) String deviceId,
	                             @WebParam( name = "extra" ) Extra[] extra );
}
