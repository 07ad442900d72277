/*
 * Periodically synchronises Hyperic alert state into DeviceResource records and NMS alerts.
 * setProperties must run first to set the period, and start then schedules this task on a daemon
 * Timer and fetches the entity and Hyperic services from ServerManager. Each run collects devices
 * owning Hyperic server or service resources and groups them by Hyperic server address and port.
 * It fetches each server's open alerts and compares, per resource, alert presence with the stored
 * hypericAlertOpened flag. On a change it raises an NMS alert and updates the flag; when both say
 * open, it asks the server to fix a recovered availability alert.
 */
package com.melraro.nms.server.hyperic;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.Pair;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.hyperic.Hyperic;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.agent.Agent;
import com.melraro.nms.server.alert.AlertManager;
import com.melraro.nms.server.alert.DeviceResourceAlertHandler;
import com.melraro.nms.server.alert.RequestTicketInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.hyperic.hq.hqapi1.types.Alert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HypericAgent extends TimerTask implements Agent, Runnable
{
	private static final Logger log = LoggerFactory.getLogger(HypericAgent.class);
	private static final String QUERY = "SELECT DEVICE_ID FROM DEVICERESOURCE WHERE RESOURCETYPE = ? GROUP BY DEVICE_ID";
	private static final String AVAILABILITY = "Availability";
	private static RequestTicketInterface ALERT_HANDLER = new DeviceResourceAlertHandler(DeviceResource.Prop.errorAlertOpened);

	// variables
	private int period;

	// instances
	private Timer timer;
	private EntityServiceLocal entityService;
	private HypericServiceLocal hypericService;

	/**
	 * @see java.util.TimerTask#run()
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void run()
	{
		// retrieve devices ids that has any dev.resources associated
		Set<Long> deviceIds = new HashSet<>();
		// Both queries bind parameter 1 to the enum ordinal; collecting into a Set makes a device
		// that owns both resource types appear once.
		deviceIds.addAll(entityService.getEntities("DeviceResource.selectDeviceIdByResourceType", Collections.singletonMap(1, DeviceResource.Type.HYPERIC_SERVER.ordinal()), true, false));
		deviceIds.addAll(entityService.getEntities("DeviceResource.selectDeviceIdByResourceType", Collections.singletonMap(1, DeviceResource.Type.HYPERIC_SERVICE.ordinal()), true, false));
		// group devices and credentials by hyperic server
		Map<Pair<String, Integer>, Pair<String, String>> servers = new HashMap<>();
		Map<Pair<String, Integer>, List<Device>> devicesByServer = new HashMap<>();
		log.info("found '{}' devices with hyperic applications", deviceIds.size());
		for (Long deviceId : deviceIds)
		{
			Device device = entityService.getEntity(Device.class, deviceId, true);
			if (Hyperic.hasAgent(device))
			{
				// Missing address or port fall back to "" and 0, so such devices all share the key
				// ("", 0).
				String address = Property.toString(device.getProperty("hyperic.server.address"), "");
				int port = Property.toInt(device.getProperty("hyperic.server.port"), 0);
				Pair<String, Integer> key = Pair.of(address, port);
				((List<Device>) MapUtil.checkKey(devicesByServer, key, LinkedList.class)).add(device);
				// Credentials are taken from the first device seen for a server; later devices
				// with the same key do not change them.
				if ( ! servers.containsKey(key) )
				{
					String user = device.getProperty("hyperic.server.user").getValue();
					String password = device.getProperty("hyperic.server.password").getValue();
					servers.put(key, Pair.of(user, password));
				}
			}
		}
		for (Map.Entry<Pair<String, Integer>, Pair<String, String>> entry : servers.entrySet())
		{
			Pair<String, Integer> key = entry.getKey();
			Pair<String, String> value = entry.getValue();

			// The try is per server, so an exception from one server is logged and the loop
			// continues with the next.
			try
			{
				// retrieve opened alerts from a server
				List<Alert> openedAlerts = hypericService.getOpenedAlerts(key.getObjectA(), key.getObjectB(), value.getObjectA(), value.getObjectB());

				// group alerts by a resourceId in which they were generated
				Map<String, List<Alert>> resourceIdsWithAlert = new HashMap<>(MapUtil.getSize(openedAlerts.size()));
				for (Alert alert : openedAlerts)
				{
					// Keys are strings so they can be compared with the id that Hyperic.getId
					// derives from the resource's sub-index.
					String resourceId = String.valueOf(alert.getResourceId());
					List<Alert> alerts = resourceIdsWithAlert.get(resourceId);
					if (alerts == null)
						resourceIdsWithAlert.put(resourceId, alerts = new LinkedList<>());
					alerts.add(alert);
				}

				// retrieve list of devices and scan their resources to synchronize state of alerts
				for (Device device : devicesByServer.get(key))
					for (DeviceResource deviceResource : device.getDeviceResources())
					{
						DeviceResource.Type type = deviceResource.getResourceType();

						// analyze only hyperic resources
						if (DeviceResource.Type.HYPERIC_SERVER == type || DeviceResource.Type.HYPERIC_SERVICE == type)
						{
							// retrieve resource id to compare with $resourceId from an alert list
							String resourceId = Hyperic.getId(deviceResource.getSubIndex());

							// compare alert state in hyperic and in deviceResource
							boolean generateAlert = resourceIdsWithAlert.containsKey(resourceId);
							// Acts only when Hyperic and the stored flag disagree: alert present
							// but flag false raises an NMS alert (unless an opened HYPERIC_ALERT
							// already exists for this device and resource) and sets the flag;
							// alert gone but flag true only clears the flag.
							if (generateAlert != deviceResource.isHypericAlertOpened())
							{
								if ( generateAlert )
								{
									com.melraro.nms.model.Alert alert = AlertManager.findAlertbyInterface(com.melraro.nms.model.Alert.Type.HYPERIC_ALERT, device.getId(), deviceResource.getId());
									if ( alert == null || ! alert.isOpened() )
									{
										String message = buildMessage(deviceResource, resourceIdsWithAlert.get(resourceId));
										AlertManager.processAlert(device, generateAlert, com.melraro.nms.model.Alert.Type.HYPERIC_ALERT, null, System.currentTimeMillis(), deviceResource.getId(), ALERT_HANDLER, message);
									}
								}

								// update only if states not equals
								entityService.lupdate(getClass().getName(), DeviceResource.class, deviceResource.getId(), DeviceResource.Prop.hypericAlertOpened, generateAlert);
							}
							else if (deviceResource.isHypericAlertOpened())
							{
								// analyze only opened alerts that are generated on Availability metric
								List<Alert> alerts = resourceIdsWithAlert.get(resourceId);
								// A fix is attempted only when the resource has exactly one open
								// alert; with two or more, alert stays null and nothing is closed.
								Alert alert = ((alerts != null) && (alerts.size() == 1)) ? alerts.get(0) : null;

								// The flag is cleared only after the server confirms the alert was
								// fixed, so an unsuccessful close is retried on the next run.
								if ((alert != null) && (alert.getName().contains(AVAILABILITY) || alert.getReason().contains(AVAILABILITY)))
									if (hypericService.closeAvailabilityAlert(key.getObjectA(), key.getObjectB(), value.getObjectA(), value.getObjectB(), alert.getResourceId(), alert.getId()))
										entityService.lupdate(getClass().getName(), DeviceResource.class, deviceResource.getId(), DeviceResource.Prop.hypericAlertOpened, false);
							}
						}
					}
			}
			catch (Exception e)
			{
				log.error("error while getting opened alerts for: "+key, e);
			}
		}
	}

	/**
	 * @see com.melraro.nms.server.agent.Agent#start()
	 */
	@Override
	public void start()
	{
		if (isRunning())
			throw new IllegalStateException("agent already started");
		try
		{
			timer = new Timer(getClass().getSimpleName(), true);
			// The first run comes one minute after start, after the service fields below are set.
			// A zero period, as left when setProperties was never called, makes schedule throw,
			// which is caught and followed by stop. A TimerTask can be scheduled only once, so
			// starting the same instance again fails in the same way.
			timer.schedule(this, (long) 1000 * 60, period);// one minute delay
			// set instances
			entityService = ServerManager.getInstance().getEntityService();
			hypericService = ServerManager.getInstance().getHypericService();
			log.info("agent started");
		}
		catch (Exception ex)
		{
			log.error("agent start error", ex);
			stop();
		}
	}

	/**
	 * @see com.melraro.nms.server.agent.Agent#stop()
	 */
	@Override
	public void stop()
	{
		if (!isRunning())
			throw new IllegalStateException("agent is not running");
		log.info("stopping agent...");
		// Cancelling the timer discards its scheduled runs; a nulled timer is what isRunning
		// reports as stopped.
		timer.cancel();
		timer = null;
	}

	/**
	 * @see com.melraro.nms.server.agent.Agent#isRunning()
	 */
	@Override
	public boolean isRunning()
	{
		return timer != null;
	}

	/**
	 * @see com.melraro.nms.server.agent.Agent#setProperties(java.util.Map)
	 */
	@Override
	public void setProperties(Map<String, Property> properties)
	{
		// The property is given in seconds and defaults to 60, giving a period of 60000 ms.
		period = Property.toInt(properties.get("HypericAgent.period"), 60) * 1000;
	}

	private String buildMessage(DeviceResource deviceResource, List<Alert> alerts)
	{
		// Produces the resource name followed by "<;>name<,>reason" per alert, e.g. resource "CPU"
		// with two alerts named "High load" yields "CPU<;>High load<,>" plus the first reason.
		// Duplicates are detected by searching the whole message, so a name already contained
		// anywhere in it, including in the resource name, is skipped.
		StringBuilder message = new StringBuilder(deviceResource.getName());
		for ( Alert alert : alerts )
			// do not add same-name alert twice
			if ( message.indexOf(alert.getName()) < 0 )
				message.append("<;>").append(alert.getName()).append("<,>").append(alert.getReason());
		return message.toString();
	}

}
