/*
 * Stand-in replacement of Hyperic's HQApi client, written for this project's runs and tests: only
 * the members the project calls (see HQApi for the protocol).
 */
package org.hyperic.hq.hqapi1;

import java.io.IOException;

import org.hyperic.hq.hqapi1.types.DataPoint;
import org.hyperic.hq.hqapi1.types.LastMetricData;
import org.hyperic.hq.hqapi1.types.LastMetricDataResponse;
import org.hyperic.hq.hqapi1.types.Metric;
import org.w3c.dom.Element;

public class MetricDataApi
{
	private final HQApi api;

	MetricDataApi(HQApi api)
	{
		this.api = api;
	}

	/** Returns the metric's last collected value. */
	public LastMetricDataResponse getData(Metric metric) throws IOException
	{
		LastMetricDataResponse response = new LastMetricDataResponse();
		Element dataPoint = HQApi.child(api.call("GET", "metricData", response, "metricId", metric.getId()), "dataPoint");
		if (dataPoint != null)
		{
			DataPoint point = new DataPoint();
			point.setValue(Double.parseDouble(dataPoint.getAttribute("value")));
			LastMetricData data = new LastMetricData();
			data.setDataPoint(point);
			response.setLastMetricData(data);
		}
		return response;
	}
}
