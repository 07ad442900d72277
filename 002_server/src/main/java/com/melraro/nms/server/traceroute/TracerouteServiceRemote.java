package com.melraro.nms.server.traceroute;

import com.melraro.nms.server.Service;

import javax.ejb.Remote;

/**
 * Remote view of traceroute; results arrive on the topic, never as a return value.
 */
@Remote
public interface TracerouteServiceRemote extends Service
{
	/**
	 * Runs traceroute to the device and publishes its output lines on the topic.
	 */
	void traceroute(long deviceId, String topic);
}
