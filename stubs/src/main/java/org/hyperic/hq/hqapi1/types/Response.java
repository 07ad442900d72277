/*
 * Stand-in replacement of Hyperic's HQApi client type, written for this project's runs and tests:
 * only the members the project calls, filled from the XML the HQ server stand-in sends.
 */
package org.hyperic.hq.hqapi1.types;

public abstract class Response
{
	private ResponseStatus status;
	private ServiceError error;

	public ResponseStatus getStatus()
	{
		return status;
	}

	public void setStatus(ResponseStatus status)
	{
		this.status = status;
	}

	public ServiceError getError()
	{
		return error;
	}

	public void setError(ServiceError error)
	{
		this.error = error;
	}
}
