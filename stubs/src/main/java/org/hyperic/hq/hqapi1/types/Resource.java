/*
 * Stand-in replacement of Hyperic's HQApi client type, written for this project's runs and tests:
 * only the members the project calls, filled from the XML the HQ server stand-in sends.
 */
package org.hyperic.hq.hqapi1.types;

import java.util.ArrayList;
import java.util.List;

public class Resource
{
	private Integer id;
	private Integer instanceId;
	private String name;
	private ResourcePrototype resourcePrototype;
	private final List<Resource> resource = new ArrayList<>();

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public Integer getInstanceId()
	{
		return instanceId;
	}

	public void setInstanceId(Integer instanceId)
	{
		this.instanceId = instanceId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public ResourcePrototype getResourcePrototype()
	{
		return resourcePrototype;
	}

	public void setResourcePrototype(ResourcePrototype resourcePrototype)
	{
		this.resourcePrototype = resourcePrototype;
	}

	/** The child resources (a platform's servers, a server's services). */
	public List<Resource> getResource()
	{
		return resource;
	}
}
