/*
 * Stand-in replacement of Hyperic's HQApi client, written for this project's runs and tests: only
 * the members the project calls (see HQApi for the protocol).
 */
package org.hyperic.hq.hqapi1;

import java.io.IOException;

import org.hyperic.hq.hqapi1.types.Metric;
import org.hyperic.hq.hqapi1.types.MetricsResponse;
import org.hyperic.hq.hqapi1.types.Resource;
import org.w3c.dom.Element;

public class MetricApi
{
	private final HQApi api;

	MetricApi(HQApi api)
	{
		this.api = api;
	}

	/** Returns the resource's metrics; enabled keeps only the enabled ones. */
	public MetricsResponse getMetrics(Resource resource, boolean enabled) throws IOException
	{
		MetricsResponse response = new MetricsResponse();
		Element root = api.call("GET", "metrics", response, "resourceId", resource.getId(), "enabled", enabled);
		for (Element element : HQApi.children(root, "metric"))
		{
			Metric metric = new Metric();
			metric.setId(HQApi.toInteger(element.getAttribute("id")));
			metric.setName(element.getAttribute("name"));
			response.getMetric().add(metric);
		}
		return response;
	}
}
