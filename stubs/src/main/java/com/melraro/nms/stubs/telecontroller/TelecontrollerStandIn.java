/*
 * Stand-in of a telecontroller device (T1 series), for this project's runs and tests. Like the
 * real unit it opens a TCP connection to the NMS (TelecontrollerAgent, on loopback) and speaks the
 * text protocol the server's telecontroller agent reads and writes:
 * - it announces itself with a heartbeat report: $$<flag><length>,<imei>,AAA,31,<fields>*<checksum>
 * - to a track request (@@<flag>..,<imei>,A10*..) it answers with a location report (AAA, event 34)
 *   of the same flag, holding its location, date, output status (field 14, hex, bit 0 for port 1)
 *   and analog inputs (field 15);
 * - to an output control request (@@<flag>..,<imei>,C01,0,<one char per output>*..) it sets each
 *   output given as '1', clears each given as '0', leaves each '2' and answers C01,OK.
 * report(event) sends an automatic event report (for example 23: external power off).
 *
 * Run: java -cp stubs/target/classes com.melraro.nms.stubs.telecontroller.TelecontrollerStandIn PORT IMEI
 */
package com.melraro.nms.stubs.telecontroller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.Adler32;

public class TelecontrollerStandIn implements Runnable
{
	private final String imei;
	private final String latitude;
	private final String longitude;
	private final String analogInputs;
	private final Socket socket;
	private final OutputStream out;
	private final BufferedReader in;
	private volatile int outputs;

	/** Connects to the agent on the loopback port and sends its first heartbeat. */
	public TelecontrollerStandIn(int port, String imei, String latitude, String longitude, String analogInputs) throws IOException
	{
		this.imei = imei;
		this.latitude = latitude;
		this.longitude = longitude;
		this.analogInputs = analogInputs;
		socket = new Socket(InetAddress.getLoopbackAddress(), port);
		out = socket.getOutputStream();
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
		Thread thread = new Thread(this, "TelecontrollerStandIn-" + imei);
		thread.setDaemon(true);
		thread.start();
		report("31");
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 2)
		{
			System.err.println("usage: TelecontrollerStandIn PORT IMEI");
			System.exit(2);
		}
		TelecontrollerStandIn standIn = new TelecontrollerStandIn(Integer.parseInt(args[0]), args[1], "20.625205", "-103.322931", "01F1|0081||02D5|00FA");
		System.out.println("telecontroller stand-in " + args[1] + " connected to 127.0.0.1:" + args[0]);
		while (!standIn.socket.isClosed())
			Thread.sleep(1000L);
	}

	/** The outputs as bits, bit 0 for port 1; a set output is a port switched off. */
	public int getOutputs()
	{
		return outputs;
	}

	public boolean isConnected()
	{
		return !socket.isClosed();
	}

	public void close() throws IOException
	{
		socket.close();
	}

	/** Sends an automatic event report with the given event code. */
	public void report(String event) throws IOException
	{
		send('A', "AAA", event);
	}

	@Override
	public void run()
	{
		try
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				String[] fields = line.substring(0, line.lastIndexOf('*')).split(",");
				char flag = fields[0].charAt(2);
				if ("A10".equals(fields[2]))
					send(flag, "AAA", "34");
				else if ("C01".equals(fields[2]))
				{
					String status = fields[4];
					for (int i = 0; i < status.length(); i++)
						if (status.charAt(i) == '1')
							outputs |= 1 << i;
						else if (status.charAt(i) == '0')
							outputs &= ~(1 << i);
					send(flag, "C01", null);
				}
			}
		}
		catch (IOException e)
		{
			// closed
		}
	}

	private synchronized void send(char flag, String command, String event) throws IOException
	{
		StringBuilder trailing = new StringBuilder().append(',').append(imei).append(',').append(command);
		if (event == null)
			trailing.append(",OK");
		else
		{
			String date = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
			trailing.append(',').append(event).append(',').append(latitude).append(',').append(longitude).append(',').append(date)
					.append(",A,0,13,0,282,3.1,1587,11845161,2687159,334|20|0853|29BB,")
					.append(String.format("%04X", outputs)).append(',').append(analogInputs).append(',');
		}
		trailing.append('*');
		String frame = "$$" + flag + (trailing.length() + 4) + trailing;
		Adler32 adler = new Adler32();
		adler.update(frame.getBytes(StandardCharsets.US_ASCII));
		frame += String.format("%02X", (adler.getValue() - 1) & 0xFF) + "\r\n";
		out.write(frame.getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}
}
