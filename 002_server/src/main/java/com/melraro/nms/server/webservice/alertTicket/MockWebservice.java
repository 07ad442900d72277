package com.melraro.nms.server.webservice.alertTicket;

/**
 * Does-nothing ticket service: test is always false, createTicket always returns 0 and
 * resolveTicket has no effect. The shared public instance lets callers hold a WebServiceInterface
 * without any remote service.
 */
public class MockWebservice implements WebServiceInterface 
{
	public final static MockWebservice instance = new MockWebservice();
	
	public boolean test() 
	{
		return false;
	}

	@Override
	public int createTicket( String category, long date, int type, int severity, String ip, long deviceId, Extra... extra ) 
	{
		// Returning 0 matches the "no ticket" value that the real implementations skip on resolve.
		return 0;
	}

	@Override
	public void resolveTicket( String category, long date, int type, int severity, int ticket, String ip, long deviceId, Extra... extra ) 
	{
	}
}
