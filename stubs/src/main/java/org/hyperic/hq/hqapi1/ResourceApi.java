/*
 * Stand-in replacement of Hyperic's HQApi client, written for this project's runs and tests: only
 * the members the project calls (see HQApi for the protocol).
 */
package org.hyperic.hq.hqapi1;

import java.io.IOException;

import org.hyperic.hq.hqapi1.types.Agent;
import org.hyperic.hq.hqapi1.types.ResourceResponse;
import org.hyperic.hq.hqapi1.types.ResourcesResponse;
import org.w3c.dom.Element;

public class ResourceApi
{
	private final HQApi api;

	ResourceApi(HQApi api)
	{
		this.api = api;
	}

	/**
	 * Returns the platforms the agent serves; with children, each holds its servers and they
	 * their services. Verbose details are not served by the stand-in.
	 */
	public ResourcesResponse getResources(Agent agent, boolean verbose, boolean children) throws IOException
	{
		ResourcesResponse response = new ResourcesResponse();
		Element root = api.call("GET", "resources", response, "agentId", agent.getId(), "children", children);
		for (Element resource : HQApi.children(root, "resource"))
			response.getResource().add(HQApi.toResource(resource));
		return response;
	}

	public ResourceResponse getResource(int id, boolean verbose, boolean children) throws IOException
	{
		ResourceResponse response = new ResourceResponse();
		// As in getResources, verbose is ignored here, while Hyperic's client passes it on to the
		// server.
		Element resource = HQApi.child(api.call("GET", "resource", response, "id", id, "children", children), "resource");
		if (resource != null)
			response.setResource(HQApi.toResource(resource));
		return response;
	}
}
