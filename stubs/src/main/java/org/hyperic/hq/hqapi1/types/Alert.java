/*
 * Stand-in replacement of Hyperic's HQApi client type, written for this project's runs and tests:
 * only the members the project calls, filled from the XML the HQ server stand-in sends.
 */
package org.hyperic.hq.hqapi1.types;

public class Alert
{
	private int id;
	private int resourceId;
	private String name;
	private String reason;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getResourceId()
	{
		return resourceId;
	}

	public void setResourceId(int resourceId)
	{
		this.resourceId = resourceId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getReason()
	{
		return reason;
	}

	public void setReason(String reason)
	{
		this.reason = reason;
	}
}
