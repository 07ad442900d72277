package com.melraro.nms.server.agent;

import com.melraro.nms.model.Property;
import com.melraro.nms.server.ServerManager;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>ServerConnectionAgent</code> sends periodic informational messages on the server JMS topic.
 */
public class ServerConnectionAgent implements Agent {

    private static final Logger log = LoggerFactory.getLogger(ServerConnectionAgent.class);

    private static final ServerConnectionAgent INSTANCE = new ServerConnectionAgent();

    /**
     * Five minutes in milliseconds. setProperties affects only schedules made after it is called,
     * so it must run before start.
     */
    private long timePeriod = 300000L;

    /**
     * Created together with the instance, so isRunning reports true even before start and turns
     * false only after stop.
     */
    private Timer timer = new Timer("[ServerConnectionAgent]", true);

    private ServerConnectionAgent() {

    }

    public void start() {
        // A delay of 0 sends the first message at once.
        timer.scheduleAtFixedRate(new ConnectionTask(), 0, timePeriod);
    }

    public void stop() {
        timer.cancel();
        timer = null;
    }

    public boolean isRunning() {
        return (timer != null);
    }

    public void setProperties(final Map<String, Property> properties) {
        timePeriod = Property.toLong(properties.get("timePeriod"), timePeriod);
    }

    public static ServerConnectionAgent getInstance() {
        return INSTANCE;
    }

    private class ConnectionTask extends TimerTask {

        public void run() {
            log.debug("ServerConnectionAgent sending SERVER_CONNECTION Message");
            // Each period publishes the text ServerConnectionUp on ServerJmsTopic.
            ServerManager.getInstance().getMessagingManager().sendMessage("ServerJmsTopic", "ServerConnectionUp");
        }
    }
}
