/*
 * Turns exceptions thrown while handling installer requests into InstallApiResponse error bodies
 * with a matching HTTP status. Spring picks the most specific handler, so the Exception handler
 * only receives what the other three don't match. InstallApiException supplies its own status and
 * code, while validation and missing-resource errors get the fixed codes 40001 and 40400.
 */
package com.dorlefen.oa.install;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.resource.NoResourceFoundException;

@RestControllerAdvice
public class InstallApiExceptionHandler {
  private static final Logger log = LoggerFactory.getLogger(InstallApiExceptionHandler.class);

  @ExceptionHandler(InstallApiException.class)
  public ResponseEntity<InstallApiResponse<Void>> handleInstallError(InstallApiException exception) {
    return ResponseEntity.status(exception.status())
        .body(InstallApiResponse.error(exception.code(), exception.getMessage()));
  }

  @ExceptionHandler(MethodArgumentNotValidException.class)
  public ResponseEntity<InstallApiResponse<Void>> handleValidation(MethodArgumentNotValidException exception) {
    // Only the first field error is reported. With no field errors, or a null default message, the
    // generic installer-parameter text is used.
    String message = exception.getBindingResult().getFieldErrors().stream()
        .findFirst()
        .map(error -> error.getDefaultMessage() == null ? "安装参数不正确" : error.getDefaultMessage())
        .orElse("安装参数不正确");
    return ResponseEntity.badRequest().body(InstallApiResponse.error(40001, message));
  }

  @ExceptionHandler(NoResourceFoundException.class)
  public ResponseEntity<InstallApiResponse<Void>> handleMissingResource() {
    return ResponseEntity.status(HttpStatus.NOT_FOUND)
        .body(InstallApiResponse.error(40400, "资源不存在"));
  }

  @ExceptionHandler(Exception.class)
  public ResponseEntity<InstallApiResponse<Void>> handleUnexpected(Exception exception) {
    // Only the exception's simple class name is logged, and the client gets a fixed message, so
    // neither the exception message nor a stack trace appears in the log or the response.
    log.error("Installer operation failed ({})", exception.getClass().getSimpleName());
    return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
        .body(InstallApiResponse.error(50000, "安装操作失败，请检查配置后重试"));
  }
}
