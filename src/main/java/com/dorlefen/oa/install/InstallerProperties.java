/*
 * Binds the erp.install settings into a validated record at startup: a blank token or version, or
 * any missing path, fails binding and the application does not start. exitAfterComplete is
 * primitive, so it is false when unset.
 */
package com.dorlefen.oa.install;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.nio.file.Path;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Validated
@ConfigurationProperties(prefix = "erp.install")
public record InstallerProperties(
    @NotBlank String token,
    @NotNull Path installRoot,
    @NotNull Path configFile,
    @NotNull Path pendingFile,
    @NotNull Path lockFile,
    @NotNull Path operationLockFile,
    @NotBlank String version,
    boolean exitAfterComplete
) {
}
