/*
 * Checked exception thrown when a CLI login is rejected.
 */
package com.melraro.nms.server.cli;

public class LoginException extends Exception {

  private static final long serialVersionUID = -4419033740657321767L;

}
