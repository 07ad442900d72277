/*
 * Reads everything available from a stream in timed polling cycles and returns it as text. Each
 * cycle sleeps for cycleWaitTime, then reads whatever bytes are available without blocking. A
 * cycle that yields nothing counts as empty, and any data resets the count. capture returns once
 * there have been enough empty cycles, some text has arrived, and the stop string occurs. The text
 * is cut before the last occurrence of the stop string. If maxEmptyCycles empty cycles pass first,
 * capture throws TimeoutException.
 */
package com.melraro.nms.server.cli;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class OpenStreamReader {

  private InputStream in;
  private long cycleWaitTime;
  private int maxEmptyCycles;
  private String stopString;
  private Charset charset;

  public OpenStreamReader(InputStream in) {
    // Defaults are 550 ms per cycle and at most 32 empty cycles, which means about 17.6 seconds of
    // silence before a timeout.
    this(in, 550, 32, "", Charset.defaultCharset());
  }

  public OpenStreamReader(InputStream in, Charset charset) {
    this(in, 550, 32, "", charset);
  }

  public OpenStreamReader(InputStream in, long cycleWaitTime, int maxEmptyCycles, String stopString,
      Charset charset) {
    this.in = in;
    this.cycleWaitTime = cycleWaitTime;
    this.maxEmptyCycles = maxEmptyCycles;
    this.stopString = stopString;
    this.charset = charset;
  }

  public final long getCycleWaitTime() {
    return cycleWaitTime;
  }

  public final void setCycleWaitTime(long cycleWaitTime) {
    this.cycleWaitTime = cycleWaitTime;
  }

  public final int getMaxEmptyCycles() {
    return maxEmptyCycles;
  }

  public final void setMaxEmptyCycles(int maxEmptyCycles) {
    this.maxEmptyCycles = maxEmptyCycles;
  }

  public final String getStopString() {
    return stopString;
  }

  public final void setStopString(String stopString) {
    this.stopString = stopString;
  }

  public final Charset getCharset() {
    return charset;
  }

  public final void setCharset(Charset charset) {
    this.charset = charset;
  }

  public String capture() throws IOException, TimeoutException {
    return capture(3);
  }

  /**
   * For example, with the defaults and minEmptyCycles 3, a reply that ends with the stop string
   * returns after three quiet cycles, about 1.65 seconds after the data stops. If minEmptyCycles
   * is at least maxEmptyCycles, the loop can only end by timing out.
   */
  public String capture(int minEmptyCycles) throws IOException, TimeoutException {
    StringBuilder builder = new StringBuilder();
    int stopIdx = -1;
    int emptyCycles = 0;

    do {
      try {
        // An interrupt is swallowed, which just shortens that cycle.
        Thread.sleep(cycleWaitTime);
      } catch (InterruptedException ex) {}
      int available = in.available();
      if (available > 0) {
        byte[] buff = new byte[available];
        in.read(buff);
        builder.append(new String(buff, charset));
        emptyCycles = 0;
      } else {
        emptyCycles++;
      }
    } while (emptyCycles < maxEmptyCycles
        && (emptyCycles < minEmptyCycles || builder.length() == 0 || (stopIdx =
            builder.lastIndexOf(stopString)) < 0));

    if (emptyCycles >= maxEmptyCycles) {
      throw new TimeoutException();
    }

    return stopIdx < 0 ? builder.toString() : builder.substring(0, stopIdx);
  }

}
