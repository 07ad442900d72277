/*
 * Remote view that joins HypericService with the Service base interface.
 */
package com.melraro.nms.server.hyperic;

import com.melraro.nms.server.Service;

import javax.ejb.Remote;

@Remote
public interface HypericServiceRemote extends HypericService, Service
{

}
