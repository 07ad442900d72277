/*
 * Stand-in replacement of Hyperic's HQApi client type, written for this project's runs and tests:
 * only the members the project calls, filled from the XML the HQ server stand-in sends.
 */
package org.hyperic.hq.hqapi1.types;

public class ResourceResponse extends Response
{
	private Resource resource;

	public Resource getResource()
	{
		return resource;
	}

	public void setResource(Resource resource)
	{
		this.resource = resource;
	}
}
