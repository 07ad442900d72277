/*
 * Broadcasts a "ServerConnectionUp" message on the "ServerJmsTopic" topic at a fixed rate,
 * starting immediately, through the server's messaging manager. The period defaults to five
 * minutes and can be replaced through setProperties before start. A non-null timer is what marks
 * the agent as running.
 */
package com.melraro.nms.server.agent;

import com.melraro.nms.model.Property;
import com.melraro.nms.server.ServerManager;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConnectionAgent implements Agent {

	private static final Logger log = LoggerFactory.getLogger(ServerConnectionAgent.class);
	private static final ServerConnectionAgent INSTANCE = new ServerConnectionAgent();

	private long timePeriod;
	private Timer timer;

	private ServerConnectionAgent() {
		this.timePeriod = TimeUnit.MINUTES.toMillis(5);
	}

	public void start() {
		if (timer == null) {
			// Daemon timer, so it does not keep the JVM alive.
			timer = new Timer("[ServerConnectionAgent]", true);
		}

		timer.scheduleAtFixedRate(new ConnectionTask(), 0, timePeriod);
	}

	public void stop() {
		// Nulling the timer makes isRunning false and lets the next start create a new Timer,
		// because a cancelled one cannot schedule again.
		timer.cancel();
		timer = null;
	}

	public boolean isRunning() {
		return timer != null;
	}

	public void setProperties(Map<String, Property> properties) {
		// The current period is the fallback, so a missing property keeps the last setting.
		timePeriod = Property.toLong(properties.get("timePeriod"), timePeriod);
	}

	public static ServerConnectionAgent getInstance() {
		return INSTANCE;
	}

	private class ConnectionTask extends TimerTask {

		public void run() {
			log.debug("ServerConnectionAgent sending SERVER_CONNECTION Message");
			ServerManager.getInstance().getMessagingManager()
					.sendMessage("ServerJmsTopic", "ServerConnectionUp");
		}
	}

}
