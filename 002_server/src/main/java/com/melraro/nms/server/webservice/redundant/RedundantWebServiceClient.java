/*
 * Connects to a remote SOAP redundancy service and exposes it through RedundantInterface. The
 * constructor checks the host, fetches the WSDL and binds a RedundantPortType proxy, which
 * getStatus and test then call. Call setProjectName before getStatus, because each status request
 * prefixes the alias with the project name.
 */
package com.melraro.nms.server.webservice.redundant;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedundantWebServiceClient implements RedundantInterface {

    private static final Logger log = LoggerFactory.getLogger(RedundantWebServiceClient.class);
    private Service service;
    private RedundantPortType port;
    private String projectName;

    public RedundantWebServiceClient(String host, int portNumber) throws UnknownHostException, IOException
    {
        String namespace = "Redundant";
        String serviceName = "RedundantService"; 
        String portName = "RedundantPort";
        
        QName serviceQN = new QName(namespace, serviceName);      // target namespace     
        QName portQN = new QName(namespace, portName);
        
        // isReachable waits up to 3000 ms, and an unreachable host is reported as
        // UnknownHostException, so callers handle both failure kinds through one exception type.
        if(InetAddress.getByName(host).isReachable(3000)==true)
        {
            // Passing port -1 omits the port from the URL; port 8080, for example, appends ":8080"
            // after the host.
            URL url = new URL("http://"+host+(portNumber !=-1 ? ":"+portNumber : "")+"/nms/web/RedundantService?wsdl");
            this.service = Service.create(url, serviceQN);
            // a missing port surfaces as a NullPointerException
            try{port = this.service.getPort(portQN,RedundantPortType.class); }catch(NullPointerException e){throw new UnknownHostException("WebServiceImp error");}
        }
        else throw new UnknownHostException("UnreachableHost "+host);
    }
    
    public RedundantPortType getPort(){return port;}
    
    @Override
    public int getStatus(String alias){
        // The service key is the project name, a colon, then the alias; for example, project GDL
        // and alias zealot give GDL:zealot.
        String arg = this.projectName+':'+alias;
        log.debug("Redundant request {}",arg);
        return port.getStatus(arg);
    }

    @Override
    public boolean test() {    
        try { 
            // Liveness probe: the service must return "10" for 6 plus 4. A non-numeric reply or
            // any failed call is caught and yields false.
            int result = Integer.parseInt(getPort().sumar("6", "4"));
            if ( result != 10) return false;
            else return true;
        }
        catch (Exception e){
        }
        return false;
    }
    
    /**
     * Manual check that queries one device twice, pausing for a key press between the two calls.
     */
    public static void main( String[] args )
    {
        try {
            RedundantWebServiceClient webService = new RedundantWebServiceClient("192.168.208.1", 8080);
            webService.setProjectName("GDL");
            System.out.println(webService.getStatus("zealot"));
            System.in.read();
            System.out.println(webService.getStatus("zealot"));
        } 
        catch (MalformedURLException ex) { ex.printStackTrace(); }
        catch (IOException ex) { ex.printStackTrace(); }
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
    
    
    
}
