/*
 * Reports an encoder or input-format failure as a checked IOException.
 */
package com.welmelix.lame;

import java.io.IOException;

public class LameException extends IOException {

  /**
   * @param message Exception message
   */
  public LameException(String message) {
    super(message);
  }

}
