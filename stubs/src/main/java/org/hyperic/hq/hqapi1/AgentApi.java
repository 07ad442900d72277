/*
 * Stand-in replacement of Hyperic's HQApi client, written for this project's runs and tests: only
 * the members the project calls (see HQApi for the protocol).
 */
package org.hyperic.hq.hqapi1;

import java.io.IOException;

import org.hyperic.hq.hqapi1.types.AgentResponse;
import org.hyperic.hq.hqapi1.types.AgentsResponse;
import org.w3c.dom.Element;

public class AgentApi
{
	private final HQApi api;

	AgentApi(HQApi api)
	{
		this.api = api;
	}

	public AgentsResponse getAgents() throws IOException
	{
		AgentsResponse response = new AgentsResponse();
		Element root = api.call("GET", "agents", response);
		for (Element agent : HQApi.children(root, "agent"))
			response.getAgent().add(HQApi.toAgent(agent));
		return response;
	}

	public AgentResponse getAgent(String address, int port) throws IOException
	{
		AgentResponse response = new AgentResponse();
		Element agent = HQApi.child(api.call("GET", "agent", response, "address", address, "port", port), "agent");
		if (agent != null)
			response.setAgent(HQApi.toAgent(agent));
		return response;
	}
}
