/*
 * Contract for components that are started and later stopped.
 */
package com.melraro.nms.common;

public interface Startable {

	void start();

	void stop();
}
