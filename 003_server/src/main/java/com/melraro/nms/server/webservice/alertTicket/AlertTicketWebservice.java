/*
 * Acts as the ticketing client that turns alert events into calls on two SOAP ports, one for
 * incidents and one for performance alerts. A blank WSDL URL makes both ports mock instances at
 * construction. Otherwise each port is built lazily on first use, after a reachability check of
 * the WSDL host. createTicket and resolveTicket route by category and by alert type. Category "0"
 * maps the alert type to incident calls, and category "1" maps to performance-alert calls that
 * take their arguments from the Extra items. Incident ids come back as numeric strings and are
 * parsed to ints, with 0 meaning no ticket.
 */
package com.melraro.nms.server.webservice.alertTicket;

import com.melraro.nms.model.Alert;
import com.melraro.nms.model.Project;
import com.melraro.nms.server.ProjectWebServiceManager;
import com.melraro.nms.server.alert.IpSlaTunnelDownAlertHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Timestamp;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertTicketWebservice implements WebServiceInterface {

	
	private final static Logger log = LoggerFactory.getLogger(AlertTicketWebservice.class.getName());	
	
	private GdcPortType port;
	private PerformancePortType performancePort;
	private ProjectWebServiceManager projectWebServiceManager;
	private long projectId;
	private URL wsdlURL;
	/**
	 * Both port types are looked up under the same port QName built in the static block below.
	 */
	private static QName serviceQN;
	private static QName portQN;
	static {
		String namespace = "urn:webservice";
		String serviceName = "webservice";
		String portName = "webservicePort";
		serviceQN = new QName(namespace, serviceName);
		portQN = new QName(namespace, portName);
	}
	
	/**
	 * Create a new Web Service client for alert ticketing
	 * @param wsdlURL Where to find the wsdl schema. If empty, then use MockPort instead
	 * @param projectId so we can decide whether or not to create an alert
	 * @throws MalformedURLException when wsdlURL is broken
	 */
	public AlertTicketWebservice(String wsdlURL, long projectId, ProjectWebServiceManager projectWebServiceManager) throws MalformedURLException {
		this.projectId = projectId;
		this.projectWebServiceManager = projectWebServiceManager;
		// A null or empty URL leaves wsdlURL null, and the mocks set here keep getService from
		// ever being reached.
		if ((wsdlURL == null) || (wsdlURL.isEmpty())) {
			this.port = MockGdcPort.getInstance();
			this.performancePort = MockPerformancePort.getInstance();
		} else {
			this.wsdlURL = new URL(wsdlURL);
		}
	}
	
	private javax.xml.ws.Service getService() throws UnknownHostException, IOException {
		// The host must answer a reachability probe within 3000 ms before a JAX-WS Service is
		// created. Otherwise an UnknownHostException is thrown, which the port getters catch.
		if (InetAddress.getByName(wsdlURL.getHost()).isReachable(3000)) {
			return javax.xml.ws.Service.create(wsdlURL, serviceQN);
		} else {
			// if we can't talk, throw exception.
			throw new UnknownHostException("UnreachableHost " + wsdlURL.getHost());
		}
	}

	public GdcPortType getPort() {
		// If port creation fails, the mock is returned but not stored, so the next call tries the
		// real service again.
		if (port == null) {
			try {
				port = getService().getPort(portQN, GdcPortType.class);
			} catch (Exception e) {
				log.error("error creating TicketWebService " + wsdlURL.toString(), e);
			}
			if (port == null) {
				return MockGdcPort.getInstance();
			} 
		}
			
		return port;
	}

	public PerformancePortType getPerformancePort() {
		// This follows the same lazy pattern as getPort: a failed creation returns the mock
		// without caching it, so a later call retries.
		if (performancePort == null) {
			try {
				performancePort = getService().getPort(portQN, PerformancePortType.class);
			} catch (Exception e) {
				log.error("error creating Performance TicketWebService " + wsdlURL.toString(), e);
			}
			if (performancePort == null) {
				return MockPerformancePort.getInstance();
			} 
		}

		return performancePort;
	}
	
	private int createIncident(String ipWan, long inicioAfectacion) {
		log.debug("AlertTicketWebservice.createIncident() {} {}", ipWan, inicioAfectacion);
		Project project = this.projectWebServiceManager.getProject(projectId);
		// A project id unknown to the manager returns 0 without calling the service, the same
		// value used for a failed call.
		if (project == null) {
			return 0;
		}
				
		int value = 0;
		try {
			String time = new Timestamp(inicioAfectacion).toString();
			// Timestamp.toString ends with fractional seconds after a dot; cutting at the last dot
			// leaves whole seconds for the service.
			time = time.substring(0, time.lastIndexOf('.'));
			String value1 = getPort().crearIncidente(ipWan, time);
			// A reply that is not an integer throws NumberFormatException, which the catch below
			// turns into a 0 result.
			value = Integer.parseInt(value1);
		} catch (Exception e) {
			log.error("Exception on webService crearIncidente", e);
		}

		log.debug("end AlertTicketWebservice.createIncident() {} {}", ipWan, inicioAfectacion);

		return value;
	}

	/**
	 * @param tipo
	 *            0 for main, 1 for backup, 2 for ip sla tunnel, 3 for other interfaces
	 */
	private int createIncidentInterfac(String ipWan, long inicioAfectacion, int tipo) {
		log.debug("AlertTicketWebservice.createIncidentInterfac() {} {}", ipWan, inicioAfectacion);
		Project project = this.projectWebServiceManager.getProject(projectId);
		if (project == null) {
			return 0;
		}
				
		int value = 0;
		try {
			String time = new Timestamp(inicioAfectacion).toString();
			time = time.substring(0, time.lastIndexOf('.'));
			String value1 = getPort().crearIncidenteInterface(ipWan, time, Integer.toString(tipo));
			value = Integer.parseInt(value1);
		} catch (Exception e) {
			log.error("Exception on webService crearIncidente", e);
		}

		log.debug("end AlertTicketWebservice.createIncidentInterfac() {} {}", ipWan, inicioAfectacion);

		return value;
	}

	private void resolveIncident(int idIncidenteID, String ip, long finAfectacion, String solucion) {
		log.debug("AlertTicketWebservice.resolveIncident() {} {}", idIncidenteID, ip);

		// A ticket id of 0 is the value the create methods return when nothing was created, so
		// there is nothing to resolve.
		if (idIncidenteID == 0) {
			return;
		}

		// The end time must be nonzero, and unlike creation, service errors here are not caught
		// and reach the caller.
		if (finAfectacion == 0) {
			throw new IllegalArgumentException("Fin Afectacio was 0, incidentID=" + idIncidenteID + " ip=" + ip);
		}
		String time = new Timestamp(finAfectacion).toString();
		time = time.substring(0, time.lastIndexOf('.'));

		getPort().resolverIncidente(Integer.toString(idIncidenteID), ip, time, solucion);
		log.debug("end AlertTicketWebservice.resolveIncident() {} {}", idIncidenteID, ip);

	}

	private void performanceAlertCreated(String id, String value) {
		getPerformancePort().crearAlertaPerformance(id, value);
	}
	
	private void performanceAlertClosed(String id, String value) {
		getPerformancePort().resolverAlertaPerformance(id, value);
	}
	
	@Override
	public boolean test() throws UnknownHostException {
		try {
			int result = Integer.parseInt(getPort().sumar("6", "4"));
			if (result != 10) {
				return false;
			}
		} catch (NumberFormatException nfe) {
			throw new UnknownHostException("WebServiceImp error");
		} catch (Throwable e) {
			log.debug("Error on test", e);
			return false;
		}
		return true;
	}
	
	/**
	 * This is a manual run with no project manager: it prints the test result, creates an
	 * interface incident, then opens and closes a performance alert.
	 */
	public static void main(String[] args) {
		try {
			AlertTicketWebservice webService = new AlertTicketWebservice("http://localhost:8080/WebServiceTest/webservice?wsdl", 0, null);
			System.out.println(webService.test());
			int ticketId = Integer.valueOf(webService.getPort().crearIncidenteInterface("10.20.106.123",
					String.valueOf(System.currentTimeMillis()), String.valueOf(1)));
			System.out.println("ticketId: " + ticketId);
			webService.performanceAlertCreated("10", "10");
			webService.performanceAlertClosed("10", "5");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int createTicket(String category, long date, int type, int severity, String ip, long deviceId, Extra... extra) {
		int ticket = 0;
		
		if ("0".equals(category))
		{
			int tipo = -1;
			// The type value is an ordinal into Alert.Type, so it must lie within the enum's
			// range.
			switch (Alert.Type.values()[type])
			{
			// The cases fall through deliberately: BackupInterfDown sets tipo 1 and skips both
			// checks below, MainInterfDown sets 0, and InterfaceDown sets 3, before all three
			// create an interface incident.
			case BackupInterfDown:	tipo = 1;
			case MainInterfDown:	
				if (tipo == -1)
					tipo = 0;
			case InterfaceDown:
				if (tipo == -1)
					tipo = 3;
				// For interface alerts the incident is keyed by the INTERFACE_ID extra rather than
				// by the device IP.
				ticket = createIncidentInterfac(getItemValue("INTERFACE_ID", extra), date, tipo);
				break;
			case IpSlaTunnelDown:
				 ticket = createIncidentInterfac(ip, date, 2);
				 break;
			case DeviceDown:
				ticket = createIncident(ip, date);
				break;
			// Other alert types create no incident and return 0.
			default:
			}
		}		
		else if ("1".equals(category))
			performanceAlertCreated(getItemValue("ALERT_ID", extra), getItemValue("VALUE", extra));
		return ticket;
	}
	
	@Override
	public void resolveTicket(String category, long date, int type, int severity, int ticket, String ip, long deviceId, Extra... extra) {
		if ("0".equals(category))
		{
			switch (Alert.Type.values()[type])
			{
			case BackupInterfDown:
			case MainInterfDown:
			case InterfaceDown:
				resolveIncident(ticket, ip, date, getItemValue("SOLUTION", extra));
				break;
			case IpSlaTunnelDown:
				// Tunnel alerts are resolved with a fixed root-cause text instead of a SOLUTION
				// extra.
				resolveIncident(ticket, ip, date, IpSlaTunnelDownAlertHandler.SLA_ROOT_CAUSE);
				break;
			case DeviceDown:
				resolveIncident(ticket, ip, date, getItemValue("SOLUTION", extra));
				break;
			default:
			}
		}
		else if ("1".equals(category))
			performanceAlertClosed(getItemValue("ALERT_ID", extra), getItemValue("VALUE", extra));			
	}
	
	private String getItemValue(String itemName, Extra[] extra)
	{
		// The first Extra whose name matches is returned, and an empty string is returned when no
		// name matches or the array is empty.
		for (Extra element : extra)
		{
			if ((element.name == itemName) || (element.name.equals(itemName)))
				return element.value;
		}
		
		return "";
	}

}
