/*
 * Stand-in of a project's ticketing web service (the port types GdcPortType and
 * PerformancePortType of the server's webservice/alertTicket, on one SOAP port), for this
 * project's runs and tests. It serves on loopback only, answers sumar as the server's test
 * expects, hands out ticket numbers from 1001 on, and records every call it gets: printed on
 * standard output and kept in getCalls(), e.g. "crearIncidente 127.0.0.1 2020-01-02 03:04:05 -> 1001".
 * A project's ticket URL points at http://127.0.0.1:PORT/ticket?wsdl. The same service and port
 * names serve GenericPortType (sumar, createTicket answering "OK|<ticket>", resolveTicket) on
 * http://127.0.0.1:PORT/generic?wsdl, recording into the same list, e.g.
 * "createTicket 0 2020-01-02 03:04:05 0 2 127.0.0.1 7 [] -> OK|1001".
 *
 * Run: java -cp <stubs and the JAX-WS runtime> com.melraro.nms.stubs.ticket.TicketServiceStandIn PORT
 */
package com.melraro.nms.stubs.ticket;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.Endpoint;

@WebService(serviceName = "webservice", portName = "webservicePort", targetNamespace = "urn:webservice")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class TicketServiceStandIn
{
	private final List<String> calls = new CopyOnWriteArrayList<>();
	private final AtomicInteger nextTicket = new AtomicInteger(1001);
	private Endpoint endpoint, genericEndpoint;

	public static void main(String[] args)
	{
		new TicketServiceStandIn().start(Integer.parseInt(args[0]));
		System.out.println("ticket service stand-in on http://127.0.0.1:" + args[0] + "/ticket?wsdl and /generic?wsdl");
	}

	/** Publishes the service on http://127.0.0.1:PORT/ticket and the generic one on /generic. */
	@WebMethod(exclude = true)
	public TicketServiceStandIn start(int port)
	{
		endpoint = Endpoint.publish("http://127.0.0.1:" + port + "/ticket", this);
		genericEndpoint = Endpoint.publish("http://127.0.0.1:" + port + "/generic", new Generic());
		return this;
	}

	@WebMethod(exclude = true)
	public void stop()
	{
		endpoint.stop();
		genericEndpoint.stop();
	}

	/** The calls received so far, one line each. */
	@WebMethod(exclude = true)
	public List<String> getCalls()
	{
		return calls;
	}

	public String sumar(String op1, String op2)
	{
		return String.valueOf(Integer.parseInt(op1) + Integer.parseInt(op2));
	}

	public String crearIncidente(String ipWan, String fechaAfectacion)
	{
		return record("crearIncidente " + ipWan + " " + fechaAfectacion, String.valueOf(nextTicket.getAndIncrement()));
	}

	public String crearIncidenteInterface(String id, String date, String type)
	{
		return record("crearIncidenteInterface " + id + " " + date + " " + type, String.valueOf(nextTicket.getAndIncrement()));
	}

	public String resolverIncidente(String idIncidente, String ipWan, String finAfectacion, String solucion)
	{
		return record("resolverIncidente " + idIncidente + " " + ipWan + " " + finAfectacion + " " + solucion, "OK");
	}

	public String crearAlertaPerformance(String id, String valor)
	{
		return record("crearAlertaPerformance " + id + " " + valor, "OK");
	}

	public String resolverAlertaPerformance(String id, String valor)
	{
		return record("resolverAlertaPerformance " + id + " " + valor, "OK");
	}

	/** A name and value the generic service gets with a ticket. */
	public static class Extra
	{
		public String name;
		public String value;

		@Override
		public String toString()
		{
			return name + "=" + value;
		}
	}

	/** The generic ticketing service (GenericPortType). */
	@WebService(serviceName = "webservice", portName = "webservicePort", targetNamespace = "urn:webservice")
	@SOAPBinding(style = SOAPBinding.Style.RPC)
	public class Generic
	{
		public String sumar(@WebParam(name = "op1") String op1, @WebParam(name = "op2") String op2)
		{
			return TicketServiceStandIn.this.sumar(op1, op2);
		}

		public String createTicket(@WebParam(name = "category") String category, @WebParam(name = "date") String date,
			@WebParam(name = "type") String type, @WebParam(name = "severity") String severity,
			@WebParam(name = "ip") String ip, @WebParam(name = "deviceId") String deviceId,
			@WebParam(name = "extra") Extra[] extra)
		{
			return record("createTicket " + category + " " + date + " " + type + " " + severity + " " + ip + " " + deviceId
				+ " " + Arrays.toString(extra), "OK|" + nextTicket.getAndIncrement());
		}

		public String resolveTicket(@WebParam(name = "category") String category, @WebParam(name = "date") String date,
			@WebParam(name = "type") String type, @WebParam(name = "severity") String severity,
			@WebParam(name = "ticket") String ticket, @WebParam(name = "ip") String ip,
			@WebParam(name = "deviceId") String deviceId, @WebParam(name = "extra") Extra[] extra)
		{
			return record("resolveTicket " + category + " " + date + " " + type + " " + severity + " " + ticket + " " + ip
				+ " " + deviceId + " " + Arrays.toString(extra), "OK");
		}
	}

	private String record(String call, String answer)
	{
		calls.add(call + " -> " + answer);
		System.out.println("ticket service stand-in: " + call + " -> " + answer);
		return answer;
	}
}
