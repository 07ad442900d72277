/*
 * Runs the system traceroute command against a cached device's IP and streams its output, line by
 * line, to a messaging topic. traceroute looks the device up by id, starts the process and hands
 * its stdout to a StreamGobbler, whose Listener forwards each line with sendMessage. After the
 * process ends it sends "done!" or an error text, then "<finished>", and removes the topic.
 */
package com.melraro.nms.server.traceroute;

import com.melraro.nms.common.StreamGobbler;
import com.melraro.nms.model.Device;
import com.melraro.nms.server.ServerManager;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class TracerouteServiceBean implements TracerouteServiceRemote
{
	private static final Logger log = LoggerFactory.getLogger(TracerouteServiceBean.class);

	@Override
	public void traceroute(long deviceId, String topic)
	{
		// Without a cached device nothing is run, and the else branch only logs, so no message is
		// sent on the topic and it is not removed.
		Device device = ServerManager.getInstance().getDeviceCache().byId(deviceId);
		if (device != null)
		{
			String command = "traceroute " + device.getIp();
			
			log.info("executing traceroute: topic = '{}', command = '{}'", topic, command);
			
			Process p = null;
			try
			{
				p = Runtime.getRuntime().exec(command);
				StreamGobbler input = new StreamGobbler(p.getInputStream(), new Listener(topic));
				// Waits for the process to exit and then joins the gobbler, so the relayed lines
				// are sent before "done!" follows them on the topic.
				p.waitFor();
				input.join();
				
				log.info("traceroute finished: device = '{}', topic = '{}'", device.getIp(), topic);
				ServerManager.getInstance().getMessagingManager().sendMessage(topic, "done!");
			}
			catch (Exception e)
			{
				log.error("error while executing traceroute: device = '" + device.getIp() + "', topic ='" + topic + "'", e);
				// The exception text goes to subscribers, so a failed start or an interrupted wait
				// still reaches them.
				ServerManager.getInstance().getMessagingManager().sendMessage(topic, "error!: " + e.getMessage());
			}
			finally
			{ 
				// The finally block runs after success and after any caught exception, so
				// "<finished>" is the last message and the topic is dropped in both cases.
				ServerManager.getInstance().getMessagingManager().sendMessage(topic, "<finished>");
				ServerManager.getInstance().getMessagingManager().removeTopic(topic);
			}
		}
		else
			log.error("device with id not found: deviceId = '{}', topic = '{}'", deviceId, topic);
	}
	
	@Override
	public String getName()
	{
		// A fixed name string, independent of the device or topic.
		return "TracerouteServiceRemote";
	}
	
	/******************************
	 * private static class Listener
	 ******************************/
	
	private static class Listener implements StreamGobbler.Listener
	{
		/**
		 * One Listener is made per traceroute call and keeps the topic that every line of that run
		 * is sent to.
		 */
		private String topic;
		
		public Listener(String topic)
		{
			this.topic = topic;
		}
		
		@Override
		public void lineRead(String line)
		{
			log.debug("sending traceroute line: topic = '{}', line = '{}'", topic, line);
			// Each line read from the process output becomes one separate message, in the order it
			// was read.
			ServerManager.getInstance().getMessagingManager().sendMessage(topic, line);
		}
	}
}
