package com.melraro.nms.server.webservice.alertTicket;

public class MockPerformancePort implements PerformancePortType 
{
	private static MockPerformancePort instance = new MockPerformancePort();
	private MockPerformancePort() 
	{
	}
	
	public static MockPerformancePort getInstance()
	{
		return instance;
	}
	
	@Override
	public String crearAlertaPerformance( String id, String valor )
	{
		return null;
	}
	
	@Override
	public String resolverAlertaPerformance( String id, String valor )
	{
		return null;
	}

	@Override
	public String sumar( String op1, String op2 )
	{
		return "-1";
	}
}
