/*
 * Renders a throwable's stack trace to a string and unwraps nested causes from ExecutionException,
 * EJBException, ServerException and RemoteException.
 */
package com.melraro.nms.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.concurrent.ExecutionException;

import javax.ejb.EJBException;

public class Throwables {

	public static String toString(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Only an ExecutionException is unwrapped; any other exception is returned as is.
	 */
	public static Throwable getCause(Exception e) {
		Throwable cause = e;
		if(e instanceof ExecutionException) {
			cause = e.getCause();
			if(cause instanceof EJBException) {
				cause = getCause((EJBException) cause);
			}
		}
		return cause;
	}

	/**
	 * Peels at most three layers, the EJB's caused-by exception, then a ServerException's cause,
	 * then a RemoteException's cause, stopping at the first null.
	 */
	public static Throwable getCause(EJBException e) {
		Throwable cause = e;
		Throwable throwable = e.getCausedByException();
		if(throwable != null) {
			cause = throwable;
			if(cause instanceof ServerException) {
				throwable = ((ServerException) cause).getCause();
				if(throwable != null) {
					cause = throwable;
					if(cause instanceof RemoteException) {
						throwable = ((RemoteException) cause).getCause();
						if(throwable != null) {
							cause = throwable;
						}
					}
				}
			}
		}
		return cause;
	}

	private Throwables() {
	}
}
