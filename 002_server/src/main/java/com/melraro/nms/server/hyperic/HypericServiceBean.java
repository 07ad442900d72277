/*
 * Stateless EJB that queries a Hyperic HQ server through HQApi, building a new HQApi client from
 * the connection data on every call. getServers finds the device's Hyperic agent and maps the
 * agent's platform tree to DeviceResource entries. getOpenedAlerts lists alerts, and
 * closeAvailabilityAlert fixes an alert once the resource's Availability metric reports a positive
 * value. Every non-success response that is checked, except in closeAvailabilityAlert, becomes an
 * EJBException through throwException.
 */
package com.melraro.nms.server.hyperic;

import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Property;
import com.melraro.nms.server.EntityServiceLocal;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.hyperic.hq.hqapi1.AgentApi;
import org.hyperic.hq.hqapi1.AlertApi;
import org.hyperic.hq.hqapi1.HQApi;
import org.hyperic.hq.hqapi1.ResourceApi;
import org.hyperic.hq.hqapi1.types.Agent;
import org.hyperic.hq.hqapi1.types.AgentResponse;
import org.hyperic.hq.hqapi1.types.AgentsResponse;
import org.hyperic.hq.hqapi1.types.Alert;
import org.hyperic.hq.hqapi1.types.AlertResponse;
import org.hyperic.hq.hqapi1.types.AlertsResponse;
import org.hyperic.hq.hqapi1.types.LastMetricData;
import org.hyperic.hq.hqapi1.types.LastMetricDataResponse;
import org.hyperic.hq.hqapi1.types.Metric;
import org.hyperic.hq.hqapi1.types.MetricsResponse;
import org.hyperic.hq.hqapi1.types.Resource;
import org.hyperic.hq.hqapi1.types.ResourceResponse;
import org.hyperic.hq.hqapi1.types.ResourcesResponse;
import org.hyperic.hq.hqapi1.types.Response;
import org.hyperic.hq.hqapi1.types.ResponseStatus;
import org.hyperic.hq.hqapi1.types.ServiceError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless

@TransactionAttribute(TransactionAttributeType.SUPPORTS)

@EJB(name = "HypericServiceLocal", beanInterface = HypericServiceLocal.class)
public class HypericServiceBean implements HypericServiceRemote, HypericServiceLocal
{
	private static final Logger log = LoggerFactory.getLogger(HypericServiceBean.class);
	
	@EJB(beanInterface = EntityServiceLocal.class)
	private EntityServiceLocal entityService;
	
	
	@Override
	public List<DeviceResource> getServers(Device device) throws IOException
	{
		List<DeviceResource> resources = new LinkedList<>();
		
		String address = Property.toString(device.getProperty("hyperic.server.address"), "");
		int port = Property.toInt(device.getProperty("hyperic.server.port"), 0);
		String user = Property.toString(device.getProperty("hyperic.server.user"), "");
		String password = Property.toString(device.getProperty("hyperic.server.password"), "");
		HQApi api = new HQApi(address, port, false, user, password);
		AgentApi agentApi = api.getAgentApi();

		String agentAddress = Property.toString(device.getProperty("hyperic.agent.address"), null);
		int agentPort = Property.toInt(device.getProperty("hyperic.agent.port"), 0);
		
		Agent agent = null;
		if (agentAddress == null || agentPort <= 0)
		{
			// no explicit agent endpoint: look the agent up by address among all agents
			AgentsResponse agentsResponse = agentApi.getAgents();
			if (ResponseStatus.SUCCESS == agentsResponse.getStatus())
			{
				List<Agent> agents = agentsResponse.getAgent();
				agentAddress = agentAddress == null ? device.getIp() : agentAddress;
				for (Agent _agent : agents)
					if (agentAddress.equals(_agent.getAddress()))
					{
						agent = _agent;
						break;
					}
			}
			else
				throwException(agentsResponse, agentsResponse.getError());
		}
		else
		{
			AgentResponse agentResponse = agentApi.getAgent(agentAddress, agentPort);
			if (ResponseStatus.SUCCESS == agentResponse.getStatus())
				agent = agentResponse.getAgent();
			else
				throwException(agentResponse, agentResponse.getError());
		}
		
		if (agent != null)
		{
			ResourceApi resourceApi = api.getResourceApi();
			ResourcesResponse resourcesResponse = resourceApi.getResources(agent, false, true);
			if (ResponseStatus.SUCCESS == resourcesResponse.getStatus())
			{
				// retrieve platforms
				List<Resource> platforms = resourcesResponse.getResource();
				// Resources come back as a tree of platforms, their servers and the servers'
				// services; the platforms themselves are not added to the result.
				for (Resource platform : platforms)
				{
					// retrieve servers
					List<Resource> servers = platform.getResource();
					for (Resource server : servers)
					{
						// The resource id is built as "id.instanceId", e.g. server id 10001 with
						// instance 5 gives "10001.5"; servers are created with 2 as the third
						// constructor argument and services with 3.
						DeviceResource serverResource = new DeviceResource(server.getId()+"."+server.getInstanceId(), 
								server.getName(), 
								2, 
								DeviceResource.Type.HYPERIC_SERVER);
						serverResource.setAlias(server.getResourcePrototype().getName());
						resources.add(serverResource);
						
						// retrieve services
						List<Resource> services = server.getResource();
						for (Resource service : services)
						{
							DeviceResource serviceResource = new DeviceResource(service.getId() + "." + service.getInstanceId(),
									service.getName(),
									3,
									DeviceResource.Type.HYPERIC_SERVICE);
							serviceResource.setAlias(service.getResourcePrototype().getName());
							resources.add(serviceResource);
						}
					}
				}
			}
			else
				throwException(resourcesResponse, resourcesResponse.getError());
		}

		return resources;
	}


	@Override
	public List<DeviceResource> getServers(long deviceId) throws IOException
	{
		return getServers(entityService.getEntity(Device.class, deviceId, true));
	}
	
	
	@Override
	public List<Alert> getOpenedAlerts(String address, int port, String user, String password) throws IOException
	{
		HQApi api = new HQApi(address, port, false, user, password);
		AlertApi alertApi = api.getAlertApi();
		// Queries alerts from time 0 up to now, capped at 1000000 results.
		AlertsResponse alertsResponse = alertApi.findAlerts(0L, System.currentTimeMillis(), 1000000, 1, false, true);
		if (ResponseStatus.SUCCESS == alertsResponse.getStatus())
			return alertsResponse.getAlert();
		else
			throwException(alertsResponse, alertsResponse.getError());
		// throwException always throws, so this return is only reached by the compiler's analysis.
		return null;
	}

	@Override
	public boolean closeAvailabilityAlert(String address, int port, String user, String password, int resourceId, int alertId) throws IOException
	{
		HQApi api = new HQApi(address, port, false, user, password);

		// retrieve resource that has been obtained from alert
		ResourceApi resourceApi = api.getResourceApi();
		ResourceResponse resourceResponse = resourceApi.getResource(resourceId, false, false);
		if (ResponseStatus.SUCCESS == resourceResponse.getStatus())
		{
			Resource resource = resourceResponse.getResource();

			// retrieve list of all metrics associated with concrete resource
			MetricsResponse metricsResponse = api.getMetricApi().getMetrics(resource, true);
			if (ResponseStatus.SUCCESS == metricsResponse.getStatus())
			{
				List<Metric> metrics = metricsResponse.getMetric();
				for (Metric metric : metrics)
					// find metric that has such name
					if (metric.getName().equals("Availability"))
					{
						LastMetricDataResponse lastMetricDataResponse = api.getMetricDataApi().getData(metric);
						LastMetricData lastMetricData = lastMetricDataResponse.getLastMetricData();
						// get only integer value
						int availability = ResponseStatus.SUCCESS != lastMetricDataResponse.getStatus() || lastMetricData == null
								|| lastMetricData.getDataPoint() == null ? 0 : (int) lastMetricData.getDataPoint().getValue();
						// close Availability alerts only if it is > 0, i.e. system in up state
						if (availability > 0)
						{
							// fix alert
							AlertResponse alertResponse = api.getAlertApi().fixAlert(alertId);
							if (ResponseStatus.SUCCESS == alertResponse.getStatus())
								return true;
						}
						// Only the first metric named Availability is examined, whether or not the
						// alert was fixed.
						break;
					}
			}
		}
		// Failures in this method yield false rather than an exception: a failed resource or
		// metrics lookup, no Availability metric, availability of 0 or less, or an unsuccessful
		// fix.
		return false;
	}
	
	
	private void throwException(Response response, ServiceError error)
	{
		// Message format is "<errorCode> (<ResponseClass>):\n<reasonText>.".
		throw new EJBException(error.getErrorCode() +
				" (" + response.getClass().getSimpleName() + ")" +
				":\n" +
				error.getReasonText()+ ".");
	}

	public String getName()
	{
		return "HypericServiceRemote";
	}

}
