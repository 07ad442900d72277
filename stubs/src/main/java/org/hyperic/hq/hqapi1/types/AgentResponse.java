/*
 * Stand-in replacement of Hyperic's HQApi client type, written for this project's runs and tests:
 * only the members the project calls, filled from the XML the HQ server stand-in sends.
 */
package org.hyperic.hq.hqapi1.types;

public class AgentResponse extends Response
{
	private Agent agent;

	public Agent getAgent()
	{
		return agent;
	}

	public void setAgent(Agent agent)
	{
		this.agent = agent;
	}
}
