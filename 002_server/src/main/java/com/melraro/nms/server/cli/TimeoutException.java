/*
 * Unchecked exception thrown when OpenStreamReader.capture reaches its empty-cycle limit, so it
 * can propagate from methods that don't declare it.
 */
package com.melraro.nms.server.cli;

public class TimeoutException extends RuntimeException {

  private static final long serialVersionUID = -714518401598874582L;

}
