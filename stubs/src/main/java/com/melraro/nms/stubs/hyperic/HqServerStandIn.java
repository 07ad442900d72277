/*
 * Stand-in of the Hyperic HQ server, for this project's runs and tests. It answers the stand-in
 * HQApi client (org.hyperic.hq.hqapi1) on loopback only, serving the agents, resources, metrics
 * and alerts of an XML data file (see hyperic/hq-data.xml) and recording the alerts it is asked
 * to fix: they are marked fixed, printed on standard output and kept in getFixedAlertIds().
 *
 * Run: java -cp stubs/target/classes com.melraro.nms.stubs.hyperic.HqServerStandIn PORT DATA_FILE
 */
package com.melraro.nms.stubs.hyperic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HqServerStandIn
{
	private static final String PATH = "/hqapi1/";

	private final Document data;
	private final HttpServer server;
	private final List<Integer> fixedAlertIds = new CopyOnWriteArrayList<>();

	/** Loads the data file and binds to the loopback port (0 picks a free one). */
	public HqServerStandIn(int port, File dataFile) throws Exception
	{
		data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// the default executor serves one request at a time, so the data needs no locking
		server.createContext(PATH, this::handle);
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 2)
		{
			System.err.println("usage: HqServerStandIn PORT DATA_FILE");
			System.exit(2);
		}
		HqServerStandIn standIn = new HqServerStandIn(Integer.parseInt(args[0]), new File(args[1]));
		standIn.start();
		System.out.println("HQ server stand-in listening on 127.0.0.1:" + standIn.getPort());
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public List<Integer> getFixedAlertIds()
	{
		return fixedAlertIds;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String operation = exchange.getRequestURI().getPath().substring(PATH.length());
			Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery());
			Document reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = reply.createElement("response");
			reply.appendChild(root);
			String failure = authorized(exchange) ? answer(operation, parameters, root) : "LoginFailure:wrong user or password";
			if (failure == null)
				root.setAttribute("status", "SUCCESS");
			else
			{
				while (root.getFirstChild() != null)
					root.removeChild(root.getFirstChild());
				root.setAttribute("status", "FAILURE");
				Element error = reply.createElement("error");
				error.setAttribute("code", failure.substring(0, failure.indexOf(':')));
				error.setAttribute("reason", failure.substring(failure.indexOf(':') + 1));
				root.appendChild(error);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(reply), new StreamResult(body));
			exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.size());
			try (OutputStream out = exchange.getResponseBody())
			{
				body.writeTo(out);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		}
		finally
		{
			exchange.close();
		}
	}

	private boolean authorized(HttpExchange exchange)
	{
		Element hq = data.getDocumentElement();
		if (!hq.hasAttribute("user"))
			return true;
		String expected = "Basic " + Base64.getEncoder().encodeToString(
				(hq.getAttribute("user") + ":" + hq.getAttribute("password")).getBytes(StandardCharsets.UTF_8));
		return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
	}

	/** Fills the reply and returns null, or returns "code:reason" of a failure. */
	private String answer(String operation, Map<String, String> parameters, Element reply)
	{
		boolean children = Boolean.parseBoolean(parameters.get("children"));
		switch (operation)
		{
			case "agents":
				for (Element agent : elements("agent"))
					reply.appendChild(copy(agent, reply.getOwnerDocument(), false));
				return null;
			case "agent":
				for (Element agent : elements("agent"))
					if (agent.getAttribute("address").equals(parameters.get("address")) && agent.getAttribute("port").equals(parameters.get("port")))
					{
						reply.appendChild(copy(agent, reply.getOwnerDocument(), false));
						return null;
					}
				return "ObjectNotFound:no agent at " + parameters.get("address") + ":" + parameters.get("port");
			case "resources":
			{
				Element agent = find("agent", parameters.get("agentId"));
				if (agent == null)
					return "ObjectNotFound:no agent " + parameters.get("agentId");
				for (Element platform : children(agent, "resource"))
					reply.appendChild(copy(platform, reply.getOwnerDocument(), children));
				return null;
			}
			case "resource":
			{
				Element resource = find("resource", parameters.get("id"));
				if (resource == null)
					return "ObjectNotFound:no resource " + parameters.get("id");
				reply.appendChild(copy(resource, reply.getOwnerDocument(), children));
				return null;
			}
			case "metrics":
			{
				Element resource = find("resource", parameters.get("resourceId"));
				if (resource == null)
					return "ObjectNotFound:no resource " + parameters.get("resourceId");
				boolean enabledOnly = Boolean.parseBoolean(parameters.get("enabled"));
				for (Element metric : children(resource, "metric"))
					if (!enabledOnly || !"false".equals(metric.getAttribute("enabled")))
					{
						Element copy = reply.getOwnerDocument().createElement("metric");
						copy.setAttribute("id", metric.getAttribute("id"));
						copy.setAttribute("name", metric.getAttribute("name"));
						reply.appendChild(copy);
					}
				return null;
			}
			case "metricData":
			{
				// Only metricId is read here, so any time range in the request is ignored. The
				// reply is always one data point stamped with the current time and holding the
				// metric's fixed value attribute, whereas the HQ server answers from the
				// measurements it has stored for the range asked.
				Element metric = find("metric", parameters.get("metricId"));
				if (metric == null)
					return "ObjectNotFound:no metric " + parameters.get("metricId");
				Element dataPoint = reply.getOwnerDocument().createElement("dataPoint");
				dataPoint.setAttribute("timestamp", String.valueOf(System.currentTimeMillis()));
				dataPoint.setAttribute("value", metric.getAttribute("value"));
				reply.appendChild(dataPoint);
				return null;
			}
			case "alerts":
			{
				long begin = Long.parseLong(parameters.get("begin"));
				long end = Long.parseLong(parameters.get("end"));
				int count = Integer.parseInt(parameters.get("count"));
				int severity = Integer.parseInt(parameters.get("severity"));
				boolean inEscalation = Boolean.parseBoolean(parameters.get("inEscalation"));
				boolean notFixed = Boolean.parseBoolean(parameters.get("notFixed"));
				for (Element alert : elements("alert"))
				{
					long ctime = alert.hasAttribute("ctime") ? Long.parseLong(alert.getAttribute("ctime")) : 0L;
					int alertSeverity = alert.hasAttribute("severity") ? Integer.parseInt(alert.getAttribute("severity")) : 2;
					if (count > 0 && ctime >= begin && ctime <= end && alertSeverity >= severity
							&& (!inEscalation || "true".equals(alert.getAttribute("inEscalation")))
							&& (!notFixed || !"true".equals(alert.getAttribute("fixed"))))
					{
						reply.appendChild(copy(alert, reply.getOwnerDocument(), false));
						count--;
					}
				}
				return null;
			}
			case "fixAlert":
			{
				Element alert = find("alert", parameters.get("id"));
				if (alert == null)
					return "ObjectNotFound:no alert " + parameters.get("id");
				alert.setAttribute("fixed", "true");
				fixedAlertIds.add(Integer.valueOf(alert.getAttribute("id")));
				System.out.println("HQ server stand-in: alert " + alert.getAttribute("id") + " fixed");
				reply.appendChild(copy(alert, reply.getOwnerDocument(), false));
				return null;
			}
			default:
				return "NotSupported:unknown operation " + operation;
		}
	}

	/** Copies the element's attributes, and its child resources when children is true. */
	private static Element copy(Element source, Document target, boolean children)
	{
		Element copy = target.createElement(source.getNodeName());
		NamedNodeMap attributes = source.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			copy.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		if (children)
			for (Element child : children(source, "resource"))
				copy.appendChild(copy(child, target, true));
		return copy;
	}

	private List<Element> elements(String name)
	{
		List<Element> elements = new ArrayList<>();
		NodeList nodes = data.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++)
			elements.add((Element) nodes.item(i));
		return elements;
	}

	private Element find(String name, String id)
	{
		for (Element element : elements(name))
			if (element.getAttribute("id").equals(id))
				return element;
		return null;
	}

	private static List<Element> children(Element parent, String name)
	{
		List<Element> children = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && name.equals(node.getNodeName()))
				children.add((Element) node);
		return children;
	}

	private static Map<String, String> parameters(String query) throws IOException
	{
		Map<String, String> parameters = new HashMap<>();
		if (query != null)
			for (String pair : query.split("&"))
			{
				int i = pair.indexOf('=');
				if (i > 0)
					parameters.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		return parameters;
	}
}
