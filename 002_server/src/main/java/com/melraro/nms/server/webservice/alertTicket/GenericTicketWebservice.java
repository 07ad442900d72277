/*
 * Forwards ticket creation and resolution to a generic SOAP ticket service through a single
 * GenericPortType, falling back to MockGenericPort when no WSDL is given or the port cannot be
 * created. Numeric arguments are sent as text and dates as Timestamp strings without fractional
 * seconds. Responses are read as a status prefix "OK" and a value after '|', and failures are
 * logged rather than thrown, except a zero resolve date.
 */
package com.melraro.nms.server.webservice.alertTicket;

import com.melraro.nms.model.Project;
import com.melraro.nms.server.ProjectWebServiceManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Arrays;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericTicketWebservice implements WebServiceInterface 
{
	private static final Logger log = LoggerFactory.getLogger( GenericTicketWebservice.class.getName() );
	/**
	 * SLF4J template with nine placeholders, filled in order: message, ip, deviceId, category,
	 * date, type, severity, status and extras.
	 */
	private static final String TICKET_DESCRIPTION = "{} ip = '{}', deviceId = {}, category = '{}', date = '{}', type = '{}', severity = '{}', status = {}, extra = '{}'";

	// members
	private GenericPortType port;
	private URL wsdlURL;
	private final long projectId;
	private final ProjectWebServiceManager projectWebServiceManager;

	// QNames
	private static QName serviceQN;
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
	 */
	public GenericTicketWebservice( String wsdlURL, long projectId, ProjectWebServiceManager projectWebServiceManager ) throws MalformedURLException {
		this.projectId = projectId;
		this.projectWebServiceManager = projectWebServiceManager;

		if( wsdlURL != null && !wsdlURL.isEmpty() )
			this.wsdlURL = new URL( wsdlURL );
		else
			this.port = MockGenericPort.getInstance();
	}

	private Service getService() throws UnknownHostException, IOException {
		// A 3000 ms reachability probe runs first, so an unreachable host fails before any WSDL is
		// loaded.
		if( InetAddress.getByName( wsdlURL.getHost() ).isReachable( 3000 ) )
			return Service.create( wsdlURL, serviceQN );
		else
			throw new UnknownHostException( "UnreachableHost " + wsdlURL.getHost() );
	}

	public GenericPortType getPort()
	{
		if( port == null ) {
			try {
				port = getService().getPort( portQN, GenericPortType.class );
			} 
			catch( Exception e ) {
				log.error( "error creating GenericTicketWebService " + wsdlURL.toString(), e );
			}

			// The mock is returned but not stored, so a later call retries the real service.
			if( port == null )
				return MockGenericPort.getInstance();
		}

		return port;
	}

	public boolean test() throws java.net.UnknownHostException
	{
		try {
			if( Integer.parseInt( getPort().sumar( "6", "4" ) ) != 10 )
				return false;

			return true;
		}
		catch( NumberFormatException e ) {
			throw new java.net.UnknownHostException( "GenericWebServiceImp error" );
		}
		catch( Exception e ) {
			log.debug( "Error on test", e );
			return false;
		}
	}

	public int createTicket( String category, long date, int type, int severity, String ip, long deviceId, Extra... extra )
	{
		// The guard skips building the Arrays.toString text when debug output is off.
		if (log.isDebugEnabled()) {
			log.debug( "GenericTicketWebservice.createTicket() Type={} ip={} Extras={}", new Object[] { type, ip, Arrays.toString( extra ) } );
		}

		int value = 0;
		Project project = projectWebServiceManager.getProject( projectId );

		// Without a project no call is made and 0 is returned, meaning no ticket.
		if( project == null ) {
			return value;
		}

		try {
			String time = new Timestamp( date ).toString();
			time = time.substring( 0, time.lastIndexOf( '.' ) );
			String response = getPort().createTicket( category, time, String.valueOf( type ), String.valueOf( severity ), ip, String.valueOf( deviceId ), extra );
			// Takes the text after the first '|', trimmed: "OK| 42" gives "42" and then ticket 42;
			// with no '|', indexOf gives -1 and the whole response is kept.
			String responseValue = response.substring( response.indexOf( '|' ) + 1 ).trim();

			// Any answer not starting with "OK", such as the mock's "0", is logged as an error
			// status and leaves value at 0.
			if( response.startsWith( "OK" ) )
				value = Integer.parseInt( responseValue );
			else
				log.warn( TICKET_DESCRIPTION, new Object[] { "createTicket() returned an error.", ip, deviceId, category, date, type, severity, responseValue, Arrays.toString( extra ) } );
		}
		catch( NumberFormatException nfe ) {}
		catch( Exception e ) 
		{
			log.error( "createTicket() threw an exception. ip = '" + ip + "', deviceId = '" + deviceId + "', category = '" + category +
			           "', date = '" + date + "', type = '" + type + "', severity = '" + severity +
			           "', extra = '" + Arrays.toString( extra ) + "'", e );
		}

		log.debug( "end GenericTicketWebservice.createTicket() {} {}", type, date );
		return value;
	}

	public void resolveTicket( String category, long date, int type, int severity, int ticket, String ip, long deviceId, Extra... extra )
	{
		if( log.isDebugEnabled() ) {
			log.debug( "GenericTicketWebservice.resolveTicket() Ticket={} Type={} ip={} Extras={}", new Object[] { ticket, type, ip, Arrays.toString( extra ) } );
		}

		// Ticket 0 is what a failed createTicket returns, so there is nothing to resolve; a zero
		// date throws, and that exception reaches the caller because it comes before the try.
		if (ticket == 0) 
			return;

		if (date == 0)
			throw new IllegalArgumentException( "Fin Afectacio was 0, incidentID=" + ticket + " ip=" + ip );

		try
		{
			String time = new Timestamp( date ).toString();
			time = time.substring( 0, time.lastIndexOf( '.' ) );
			String response = getPort().resolveTicket( category, time, String.valueOf( type ), String.valueOf( severity ), String.valueOf( ticket ), ip, String.valueOf( deviceId ), extra );
			
			// Only the "OK" prefix is checked; the rest of the response is logged as it is.
			if( response.startsWith( "OK" ) )
				log.debug( response );
			else
				log.error( "GenericTicketWebservice.resolveTicket error: ip = '{}', deviceId = {}, category = '{}', date = '{}', type = '{}', severity = '{}', status = {}, extra = '{}'", new Object[] { ip, deviceId, category, date, type, severity, response, Arrays.toString( extra ) } );
		}
		catch( Exception e ) {
			log.error( "exception in resolveTicket: ip = '" + ip + "', deviceId = '" + deviceId + "', category = '" + category + "', date = '" + date + "', type = '" + type + "', severity = '" + severity + "', extra = '" + Arrays.toString( extra ) + "'", e );
		}

		log.debug( "end GenericTicketWebservice.resolveTicket() {}", ticket );
	}

	public static void main( String[] args )
	{
		try
		{
			GenericTicketWebservice port = new GenericTicketWebservice( "http://192.168.208.4/cqCfe/public/webservice2.php?wsdl", 0, null );
			
			System.out.println( port.test() );
			
			Extra[] extra = new Extra[]{ new Extra( "interfaceId", "4" ) };
			String time = new Timestamp( System.currentTimeMillis() ).toString();
			time = time.substring( 0, time.lastIndexOf( '.' ) );
			System.out.println( "createTicketResponse: " + port.getPort().createTicket( "1", time, "3", "1", "192.168.208.2", "23", new Extra[0] ) );
			System.out.println( "\n\nresolveTicketResponse: " + port.getPort().resolveTicket( "1", time, "3", "1", "1", "192.168.208.2", "23", extra ) );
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
}
