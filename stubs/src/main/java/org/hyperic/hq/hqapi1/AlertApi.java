/*
 * Stand-in replacement of Hyperic's HQApi client, written for this project's runs and tests: only
 * the members the project calls (see HQApi for the protocol).
 */
package org.hyperic.hq.hqapi1;

import java.io.IOException;

import org.hyperic.hq.hqapi1.types.Alert;
import org.hyperic.hq.hqapi1.types.AlertResponse;
import org.hyperic.hq.hqapi1.types.AlertsResponse;
import org.w3c.dom.Element;

public class AlertApi
{
	private final HQApi api;

	AlertApi(HQApi api)
	{
		this.api = api;
	}

	/**
	 * Returns up to count alerts raised between begin and end (ms) with at least the given
	 * severity; inEscalation keeps only escalating alerts, notFixed only the unfixed ones.
	 */
	public AlertsResponse findAlerts(long begin, long end, int count, int severity, boolean inEscalation, boolean notFixed) throws IOException
	{
		AlertsResponse response = new AlertsResponse();
		Element root = api.call("GET", "alerts", response, "begin", begin, "end", end, "count", count,
				"severity", severity, "inEscalation", inEscalation, "notFixed", notFixed);
		for (Element alert : HQApi.children(root, "alert"))
			response.getAlert().add(toAlert(alert));
		return response;
	}

	public AlertResponse fixAlert(int id) throws IOException
	{
		AlertResponse response = new AlertResponse();
		Element alert = HQApi.child(api.call("POST", "fixAlert", response, "id", id), "alert");
		if (alert != null)
			response.setAlert(toAlert(alert));
		return response;
	}

	private static Alert toAlert(Element element)
	{
		Alert alert = new Alert();
		alert.setId(Integer.parseInt(element.getAttribute("id")));
		alert.setResourceId(Integer.parseInt(element.getAttribute("resourceId")));
		alert.setName(element.getAttribute("name"));
		alert.setReason(element.getAttribute("reason"));
		return alert;
	}
}
