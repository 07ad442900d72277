/*
 * Pings arrays of IP addresses in parallel as a stateless EJB and returns one report entry per
 * address with its round-trip result. The main overload starts a PingTester for each address on a
 * fresh fixed pool, waits on a CountDownLatch and collects entries from a shared synchronized map.
 * The other overloads supply the default timeout or first load device IPs through an entity
 * service query.
 */
package com.melraro.nms.server;

import com.melraro.nms.common.Ip;
import com.melraro.nms.common.NamedThreadFactory;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.tran5ient.DeviceDisabledPingReportEntry;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class ReportServiceBean implements ReportServiceRemote
{
	private final static Logger log = LoggerFactory.getLogger(ReportServiceBean.class);

	/*
	 * Entity service used to load the devices to ping.
	 */
	@EJB(beanInterface=EntityServiceLocal.class)
	private EntityServiceLocal entityService;

	// 5 sec as ICMP packet timeout
	private final int TIMEOUT = 5000;

	/**
	 * Null or empty input returns an empty list without creating a pool. The timeout applies to
	 * each ping and goes unchanged to Ip.getPingRtt, while the overall wait stays fixed at 30
	 * seconds whatever it is.
	 */
	public Collection<DeviceDisabledPingReportEntry> pingDevices(int timeoutOut, String ... ipArray) {
		if (ipArray == null || ipArray.length == 0) return Collections.emptyList();

		int size = ipArray.length;
		log.debug("pingDevice size:{}", size);
		final Map<String,DeviceDisabledPingReportEntry> pingResult = Collections.synchronizedMap(new HashMap<String,DeviceDisabledPingReportEntry>(size));
		// One count per array element, duplicates included; each PingTester counts down in
		// finally, so a ping that fails still releases its count.
		final CountDownLatch doneSignal = new CountDownLatch(size);
		// Threads are capped at 50: with 120 addresses, 50 threads run and the other 70 tasks
		// queue.
		ExecutorService threadPool = Executors.newFixedThreadPool(
				Math.min(size, 50),                      // create up to 50 threads
				new NamedThreadFactory("pingDevices")); // with given thread name

		for (String ip: ipArray) {
			threadPool.execute(new PingTester(ip, pingResult, timeoutOut, doneSignal));
		}

		// then wait for all threads to complete. It is application blocking. So you can change it to a 
		// scheduled task that will call a listener when all threads were complete
		try {
			// On timeout, queued tasks are discarded and each address still without an entry gets
			// -1, so the result holds one entry per distinct address. If the wait is interrupted,
			// the catch runs instead and those addresses get no entry.
			if (!doneSignal.await(30, TimeUnit.SECONDS)) {
				// not all tasks finished within 30 seconds:
				// cancel pending pings and mark every ip without a result as unreachable
				List<Runnable> runnables = threadPool.shutdownNow();
				log.info("pingDevice was cancelled, pending ping size:{}", runnables.size());
				for (String ip: ipArray) {
					if (!pingResult.containsKey(ip)) {
						pingResult.put(ip, new DeviceDisabledPingReportEntry(ip, -1));
					}
				}
			}
		}
		catch (Exception e) {
			log.error("pingDevice awaitTermination", e);
		}
		finally {
			// The pool is created per call, so it is shut down on every path, which interrupts
			// pings still running.
			threadPool.shutdownNow();
		}
		Collection<DeviceDisabledPingReportEntry> returnCollection;
		// Copying the values view of a synchronized map needs the map's lock, since late pings may
		// still be writing.
		synchronized (pingResult) {
			returnCollection = new HashSet<DeviceDisabledPingReportEntry>(pingResult.values());
		}
		return returnCollection;
	}

	public Collection<DeviceDisabledPingReportEntry> pingDevices(String... ipArray) {
		return pingDevices(TIMEOUT, ipArray);
	}

	public Collection<DeviceDisabledPingReportEntry> pingDevices(String query, Map<String, Object> parameters, boolean isNamedQuery) {
		// The IPs of the matched devices are copied in list order and pinged with the 5000 ms
		// default.
		List<Device> deviceList = entityService.getEntities(query, parameters, isNamedQuery, false);

		String[] ipArray = new String[deviceList.size()];
		int i = 0;
		for (Device device : deviceList){		
			ipArray[i++] = device.getIp();
		}
		return pingDevices(TIMEOUT, ipArray);
	}

	public String getName() {
		return "ReportServiceRemote";
	}



	private class PingTester implements Runnable {
		private String ip;
		private Map<String,DeviceDisabledPingReportEntry> pingResult;
		private int timeout;
		private CountDownLatch doneSignal;

		public PingTester(String ip,Map<String,DeviceDisabledPingReportEntry> pingResult, int timeout, CountDownLatch doneSignal) {
			this.ip = ip;
			this.pingResult = pingResult;
			this.timeout = timeout;
			this.doneSignal = doneSignal;
		}

		@Override
		public void run() {
			DeviceDisabledPingReportEntry entry;
			try {
				int time = Ip.getPingRtt(this.ip, this.timeout);

				entry = new DeviceDisabledPingReportEntry(this.ip,time);
				// Entries are keyed by ip, so a repeated address keeps whichever result is written
				// last.
				pingResult.put(this.ip, entry);
			}
			catch (Exception e) {
				// -1 marks a ping that threw, the same value used for addresses that timed out.
				entry = new DeviceDisabledPingReportEntry(this.ip,-1);
				pingResult.put(this.ip, entry);
				log.error("Error on pingDevice ", e);
			}
			finally{
				this.doneSignal.countDown();
			}
		}

	}



	@Override
	public int pingSingleDevice(String ip) {
		// A single ping uses a fixed 2000 ms timeout rather than TIMEOUT.
		return Ip.getPingRtt(ip, 2000);
	}

}
