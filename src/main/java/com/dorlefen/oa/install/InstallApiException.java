package com.dorlefen.oa.install;

import org.springframework.http.HttpStatus;

/**
 * A failure that InstallApiExceptionHandler turns into the error envelope, with its HTTP status and
 * numeric code; the message is shown to the client as it is.
 */
public class InstallApiException extends RuntimeException {
  private final HttpStatus status;
  private final int code;

  /**
   * The codes used with this exception begin with the HTTP status digits: 40901 and 40902 with
   * 409, 40002 with 400.
   */
  public InstallApiException(HttpStatus status, int code, String message) {
    super(message);
    this.status = status;
    this.code = code;
  }

  public HttpStatus status() {
    return status;
  }

  public int code() {
    return code;
  }
}
