/*
 * Stand-in replacement of Hyperic's HQApi client, written for this project's runs and tests: only
 * the members the project calls. It talks to the HQ server stand-in
 * (com.melraro.nms.stubs.hyperic.HqServerStandIn) over HTTP with basic authentication:
 * GET or POST /hqapi1/<operation>?<parameters>, answered by an XML document
 * <response status="SUCCESS|FAILURE"> that holds the requested elements or an
 * <error code=".." reason=".."/>.
 */
package org.hyperic.hq.hqapi1;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.hyperic.hq.hqapi1.types.Agent;
import org.hyperic.hq.hqapi1.types.Resource;
import org.hyperic.hq.hqapi1.types.ResourcePrototype;
import org.hyperic.hq.hqapi1.types.Response;
import org.hyperic.hq.hqapi1.types.ResponseStatus;
import org.hyperic.hq.hqapi1.types.ServiceError;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sends each request as an HTTP GET or POST to baseUrl plus the operation name, with the
 * name-value pairs as a URL-encoded query string and a Basic Authorization header built once in
 * the constructor; a non-200 status or an unparsable reply becomes an IOException. The reply
 * root's status attribute and optional error element are copied into the caller's Response before
 * the root is returned, and the operation classes read their elements from it through children,
 * child and the to* helpers.
 */
public class HQApi
{
	private final String baseUrl;
	private final String authorization;

	public HQApi(String host, int port, boolean secure, String user, String password)
	{
		baseUrl = (secure ? "https" : "http") + "://" + host + ":" + port + "/hqapi1/";
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	public AgentApi getAgentApi()
	{
		return new AgentApi(this);
	}

	public ResourceApi getResourceApi()
	{
		return new ResourceApi(this);
	}

	public AlertApi getAlertApi()
	{
		return new AlertApi(this);
	}

	public MetricApi getMetricApi()
	{
		return new MetricApi(this);
	}

	public MetricDataApi getMetricDataApi()
	{
		return new MetricDataApi(this);
	}

	/**
	 * Sends one request, sets the response's status (and error) and returns the reply's root
	 * element. The parameters are given as name, value pairs.
	 */
	Element call(String method, String operation, Response response, Object... parameters) throws IOException
	{
		StringBuilder url = new StringBuilder(baseUrl).append(operation);
		for (int i = 0; i < parameters.length; i += 2)
			url.append(i == 0 ? '?' : '&').append(parameters[i]).append('=').append(encode(String.valueOf(parameters[i + 1])));
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		try
		{
			connection.setRequestMethod(method);
			connection.setRequestProperty("Authorization", authorization);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HQ server answered " + code + " for " + operation);
			Element root;
			try (InputStream in = connection.getInputStream())
			{
				root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new IOException("unreadable reply from HQ server for " + operation, e);
			}
			response.setStatus(ResponseStatus.valueOf(root.getAttribute("status")));
			Element error = child(root, "error");
			if (error != null)
			{
				ServiceError serviceError = new ServiceError();
				serviceError.setErrorCode(error.getAttribute("code"));
				serviceError.setReasonText(error.getAttribute("reason"));
				response.setError(serviceError);
			}
			return root;
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static String encode(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static Element child(Element parent, String name)
	{
		List<Element> children = children(parent, name);
		return children.isEmpty() ? null : children.get(0);
	}

	static List<Element> children(Element parent, String name)
	{
		List<Element> children = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && name.equals(node.getNodeName()))
				children.add((Element) node);
		return children;
	}

	static Integer toInteger(String value)
	{
		return value.isEmpty() ? null : Integer.valueOf(value);
	}

	static Agent toAgent(Element element)
	{
		Agent agent = new Agent();
		agent.setId(toInteger(element.getAttribute("id")));
		agent.setAddress(element.getAttribute("address"));
		return agent;
	}

	static Resource toResource(Element element)
	{
		Resource resource = new Resource();
		resource.setId(toInteger(element.getAttribute("id")));
		resource.setInstanceId(toInteger(element.getAttribute("instanceId")));
		resource.setName(element.getAttribute("name"));
		ResourcePrototype prototype = new ResourcePrototype();
		prototype.setName(element.getAttribute("prototype"));
		resource.setResourcePrototype(prototype);
		for (Element child : children(element, "resource"))
			resource.getResource().add(toResource(child));
		return resource;
	}
}
