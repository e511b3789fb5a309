// Stand-in for the Hyphenate chat SDK (a vendor's chat service): a refused synchronous call.
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {
  private final int errorCode;

  public HyphenateException(int errorCode, String description) {
    super(errorCode + ": " + description);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
