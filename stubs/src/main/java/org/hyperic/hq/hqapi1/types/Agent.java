/*
 * Stand-in replacement of Hyperic's HQApi client type, written for this project's runs and tests:
 * only the members the project calls, filled from the XML the HQ server stand-in sends.
 */
package org.hyperic.hq.hqapi1.types;

public class Agent
{
	private Integer id;
	private String address;

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}
}
