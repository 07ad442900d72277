/*
 * Stand-in of a project's ticketing web service (the port types GdcPortType and
 * PerformancePortType of the server's webservice/alertTicket, on one SOAP port), for this
 * project's runs and tests. It serves on loopback only, answers sumar as the server's test
 * expects, hands out ticket numbers from 1001 on, and records every call it gets: printed on
 * standard output and kept in getCalls(), e.g. "crearIncidente 127.0.0.1 2020-01-02 03:04:05 -> 1001".
 * A project's ticket URL points at http://127.0.0.1:PORT/ticket?wsdl.
 *
 * Run: java -cp <stubs and the JAX-WS runtime> com.melraro.nms.stubs.ticket.TicketServiceStandIn PORT
 */
package com.melraro.nms.stubs.ticket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.Endpoint;

@WebService(serviceName = "webservice", portName = "webservicePort", targetNamespace = "urn:webservice")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class TicketServiceStandIn
{
	private final List<String> calls = new CopyOnWriteArrayList<>();
	private final AtomicInteger nextTicket = new AtomicInteger(1001);
	private Endpoint endpoint;

	public static void main(String[] args)
	{
		new TicketServiceStandIn().start(Integer.parseInt(args[0]));
		System.out.println("ticket service stand-in on http://127.0.0.1:" + args[0] + "/ticket?wsdl");
	}

	/** Publishes the service on http://127.0.0.1:PORT/ticket. */
	@WebMethod(exclude = true)
	public TicketServiceStandIn start(int port)
	{
		endpoint = Endpoint.publish("http://127.0.0.1:" + port + "/ticket", this);
		return this;
	}

	@WebMethod(exclude = true)
	public void stop()
	{
		endpoint.stop();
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

	private String record(String call, String answer)
	{
		calls.add(call + " -> " + answer);
		System.out.println("ticket service stand-in: " + call + " -> " + answer);
		return answer;
	}
}
