/*
 * Groups the installer's JSON request bodies as nested records whose Bean Validation constraints
 * are checked before the controller runs. The private constructor leaves the outer class as a
 * namespace only.
 */
package com.dorlefen.oa.install;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

public final class InstallRequest {
  private InstallRequest() {
  }

  /**
   * Port is a primitive int, so a missing port binds as 0 and fails the minimum of 1. The host
   * pattern admits bracketed IPv6 literals such as [::1]. Database names are 1-63 characters and
   * usernames 1-128, each starting with a letter or underscore.
   */
  public record Database(
      @NotBlank(message = "请填写 PostgreSQL 地址") @Size(max = 253, message = "PostgreSQL 地址过长") @Pattern(regexp = "[A-Za-z0-9._:\\-\\[\\]]+", message = "PostgreSQL 地址格式不正确") String host,
      @Min(value = 1, message = "PostgreSQL 端口不正确") @Max(value = 65535, message = "PostgreSQL 端口不正确") int port,
      @NotBlank(message = "请填写数据库名") @Pattern(regexp = "[A-Za-z_][A-Za-z0-9_-]{0,62}", message = "数据库名格式不正确") String database,
      @NotBlank(message = "请填写数据库账号") @Pattern(regexp = "[A-Za-z_][A-Za-z0-9_.-]{0,127}", message = "数据库账号格式不正确") String username,
      @NotBlank(message = "请填写数据库密码") @Size(max = 500, message = "数据库密码过长") String password,
      @NotBlank(message = "请选择 SSL 模式") @Pattern(regexp = "disable|allow|prefer|require|verify-ca|verify-full", message = "SSL 模式不正确") String sslMode
  ) {
  }

  /**
   * Login name is 3-64 characters: "ab1" passes, "1ab" fails on the leading digit, and "ab" is too
   * short.
   */
  public record Administrator(
      @NotBlank(message = "请填写管理员账号") @Pattern(regexp = "[A-Za-z][A-Za-z0-9_.-]{2,63}", message = "管理员账号需以字母开头，长度为 3-64 位") String loginName,
      @NotBlank(message = "请填写管理员姓名") @Size(max = 100, message = "管理员姓名不能超过 100 个字符") String displayName,
      @NotBlank(message = "请填写管理员密码") @Size(min = 8, max = 200, message = "管理员密码长度需为 8-200 位") String password
  ) {
  }

  public record Complete(
      @NotNull(message = "缺少 PostgreSQL 配置") @Valid Database database,
      @NotNull(message = "缺少管理员配置") @Valid Administrator administrator
  ) {
  }
}
