/*
 * A TimerTask that closes tickets for DeviceDown alerts returned by the Alert.findToCloseTicket
 * query, using a cutoff 15 minutes in the past. Each alert is passed with its device to the
 * TicketCommitter. When ConnectionAgent does not know the device, the alert's ticket is marked as
 * closed directly instead. entityService and ticketCommitter must both be set before the task
 * first runs.
 */
package com.melraro.nms.server.agent.connection;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.Device;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.agent.ConnectionAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets all device with a DeviceDown alerts that have been reachable for over 15 minutes. 
 */
public class CloseTicketTask extends TimerTask {

	private static final Logger log = LoggerFactory.getLogger( CloseTicketTask.class );
	// Ticket will not be closed if device reachability has not been present for this amount of time   
	public static final int REACHABLE_REQUIRED_MINUTES = 15;

	private EntityServiceLocal entityService;
	private TicketCommitter ticketCommitter;

	public void setEntityService(EntityServiceLocal entityService) {
		this.entityService = entityService;
	}

	public void setTicketCommitter(TicketCommitter ticketCommitter) {
		this.ticketCommitter = ticketCommitter;
	}

	@Override
	public void run() {
		Map<String, Object> parameters;
		List<Alert> alertList;

		log.debug( "start CloseTicketTask" );
		parameters = new HashMap<String, Object>( MapUtil.getSize( 2 ) );
		parameters.put( "type", Alert.Type.DeviceDown );
		// The cutoff is now minus 15 × 60000 = 900000 ms.
		parameters.put( "endTime", System.currentTimeMillis() - ( REACHABLE_REQUIRED_MINUTES * 60000L ) );
		alertList = entityService.getEntities( "Alert.findToCloseTicket", parameters, true, true );
		log.debug( "CloseTicketTask found {} alerts", alertList );
		for (Alert alert : alertList) {
			try {
				Device device = getDevice(alert.getDeviceId());
				if ( device != null ) {
					// An alert that ends before it began is rejected. The throw is caught below
					// and logged, and no ticket is closed for that alert.
					if (alert.getEnd() < alert.getBegin()) {
						throw new IllegalArgumentException(
								"end < Begin end=" + alert.getEnd() + " begin=" + alert.getBegin());
					}
					ticketCommitter.close(device, alert);
				} else {
					log.error( "imposible close Ticket {} for Alert {}", alert.getTicketId(), alert.getId() );
					// Sets ticketClosed without going through the committer.
					alert = (Alert) entityService.lupdate( getClass().getName(), alert, Alert.Prop.ticketClosed, true );
				}
			} catch ( Exception e ) {
				// Catching per alert lets the remaining alerts be processed after one fails.
				log.error( "Exception with alert {} e={}", alert, e );
			}
		}
		log.debug( "finish CloseTicketTask" );
	}

	
	private Device getDevice(long deviceId) {
		// Looks the device up through the ConnectionAgent singleton; null means the device is
		// unknown there.
		return ConnectionAgent.getInstance().getDevice(deviceId);
	}
}
