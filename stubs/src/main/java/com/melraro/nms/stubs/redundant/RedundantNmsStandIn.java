/*
 * Stand-in of the redundant NMS web service (the port type RedundantPortType of the server's
 * webservice/redundant), for this project's runs and tests. It serves on loopback only at
 * http://127.0.0.1:PORT/nms/web/RedundantService, answers sumar as the client's test expects, and
 * answers getStatus("project:alias") with 1 (the redundant NMS reaches the device) for the names
 * it was given, 0 for the rest; the names asked are kept in getAsked().
 *
 * Run: java -cp <stubs and the JAX-WS runtime> com.melraro.nms.stubs.redundant.RedundantNmsStandIn PORT [project:alias ...]
 */
package com.melraro.nms.stubs.redundant;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.Endpoint;

@WebService(serviceName = "RedundantService", portName = "RedundantPort", targetNamespace = "Redundant")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class RedundantNmsStandIn
{
	private final Set<String> reached = new CopyOnWriteArraySet<>();
	private final List<String> asked = new CopyOnWriteArrayList<>();
	private Endpoint endpoint;

	public static void main(String[] args)
	{
		RedundantNmsStandIn standIn = new RedundantNmsStandIn().start(Integer.parseInt(args[0]));
		standIn.reached.addAll(Arrays.asList(args).subList(1, args.length));
		System.out.println("redundant NMS stand-in on http://127.0.0.1:" + args[0] + "/nms/web/RedundantService?wsdl");
	}

	@WebMethod(exclude = true)
	public RedundantNmsStandIn start(int port)
	{
		endpoint = Endpoint.publish("http://127.0.0.1:" + port + "/nms/web/RedundantService", this);
		return this;
	}

	@WebMethod(exclude = true)
	public void stop()
	{
		endpoint.stop();
	}

	/** The "project:alias" names this NMS reaches. */
	@WebMethod(exclude = true)
	public Set<String> getReached()
	{
		return reached;
	}

	@WebMethod(exclude = true)
	public List<String> getAsked()
	{
		return asked;
	}

	public String sumar(@WebParam(name = "a") String a, @WebParam(name = "b") String b)
	{
		return String.valueOf(Integer.parseInt(a) + Integer.parseInt(b));
	}

	public int getStatus(@WebParam(name = "device") String device)
	{
		asked.add(device);
		return reached.contains(device) ? 1 : 0;
	}
}
