/*
 * Runs one SNMP v2c session per connector and serves get, set, walk and table requests through it.
 * open must run first: it fills the snmp and target fields that every request method uses, and it
 * does nothing while a session already exists. close releases the session and clears both fields
 * and the device, so open can start over. Each GET and SET response binding passes through the
 * process hook before it is returned, and newPdu supplies each GET and SET request PDU, so
 * subclasses can change both. The GET batch size starts at a server-wide default and can be
 * overridden per device.
 */
package com.melraro.nms.server.drivers.snmp;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.Pair;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.Property;
import com.melraro.nms.model.config.ServerConfig;
import com.melraro.nms.server.ServerManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableListener;
import org.snmp4j.util.TableUtils;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * SNMP v2c connector over UDP, on the device's SNMP port; GET requests are split into batches no larger than
 * maxGetSize.
 */
public class Snmp2Connector
implements
	SnmpConnector
{
	private static final Logger log = LoggerFactory.getLogger(Snmp2Connector.class);

	/**
	 * Read once when the class loads, from the server config property maxGetSize, with 50 as the
	 * fallback.
	 */
	private static final int MAX_GET_SIZE;

	/**
	 * Per-instance batch size used by get(List), changed through setDevice or setMaxGetSize.
	 */
	protected int maxGetSize = MAX_GET_SIZE;
	/**
	 * The session and target are built by open; both are null before open and after close.
	 */
	protected Snmp snmp;
	protected Target target;
	protected Device device;

	static {
		Property property = null;
		try {
			ServerConfig serverConfig = ServerManager.getInstance().getServerConfig();
			property = (Property) serverConfig.getProperties().get("maxGetSize");
		} catch (Exception e) {
			// server config not available, the default is used
		}
		// property stays null when the config lookup failed, and 50 is the default handed to
		// Property.toInt.
		MAX_GET_SIZE = Property.toInt(property, 50);
	}

	public void setDevice(Device device) {
		this.device = device;
		// Only a positive per-device size replaces the current batch size; zero or a negative
		// value leaves it as it is.
		if (device.getMaxGetSize() > 0) setMaxGetSize(device.getMaxGetSize());
	}

	@Override
	public void open(Device device) throws SnmpConnectorException {
		// An existing session is kept, so a second open on the same connector neither reopens it
		// nor switches to another device.
		if (snmp == null) {
			try {
				setDevice(device);
				// Binding local UDP port 0 lets the system pick a free port, and a socket timeout
				// of 0 means the listening socket never times out.
				DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(0));
				transport.setSocketTimeout(0);
				snmp = new Snmp();

				MessageDispatcher disp = snmp.getMessageDispatcher();
				disp.addCommandResponder(snmp);
				// Registering the v2c message processing model lets the dispatcher handle v2c
				// messages.
				disp.addMessageProcessingModel(new MPv2c());

				snmp.addTransportMapping(transport);
				// listen starts receiving, so responses can reach the synchronous requests sent
				// later.
				snmp.listen();

				String publicCommunity = device.getSnmpPublicCommunity();
				// A missing community becomes an empty one, so the OctetString below is never
				// built from null.
				if (publicCommunity == null) publicCommunity = "";

				target = new CommunityTarget(
					new UdpAddress(InetAddress.getByName(device.getIp()), device.getSnmpPort()),
					new OctetString(publicCommunity)
				);
				target.setVersion(SnmpConstants.version2c);
				// The device's timeout and retries bound how long each synchronous get or set
				// waits before it returns without a response.
				target.setTimeout(device.getSnmpTimeout());
				target.setRetries(device.getSnmpRetries());
			} catch (IOException e) {
				// Drops the half-built session so that the snmp == null check in the next open
				// builds a fresh one.
				closeFailedSession();
				throw new SnmpConnectorException(e);
			}
		}
	}

	/** Closes the session of an open that failed, so a later open builds a fresh one. */
	protected void closeFailedSession() {
		if (snmp != null) {
			try {
				snmp.close();
			} catch (IOException ignored) {
				// the failure of the open is the one reported
			}
			snmp = null;
		}
	}

	@Override
	public void close() throws SnmpConnectorException {
		try {
			if (snmp != null) {
				snmp.close();
			}
		} catch (IOException e) {
			throw new SnmpConnectorException(e);
		} finally {
			// The fields are cleared in finally, so even when closing the session throws, the
			// connector counts as closed and can be opened again.
			snmp = null;
			target = null;
			device = null;
		}
	}

	@Override
	public Map<OID, Variable> get(List<OID> oids) throws SnmpConnectorException {
		return get(oids, maxGetSize);
	}

	@Override
	public Map<OID, Variable> get(List<OID> oids, int maxSize) throws SnmpConnectorException {
		// Results keep request order because each batch is added in turn to this LinkedHashMap;
		// null or empty oids returns the map empty without sending anything.
		Map<OID, Variable> map = new LinkedHashMap<OID, Variable>(MapUtil.getSize(oids != null ? oids.size() : 0));

		if ((oids != null) && !oids.isEmpty()) {
			try {
				VariableBinding[] vbArray = new VariableBinding[oids.size()];
				int i = 0;
				for (OID oid : oids) {
					vbArray[i++] = new VariableBinding(oid);
				}

				int length = vbArray.length;
				int to;
				// Each pass sends one GET of at most maxSize bindings: with 120 OIDs and maxSize
				// 50, the batches are 0-50, 50-100 and 100-120, three requests in all. A failing
				// batch throws, and the values from earlier batches are not returned.
				for (int from = 0; from < length; from = to) {
					to = Math.min(from + maxSize, length);

					PDU pdu = newPdu();
					pdu.setType(PDU.GET);
					pdu.addAll(Arrays.copyOfRange(vbArray, from, to));
					map.putAll(sendGet(pdu));
				}
			} catch (IOException e) {
				throw new SnmpConnectorException(e);
			}
		}

		return map;
	}

	@Override
	public void setMaxGetSize(int maxGetSize) {
		// A size below 1 falls back to the class-wide default; for example, 0 gives MAX_GET_SIZE.
		if (maxGetSize < 1) {
			maxGetSize = MAX_GET_SIZE;
		}
		// The size is logged only when it actually changes.
		if (this.maxGetSize != maxGetSize) {
			this.maxGetSize = maxGetSize;
			log.debug("set maxGetSize = {} for Device {}", this.maxGetSize, device != null ? device.getIp() : "");
		}
	}

	/**
	 * Sends one GET and waits for the response. Error status 0 is the SNMP noError status; any
	 * other status throws with the agent's status and text.
	 */
	private Map<OID, Variable> sendGet(PDU pdu) throws IOException, SnmpConnectorException {
		ResponseEvent event = snmp.get(pdu, target);

		if ((event != null) && (event.getResponse() != null)) {
			PDU response = event.getResponse();
			int errorStatus = response.getErrorStatus();

			if (errorStatus == 0) {
				Vector<? extends VariableBinding> bindings = response.getVariableBindings();
				LinkedHashMap<OID, Variable> map = new LinkedHashMap<OID, Variable>(MapUtil.getSize(bindings.size()));
				for (VariableBinding binding : bindings) {
					// process may throw to reject a binding, which aborts the whole GET.
					process(binding);
					map.put(binding.getOid(), binding.getVariable());
				}

				return map;
			} else {
				throw new SnmpConnectorException(1, errorStatus, response.getErrorStatusText());
			}
		} else {
			// A null event and a missing response both end here and throw code 3, the same code
			// that walk uses for a timed-out subtree.
			if (log.isDebugEnabled()) {
				log.debug("error: {} = null, device {}, GET size {}, OIDs: {} ",
					(event == null) ? "event" : "response",
					device.getIp(), maxGetSize, Arrays.toString(pdu.toArray()));
			}

			throw new SnmpConnectorException(3);
		}
	}

	@Override
	public Variable get(OID oid) throws SnmpConnectorException {
		// Returns null when the response has no binding for this OID.
		return get(Collections.singletonList(oid)).get(oid);
	}

	@Override
	public Variable set(OID oid, Variable value) throws SnmpConnectorException {
		Variable variable = null;
		List<Pair<OID, ? extends Variable>> parameters = new ArrayList<Pair<OID, ? extends Variable>>(1);
		parameters.add(Pair.of(oid, value));
		List<Pair<OID, Variable>> result = set(parameters);
		// Returns the value of the first binding in the response, or null if the response carried
		// none.
		if (!result.isEmpty())
			variable = result.get(0).getObjectB();

		return variable;
	}

	@Override
	public List<Pair<OID, Variable>> set(List<Pair<OID, ? extends Variable>> parameters)
		throws SnmpConnectorException
	{
		// Null or empty parameters return this unmodifiable empty list without contacting the
		// device.
		List<Pair<OID, Variable>> result = Collections.emptyList();

		if ((parameters != null) && !parameters.isEmpty()) {
			try {
				PDU pdu = newPdu();
				pdu.setType(PDU.SET);

				// Unlike get, all pairs go into a single SET PDU with no batching.
				for (Pair<OID, ? extends Variable> pair : parameters) {
					pdu.add(new VariableBinding(pair.getObjectA(), pair.getObjectB()));
				}
				// snmp.send with no listener blocks until the response arrives or the target's
				// timeout and retries run out.
				ResponseEvent event = snmp.send(pdu, target);

				if ((event != null) && (event.getResponse() != null)) {
					PDU response = event.getResponse();
					int errorStatus = response.getErrorStatus();

					if (errorStatus == 0) {
						Vector<? extends VariableBinding> bindings = response.getVariableBindings();
						result = new ArrayList<Pair<OID, Variable>>(bindings.size());
						for (VariableBinding binding : bindings) {
							process(binding);
							result.add(Pair.of(binding.getOid(), binding.getVariable()));
						}
					} else {
						throw new SnmpConnectorException(1, errorStatus, response.getErrorStatusText());
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("error: {} = null, device {}, OIDs: {} ",
							(event == null) ? "event" : "response",
							device.getIp(), Arrays.toString(pdu.toArray()));
					}

					throw new SnmpConnectorException(3);
				}
			} catch (IOException e) {
				throw new SnmpConnectorException(e);
			}
		}

		return result;
	}

	@Override
	public Map<OID, Variable> walk(List<OID> oids) throws SnmpConnectorException {
		boolean alreadyOpened = false;
		Map<OID, Variable> data = new LinkedHashMap<OID, Variable>();

		if ((oids != null) && !oids.isEmpty()) {
			// Each root is walked with GETBULK requests, and the rows of all roots land in one
			// ordered map, where a later duplicate OID overwrites the earlier value.
			TreeUtils treeUtils = new TreeUtils(snmp, new DefaultPDUFactory(PDU.GETBULK));

			for (OID oid : oids) {
				List<TreeEvent> subtree = treeUtils.getSubtree(target, oid);
				for (TreeEvent event : subtree) {
					if (!event.isError()) {
						for (VariableBinding object : event.getVariableBindings()) {
							data.put(object.getOid(), object.getVariable());
						}
					} else {
						// Any error event aborts the whole walk and discards the data gathered so
						// far.
						if (event.getStatus() == -1) { // SNMP timeout
							throw new SnmpConnectorException(3);
						} else {
							throw new SnmpConnectorException(event.getErrorMessage() + " TreeEvent = " + event.getStatus(), event.getException());
						}
					}
				}
			}
		}

		return data;
	}

	@Override
	public Map<OID, Variable> walk(OID oid) throws SnmpConnectorException {
		return walk(Collections.singletonList(oid));
	}

	protected PDU newPdu() {
		// Each GET and SET PDU is created here, so a subclass can supply its own PDU type.
		return new PDU();
	}

	/**
	 * Hook to post-process each variable binding of a response.
	 *
	 * @param variableBinding The variable binding
	 * @throws SnmpConnectorException Thrown if the binding cannot be processed
	 */
	protected void process(VariableBinding variableBinding) throws SnmpConnectorException {
		// do nothing
	}

	@Override
	public List<TableEvent> readTable(OID... columns) throws SnmpConnectorException {
		final List<TableEvent> table = new ArrayList<TableEvent>();
		// getTable runs asynchronously and the latch is released only in finished, so this method
		// blocks until the table has been read.
		final CountDownLatch latch = new CountDownLatch(1);

		TableListener tableListener = new TableListener() {
			private boolean finished = false;

			@Override
			public boolean next(TableEvent event) {
				// ArrayList.add returns true, which tells TableUtils to keep delivering rows.
				return table.add(event);
			}

			@Override
			public boolean isFinished() {
				return finished;
			}

			@Override
			public void finished(TableEvent event) {
				this.finished = true;
				latch.countDown();
			}
		};

		TableUtils tableutils = new TableUtils(snmp, new DefaultPDUFactory(PDU.GETBULK));
		tableutils.getTable(target, columns, tableListener, this, null, null);

		try {
			// If the wait is interrupted, the rows collected so far are returned.
			latch.await();
		} catch (InterruptedException e) {
			// do nothing
		}

		return table;
	}

	@Override
	public Map<String, TableEvent> readMappedTable(OID... columns) throws SnmpConnectorException {
		List<TableEvent> table = readTable(columns);
		Map<String, TableEvent> map = new LinkedHashMap<String, TableEvent>(MapUtil.getSize(table.size()));

		for (Iterator<TableEvent> it = table.iterator(); it.hasNext();) {
			TableEvent tableEvent = it.next();
			// Error events are dropped, and rows are keyed by their index string, so a repeated
			// index keeps the last row.
			if (!tableEvent.isError()) {
				map.put(tableEvent.getIndex().toString(), tableEvent);
			}
		}

		return map;
	}

	/**
	 * Manual run: opens a connector to a fixed device, walks three interface columns and prints
	 * the values found.
	 */
	public static void main(String[] args) throws SnmpConnectorException {
		Device dev = new Device("192.168.206.233");
		dev.setSnmpPublicCommunity("public");
		Snmp2Connector snmp2Connector = new Snmp2Connector();
		snmp2Connector.open(dev);
		Map<OID, Variable> variable = snmp2Connector.walk(
			Arrays.asList(
				new OID(StandardOid.IF_OPER_STATUS.getValue()),
				new OID(StandardOid.IF_ADMIN_STATUS.getValue()),
				new OID(StandardOid.IF_LAST_CHANGE.getValue())
			));
		System.out.println(variable);
	}
}
