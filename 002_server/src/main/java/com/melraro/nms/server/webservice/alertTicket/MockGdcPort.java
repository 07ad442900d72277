package com.melraro.nms.server.webservice.alertTicket;

public class MockGdcPort implements GdcPortType 
{
	private static MockGdcPort instance = new MockGdcPort();
	private MockGdcPort() 
	{
	}
	
	public static MockGdcPort getInstance()
	{
		return instance;
	}

	public String crearIncidente( String ipWan, String fechaAfectacion )
	{
		return "0";
	}
	
	@Override
	public String crearIncidenteInterface( String ipWan, String fechaAfectacion, String tipo )
	{
		return "0";
	}
	
	@Override
	public String resolverIncidente( String idIncidente, String ip, String finAfectacion, String solucion ) {
		// AlertTicketWebservice ignores this result, so null is never read.
		return null;
	}

	@Override
	public String sumar( String op1, String op2 )
	{
		return "-1";
	}


}
