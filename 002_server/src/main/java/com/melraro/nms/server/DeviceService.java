/*
 * Declares an interface with no methods, so implementing it requires nothing.
 */
package com.melraro.nms.server;

public interface DeviceService {

}
