/*
 * Installer response envelope: ok sets code 0 and message "ok" with the data, while error keeps
 * the given code and message with null data.
 */
package com.dorlefen.oa.install;

public record InstallApiResponse<T>(int code, String message, T data) {
  public static <T> InstallApiResponse<T> ok(T data) {
    return new InstallApiResponse<>(0, "ok", data);
  }

  public static InstallApiResponse<Void> error(int code, String message) {
    return new InstallApiResponse<>(code, message, null);
  }
}
