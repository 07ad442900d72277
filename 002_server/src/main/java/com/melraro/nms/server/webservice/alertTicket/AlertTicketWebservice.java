/*
 * Turns alerts into incident or performance tickets on a remote SOAP service, with mock ports
 * standing in when no WSDL is given or the service cannot be reached. createTicket and
 * resolveTicket pick a private helper by category and alert type, and the helpers call either the
 * incident port or the performance port. Both ports are created lazily from the same WSDL and
 * QNames through getService, and a failed creation returns a mock for that call only. Timestamps
 * are sent as text without fractional seconds.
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
import javax.xml.ws.Service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertTicketWebservice implements WebServiceInterface {
	private static final Logger log = LoggerFactory.getLogger( AlertTicketWebservice.class.getName() );

	// Atributes
	private GdcPortType port;
	/**
	 * Null until first use when a WSDL URL was given; the constructor sets the mock directly when
	 * none was.
	 */
	private PerformancePortType performancePort;
	private ProjectWebServiceManager projectWebServiceManager;
	private long projectId;
	private URL wsdlURL;

	// QNames
	private static QName serviceQN;
	/**
	 * Shared by both port types: the same service and port names are used to look up either
	 * interface.
	 */
	private static QName portQN;
	static {
        String namespace = "urn:webservice";
        String serviceName = "webservice";
        String portName = "webservicePort";
        
        serviceQN = new QName( namespace, serviceName );
        portQN = new QName( namespace, portName );
    }

	/**
	 * Constructor
	 * @throws MalformedURLException 
	 */
	public AlertTicketWebservice( String wsdlURL, long projectId, ProjectWebServiceManager projectWebServiceManager ) throws MalformedURLException {
		this.projectId = projectId;
		this.projectWebServiceManager = projectWebServiceManager;

		// With an empty or null URL, wsdlURL stays null, but getService is never reached because
		// both ports are already set to mocks.
		if( wsdlURL != null && !wsdlURL.isEmpty() ) {
			this.wsdlURL = new URL( wsdlURL );
		}
		else {
			// no WSDL given: use the mock ports.
			this.port = MockGdcPort.getInstance();
			this.performancePort = MockPerformancePort.getInstance();
		}
	}

	private Service getService() throws UnknownHostException, IOException 
	{
		// Checks with a 3000 ms reachability probe before Service.create, so an unreachable host
		// fails fast with UnknownHostException rather than during WSDL loading.
		if (InetAddress.getByName(wsdlURL.getHost()).isReachable(3000)) {
			return Service.create( wsdlURL, serviceQN );
		}
		else {
			throw new UnknownHostException( "UnreachableHost " + wsdlURL.getHost() );
		}		
	}

	public GdcPortType getPort()
	{
		// On failure the field stays null and the mock is returned without being stored, so the
		// next call tries the real service again.
		if( port == null ) {
			try {
				port = getService().getPort( portQN, GdcPortType.class );
			} catch( Exception e ) {
				log.error( "error creating TicketWebService " + wsdlURL.toString(), e );
			}

			// if error still stands, return mock object.
			if( port == null )
				return MockGdcPort.getInstance();
		}

		return port;
	}

	public PerformancePortType getPerformancePort()
	{
		// Same lazy scheme as getPort: the mock is returned but not cached, so later calls retry
		// creation.
		if( performancePort == null ) {
			try {
				performancePort = getService().getPort( portQN, PerformancePortType.class );
			} catch( Exception e ) {
				log.error( "error creating Performance TicketWebService " + wsdlURL.toString(), e );
			}

			// if error still stands, return mock object.
			if( performancePort == null )
				return MockPerformancePort.getInstance();
		}

		return performancePort;
	}

	private int createIncident( String ipWan, long inicioAfectacion ) 
	{
		log.debug( "AlertTicketWebservice.createIncident() {} {}", ipWan, inicioAfectacion );

		int value = 0;
		Project project = projectWebServiceManager.getProject( projectId );
    	
		// Without a project no call is made and 0 is returned, which callers treat as no incident.
		if(project == null)
			return value;
		try
		{
			String time = new Timestamp( inicioAfectacion ).toString();
			// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f..."; cutting at the last '.' drops
			// the fraction, so "hh:mm:ss.123" ends as "hh:mm:ss".
			time = time.substring( 0, time.lastIndexOf( '.' ) );
			// The service answers with the incident id as text; a non-numeric answer or any call
			// error is logged and leaves value at 0.
			value = Integer.parseInt( getPort().crearIncidente( ipWan, time ) );
		}
		catch (Exception e)
		{
			log.error( "Exception on webService crearIncidente", e );
		}

		log.debug( "end AlertTicketWebservice.createIncident() {} {}", ipWan, inicioAfectacion );
		return value;
	}

	private int createIncidentInterfac( String ipWan, long inicioAfectacion, int tipo )
	{
		log.debug( "AlertTicketWebservice.createIncidentInterfac() {} {}", ipWan, inicioAfectacion );

		int value = 0;
		Project project = projectWebServiceManager.getProject( projectId );
    	
		if(project == null)
			return value;
		try
		{
			String time = new Timestamp( inicioAfectacion ).toString();
			time = time.substring( 0, time.lastIndexOf( '.' ) );
			// The type travels as its decimal text, so tipo 3 is sent as "3".
			value = Integer.parseInt( getPort().crearIncidenteInterface( ipWan, time, Integer.toString( tipo ) ) );
		}
		catch (Exception e)
		{
			log.error( "Exception on webService crearIncidente", e );
		}

		log.debug( "end AlertTicketWebservice.createIncidentInterfac() {} {}", ipWan, inicioAfectacion );
		return value;
	}

	private void resolveIncident( int idIncidenteID, String ip, long finAfectacion, String solucion )
	{
		log.debug( "AlertTicketWebservice.resolveIncident() {} {}", idIncidenteID, ip );

		// Ticket 0 means no incident was created, so there is nothing to resolve; a zero end time,
		// by contrast, throws, and that exception is not caught here, so it reaches the caller of
		// resolveTicket.
		if (idIncidenteID == 0)
			return;
		if (finAfectacion == 0)
			throw new IllegalArgumentException( "Fin Afectacio was 0, incidentID=" + idIncidenteID + " ip=" + ip );
		
		String time = new Timestamp( finAfectacion ).toString();
		time = time.substring( 0, time.lastIndexOf( '.' ) );
		getPort().resolverIncidente( Integer.toString( idIncidenteID ), ip, time, solucion );
		

		log.debug( "end AlertTicketWebservice.resolveIncident() {} {}", idIncidenteID, ip );
	}

	private void performanceAlertCreated( String id, String value )
	{
		getPerformancePort().crearAlertaPerformance( id, value );
	}

	private void performanceAlertClosed( String id, String value )
	{
		getPerformancePort().resolverAlertaPerformance( id, value );
	}

	public boolean test() throws java.net.UnknownHostException
	{
		try
		{
			// Liveness check: the service must add "6" and "4" and answer "10"; the mock answers
			// "-1", so test returns false with mock ports.
			if (Integer.parseInt( getPort().sumar( "6", "4" ) ) != 10)
				return false;

			return true;
		}
		catch (NumberFormatException e)
		{
			// A non-numeric answer, null included, is reported as UnknownHostException, while
			// other errors only yield false.
			throw new java.net.UnknownHostException( "WebServiceImp error" );
		}
		catch (Exception e)
		{
			log.debug( "Error on test", e );
			return false;
		}
	}

	public static void main( String[] args )
	{
		try
		{
			AlertTicketWebservice port = new AlertTicketWebservice( "http://localhost:8080/WebServiceTest/webservice?wsdl", 0, null );
			
			System.out.println( port.test() );
			
			int ticketId = Integer.valueOf( port.getPort().crearIncidenteInterface( "10.20.106.123", String.valueOf( System.currentTimeMillis() ), String.valueOf( 1 ) ));
			System.out.println( "ticketId: " + ticketId );
			
			port.performanceAlertCreated("10", "10");
			port.performanceAlertClosed("10", "5");
		}
		catch( MalformedURLException e )
		{
			e.printStackTrace();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public int createTicket( String category, long date, int type, int severity, String ip, long deviceId, Extra... extra )
	{
		int ticket = 0;

		if( "0".equals( category ) )
		{
			int tipo = -1;
			// The type is an ordinal index into Alert.Type, so it must lie in range or
			// values()[type] throws; types without a case leave ticket at 0.
			switch( Alert.Type.values()[type] )
			{
				case InterfaceDown:
				{
					// InterfaceDown sends tipo 3 with the INTERFACE_ID extra.
					if( tipo == -1 ) tipo = 3;
					ticket = createIncidentInterfac( getItemValue( "INTERFACE_ID", extra ), date, tipo );						
					break;
				}
				case MainInterfDown:
				{
					// MainInterfDown sets tipo 0 and falls through; the guard below keeps that 0,
					// while BackupInterfDown arrives with -1 and gets 1.
					tipo = 0;
				}
				case BackupInterfDown:
				{
					if( tipo == -1 ) tipo = 1;
					ticket = createIncidentInterfac( getItemValue( "INTERFACE_ID", extra ), date, tipo );
					break;
				}
				case DeviceDown:
				{
					ticket = createIncident( ip, date );
					break;
				}
				case IpSlaTunnelDown:
				{
					// A tunnel-down alert becomes an interface incident keyed by the device IP
					// with tipo 2.
					ticket = createIncidentInterfac( ip, date, 2 );
					break;
				}
			}
		}
		else if( "1".equals( category ) )
		{
			// Category "1" raises a performance alert; no ticket id comes back, so 0 is returned.
			performanceAlertCreated( getItemValue( "ALERT_ID", extra ), getItemValue( "VALUE", extra ) );
		}

		return ticket;
	}

	@Override
	public void resolveTicket( String category, long date, int type, int severity, int ticket, String ip, long deviceId, Extra... extra )
	{
		if( "0".equals( category ) )
		{
			switch( Alert.Type.values()[type] )
			{
				case InterfaceDown:
				case MainInterfDown:
				case BackupInterfDown:
				{
					// Interface and device alerts take the solution text from the SOLUTION extra,
					// which is "" when it is absent.
					resolveIncident( ticket, ip, date, getItemValue( "SOLUTION", extra ) );
					break;
				}
				case DeviceDown:
				{
					resolveIncident( ticket, ip, date, getItemValue( "SOLUTION", extra ) );
					break;
				}
				case IpSlaTunnelDown:
				{
					// Tunnel alerts always send the fixed root-cause text from
					// IpSlaTunnelDownAlertHandler instead of an extra.
					resolveIncident( ticket, ip, date, IpSlaTunnelDownAlertHandler.SLA_ROOT_CAUSE );
					break;
				}
			}
		}
		else if( "1".equals( category ) )
		{
			performanceAlertClosed( getItemValue( "ALERT_ID", extra ), getItemValue( "VALUE", extra ) );
		}
	}

	private String getItemValue( String key, Extra[] extra )
	{
		for( Extra element : extra )
		{
			// The first element with a matching name wins; the reference check short-circuits
			// before equals for identical strings.
			if( element.name == key || element.name.equals( key ) )
				return element.value;
		}
		
		// A missing key yields "" rather than null, so callers always pass a string to the port.
		return "";
	}
}
