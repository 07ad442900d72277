/*
 * Declares the RPC-style SOAP contract in namespace "Redundant" that the client binds to: an
 * addition probe and a device status query.
 */
package com.melraro.nms.server.webservice.redundant;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(targetNamespace="Redundant")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface RedundantPortType {
     
    String sumar(@WebParam(name = "a") String a, @WebParam(name = "b") String b);
    int getStatus(@WebParam(name = "device") String device);
    
}
