package com.melraro.nms.server.webservice.alertTicket;

public class MockGenericPort implements GenericPortType
{
	private static MockGenericPort instance = new MockGenericPort();
	private MockGenericPort()
	{
	}

	public static MockGenericPort getInstance()
	{
		return instance;
	}

	@Override
	public String sumar( String op1, String op2 )
	{
		return "-1";
	}

	@Override
	public String createTicket( String category, String date, String type, String severity, String id, String deviceId, Extra[] extra )
	{
		return "0";
	}
	
	@Override
	public String resolveTicket( String category, String date, String type, String severity, String ticket, String ip, String deviceId, Extra[] extra )
	{
		// Only ever reached with a real ticket id, since resolveTicket returns early when the
		// ticket is 0.
		return null;
	}
}
