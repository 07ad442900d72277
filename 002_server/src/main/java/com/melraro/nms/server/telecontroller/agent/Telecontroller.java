/*
 * Handles one accepted telecontroller socket: a daemon thread started by the constructor reads
 * newline-terminated messages, and the first message registers the connection with the agent under
 * the IMEI it carries. Callers on other threads issue commands through send. It writes a request,
 * then blocks on a one-slot queue stored in requests under the request's key until the reader
 * thread, in processRequest, offers the matching response. Unsolicited event reports instead open
 * or close resource alerts for the registered device. disconnect closes the socket, which stops
 * the reader, and removes the connection from the agent.
 */
package com.melraro.nms.server.telecontroller.agent;

import com.melraro.nms.common.Objects;
import com.melraro.nms.common.telecontroller.TelecontrollerException;
import com.melraro.nms.model.Alert;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.util.DeviceResources;
import com.melraro.nms.server.EntityServiceLocal;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.alert.AlertManager;
import com.melraro.nms.server.alert.DeviceResourceAlertHandler;
import com.melraro.nms.server.alert.RequestTicketInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Telecontroller implements Runnable {

    /**
     * Placeholder IMEI until the first message arrives; checkImei compares against this exact
     * instance with ==, which works because the constructor assigns the constant itself.
     */
    private static final String IMEI_UNDEFINED = "UNDEFINED";

    private static final String RESPONSE_OK = "OK";

    /**
     * One handler shared by all connections, built around DeviceResource's errorAlertOpened
     * property, which sendAlert also writes.
     */
    private static final RequestTicketInterface ALERT_HANDLER = new DeviceResourceAlertHandler(
        DeviceResource.Prop.errorAlertOpened);

    /**
     * Log text attached when a power-off event opens the current sensor alert; DOOR_SENSOR_LOG
     * plays the same role for the door sensor.
     */
    private static final String CURRENT_SENSOR_LOG = ServerManager.RESOURCE.getString("Telecontroller.currentSensor.log");

    private static final String DOOR_SENSOR_LOG = ServerManager.RESOURCE.getString("Telecontroller.doorSensor.log");

    private static final Logger log = LoggerFactory.getLogger(Telecontroller.class);

    private final TelecontrollerAgent agent;

    private final Socket socket;

    /**
     * Starts as IMEI_UNDEFINED and is replaced by checkImei from the first message received.
     */
    private String imei;

    private final String hostAddress;

    private final int port;

    /**
     * The host:port of the remote end, used by equals, hashCode and the agent's map of
     * unregistered connections.
     */
    private final String networkId;

    private final OutputStream out;

    private final BufferedReader in;

    /**
     * Minimum gap in milliseconds between two commands; the property is in seconds and defaults to
     * 15, giving 15000 ms.
     */
    private final long COMMAND_REQUEST_WAIT_TIME;

    /**
     * Wait per attempt for a response, in seconds because send polls with TimeUnit.SECONDS;
     * defaults to 25.
     */
    private final long COMMAND_RESPONSE_WAIT_TIME;

    /**
     * Number of writes send tries before giving up, default 2; with the defaults one call can
     * block up to 15 s of pacing plus 2 × 25 s of waiting.
     */
    private final int COMMAND_ATTEMPTS;

    /**
     * Current package flag as a character code; nextPackageFlag cycles it from 65 ('A') to 122
     * ('z').
     */
    private volatile int packageFlag = 65;

    /**
     * Pending commands: request key to the one-slot queue send waits on, filled by send on the
     * caller thread and answered by processRequest on the reader thread.
     */
    private final Map<String, BlockingQueue<Response>> requests = new ConcurrentHashMap<String, BlockingQueue<Response>>();

    /**
     * Refreshed on every parsed message; the agent's validator disconnects the connection once
     * this is too old.
     */
    private long lastContactTime;

    private long lastCommandSentTime;

    /**
     * Id of the matching device, set by the agent at registration; sendAlert looks the device up
     * by it.
     */
    private long deviceId;

    private boolean active = true;
    /**
     * Raised by the reader thread when field 0 of a message equals the agent's reset status, and
     * cleared by deviceWasReset.
     */
    private boolean deviceWasReset = false;

    /**
     * Opens the streams and reads timing settings from the agent's properties. The reader thread
     * starts last, so every field run and messageReceived use is already assigned. An IOException
     * from the streams reaches the caller and no thread is started.
     */
    Telecontroller(TelecontrollerAgent agent, Socket socket) throws IOException {

        this.agent = agent;
        this.socket = socket;
        this.imei = IMEI_UNDEFINED;

        hostAddress = socket.getInetAddress().getHostAddress();
        port = socket.getPort();
        networkId = hostAddress + ":" + port;

        out = socket.getOutputStream();
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

        lastContactTime = System.currentTimeMillis();

        Map<String, Property> props = agent.getProperties();
        COMMAND_REQUEST_WAIT_TIME = 1000L * Property.toLong(props.get("Telecontroller.request.waittime"), 15L);
        COMMAND_RESPONSE_WAIT_TIME = Property.toLong(props.get("Telecontroller.response.waittime"), 25L);
        COMMAND_ATTEMPTS = Property.toInt(props.get("Telecontroller.command.attempts"), 2);

        // Receive messages on a separate daemon thread
        Thread thread = Executors.defaultThreadFactory().newThread(this);
        thread.setName("Telecontroller-" + networkId);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        try {
            String message = null;
            // Ends when disconnect clears active or the peer closes the stream and readLine
            // returns null; messages are handled one at a time on this thread.
            while (active && (message = in.readLine()) != null) {
                log.info("message received: telecontroller = '{}' message = '{}'", this, message);
                messageReceived(message);
            }
        } catch (IOException ioe) {
            // Closed by disconnection
        } catch (Exception e) {
            log.error("error while waiting for telecontroller messages: telecontroller = '" + this + "'", e);
        } finally {
            // Every way out of the loop, including a normal end of stream, runs disconnect; its
            // active guard makes a repeated call do nothing.
            disconnect("End of communication");
        }
    }

    @Override
    public String toString() {
        return "[imei = '" + imei + "', networkId = '" + networkId + "']";
    }

    /**
     * Equality and hash use only networkId, so two objects for the same host and port are equal
     * whatever their IMEI.
     */
    @Override
    public int hashCode() {
        return getNetworkId().hashCode();
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Telecontroller && Objects.equal(getNetworkId(), ((Telecontroller) object).getNetworkId());
    }

    String getImei() {
        return imei;
    }

    String getNetworkId() {
        return networkId;
    }

    long getLastContactTime() {
        return lastContactTime;
    }

    /**
     * Location, ports status and AD status are all taken from the answer to a TRACK_ON_DEMAND
     * request; each call sends its own request with a fresh package flag and blocks in send.
     */
    String getLocation() {
        return send(new Request(nextPackageFlag(), getImei(), Message.Command.TRACK_ON_DEMAND)).getLocation();
    }

    String getPortsStatus() {
        return send(new Request(nextPackageFlag(), getImei(), Message.Command.TRACK_ON_DEMAND)).getPortsStatus();
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * The given status is transformed by Response.switchBits and sent as the second field after a
     * literal "0"; the call succeeds when field 0 of the OUTPUT_CONTROL answer is OK.
     */
    boolean setPortsStatus(String portsStatus) {
        portsStatus = Response.switchBits(new StringBuilder(portsStatus)).toString();
        Response response = send(new Request(nextPackageFlag(), getImei(), Message.Command.OUTPUT_CONTROL).addField("0")
                                                                                                          .addField(portsStatus));
        return RESPONSE_OK.equals(response.getField(0));
    }

    String getADStatus() {
        // The AD status is field 15 of the on-demand answer.
        return send(new Request(nextPackageFlag(), getImei(), Message.Command.TRACK_ON_DEMAND)).getField(15);
    }

    /**
     * Read-and-clear: returns true once for each reset seen by messageReceived, then false until
     * another reset message arrives.
     */
    public final boolean deviceWasReset() {
        if (deviceWasReset) {
            deviceWasReset = false;
            return true;
        }
        return false;
    }

    /**
     * Only acts while active is true. Closing the socket makes a blocked readLine in run fail, and
     * agent.remove sits in finally, so the connection leaves the agent's maps even when close
     * throws.
     */
    void disconnect(String cause) {
        if (active) {
            log.info("Disconnecting telecontroller = '{}' due to {}", this, cause);
            active = false;
            try {
                socket.close();
            } catch (IOException e) {
                log.warn("error while closing socket: telecontroller = '" + this + "'", e);
            } finally {
                agent.remove(this);
            }
        }
    }

    /**
     * Synchronized so a connection has one command in flight at a time and pacing is measured
     * between consecutive commands.
     */
    private synchronized Response send(Request request) {

        Response response = null;
        String command = request.toString();

        try {
            long time = System.currentTimeMillis();
            // With the default 15000 ms gap, a command issued 10000 ms after the last one sleeps
            // 5000 ms, and time is moved forward by the same amount so lastCommandSentTime records
            // when the write happens.
            long timeGap = time - lastCommandSentTime;
            if (timeGap < COMMAND_REQUEST_WAIT_TIME) {
                long sleepTime = COMMAND_REQUEST_WAIT_TIME - timeGap;
                time += sleepTime;
                Thread.sleep(sleepTime);
            }

            // Each retry reuses the same request and so the same key; put replaces the previous
            // attempt's queue, so a response for that key lands in the newest one.
            for (int attemps = 0; response == null && attemps < COMMAND_ATTEMPTS; attemps++) {
                log.info("sending command: [" + (attemps + 1) + "] telecontroller = '{}', command = '{}'", this, command);
                lastCommandSentTime = time;
                // the queue waits before the request leaves, so that a quick response finds it
                BlockingQueue<Response> blockingQueue = new ArrayBlockingQueue<Response>(1);
                requests.put(request.getKey(), blockingQueue);
                out.write(command.getBytes());
                out.flush();

                // poll returns null on timeout, which leads to another attempt or, after the last
                // one, to the timeout path below.
                response = blockingQueue.poll(COMMAND_RESPONSE_WAIT_TIME, TimeUnit.SECONDS);
            }

            if (response == null) {
                // A connection that answers no attempt is dropped before the exception is thrown,
                // so later calls for its IMEI find no registered connection.
                disconnect("Command response timeout");
                throw new TelecontrollerException("02");
            }

            return response;

        } catch (IOException e) {
            // A write failure also drops the connection; an interrupt while sleeping or waiting
            // only raises the exception and leaves the connection open.
            disconnect("Communication lost: " + e.getMessage());
            throw new TelecontrollerException("01");

        } catch (InterruptedException e) {
            throw new TelecontrollerException("04");
        }

    }

    /**
     * Runs on the reader thread for each line; once the line parses, the contact time is
     * refreshed, so even an unrecognised message counts as contact for the validator.
     */
    private void messageReceived(String message) {
        try {
            Response response = Response.parse(message);
            Message.Command command = response.getCommand();
        	// Update last contact time
            this.lastContactTime = System.currentTimeMillis();

            //Set the status parameter
            if(TelecontrollerAgent.RESET_TRACK_STATUS.equals(response.getField(0))){
            	log.debug("Telecontroller was reset {}", this);
            	this.deviceWasReset = true;
            }

            // The first message registers this connection; every later message checks that the
            // agent still lists its IMEI.
            checkImei(response);

            if (Message.Command.AUTO_EVENT_REPORT == command) {
                Message.Event event = response.getEvent();
                // Automatic location report
                if (Message.Event.CURRENT_LOCATION_REPORT == event) {
                    // A location report answers a TRACK_ON_DEMAND request, so its key is computed
                    // for that command to reach the waiting getLocation, getPortsStatus or
                    // getADStatus call.
                    processRequest(response, Message.Command.TRACK_ON_DEMAND);

                // Automatic event report
                } else if (event != null) {
                    // Any other non-null event may open or close an alert; a null event is
                    // ignored.
                    processAlert(response, event);
                }

            // On demand report
            } else if (Message.Command.OUTPUT_CONTROL == command) {
                processRequest(response, command);

            // Unknown command
            } else {
                log.info("unknown message received: telecontroller = '{}', message = '{}'", this, response.toString());
            }
        } catch (IllegalArgumentException ile) {
            // An IllegalArgumentException closes the connection; any other exception is logged and
            // reading continues with the next line.
            log.warn(ile.getMessage());
            disconnect(ile.getMessage());
        } catch (Exception e) {
            log.error("error while receiving message: telecontroller = '" + this + "', message = '" + message + "'", e);
        }
    }

    private void processRequest(Response response, Message.Command command) {
        // A response nobody waits for is only logged; offer adds nothing if the one-slot queue
        // already holds a response.
        BlockingQueue<Response> blockingQueue = requests.get(response.getKey(command));
        if (blockingQueue != null) {
            blockingQueue.offer(response);
        } else {
            log.error("request not found: telecontroller = '{}', message = '{}'", this, response.toString());
        }
    }

    /**
     * Input 2 inactive and external power off open alerts on the door and current sensors with a
     * log text; input 2 active and power on close them without one; other events do nothing.
     */
    private void processAlert(Response response, Message.Event event) {

        long time = System.currentTimeMillis();

        switch (event) {
            case INPUT_2_INACTIVE:
                sendAlert(DeviceResource.Type.TELECONTROLLER_DOOR_SENSOR, Telecontroller.DOOR_SENSOR_LOG, true, time);
                break;

            case INPUT_2_ACTIVE:
                sendAlert(DeviceResource.Type.TELECONTROLLER_DOOR_SENSOR, null, false, time);
                break;

            case EXTERNAL_POWER_OFF:
               sendAlert(DeviceResource.Type.TELECONTROLLER_CURRENT_SENSOR, Telecontroller.CURRENT_SENSOR_LOG, true, time);
                break;

            case EXTERNAL_POWER_ON:
                sendAlert(DeviceResource.Type.TELECONTROLLER_CURRENT_SENSOR, null, false, time);
                break;

            default:
                break;
        }
    }

    /**
     * Nothing happens if the device is not in the cache or has no resource of the given type.
     */
    private void sendAlert(DeviceResource.Type sensorType, String messageLog, boolean condition, long time) {
        Device device = ServerManager.getInstance().getDeviceCache().byId(deviceId);
        if(device != null){
	        DeviceResource sensor = DeviceResources.searchByType(sensorType, device.getDeviceResources());
	
	        // Send a message to open/close alert only if there is a change in the resource status
	        if (sensor != null && sensor.isErrorAlertOpened() != condition) {
	            // Only a change of state is acted on: opening an alert that is already open is
	            // skipped, as is closing one already closed.
	            log.debug((condition ? "Sending ": "Closing ") + " alert for sensor " + sensor.getName());
	            AlertManager.processAlert(device, condition, Alert.Type.ResourceError, null, time, sensor.getId(), ALERT_HANDLER, messageLog);
	
	            // store the last status in DB
	            EntityServiceLocal entityService = ServerManager.getInstance().getEntityService();
	            // The new state is stored through the entity service as the resource's
	            // errorAlertOpened property.
	            entityService.lupdate(getClass().getName(), DeviceResource.class, sensor.getId(), DeviceResource.Prop.errorAlertOpened, Boolean.valueOf(condition));
	        }
        }
    }

    /**
     * Increments before returning, so the first flag is 'B' (66), and after 'z' (122) it wraps to
     * 'A' (65); the range also includes the six codes between 'Z' and 'a'.
     */
    private synchronized char nextPackageFlag() {
        if( 122 == packageFlag ){
        	packageFlag = 65;
        }else{
        	packageFlag++;
        }
        return (char) packageFlag;
    }

    private void checkImei(Message message) {
        if (Telecontroller.IMEI_UNDEFINED == getImei()) {

            // Registration
            this.imei = message.getImei();
            // register may itself disconnect this connection when no device matches the IMEI.
            agent.register(this);

        } else if (!agent.isReachable(imei)) {

            // Zombie thread
            log.warn("Zombie thread detected. Disconnecting " + this);
            // Reached when the agent no longer lists this IMEI as reachable.
            this.disconnect("Zombie thread detected");

        }
    }

}
