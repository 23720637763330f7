/*
 * Maps three installer endpoints onto InstallerService and wraps each returned map in an ok
 * envelope, while thrown exceptions go to InstallApiExceptionHandler. All paths fall under
 * /api/install/, so SetupTokenFilter demands the setup token before any of them runs.
 */
package com.dorlefen.oa.install;

import jakarta.validation.Valid;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/install")
public class InstallerController {
  private final InstallerService installerService;

  public InstallerController(InstallerService installerService) {
    this.installerService = installerService;
  }

  @GetMapping("/status")
  public InstallApiResponse<Map<String, Object>> status() {
    return InstallApiResponse.ok(installerService.status());
  }

  @PostMapping("/test-database")
  public InstallApiResponse<Map<String, Object>> testDatabase(@Valid @RequestBody InstallRequest.Database database) {
    return InstallApiResponse.ok(installerService.testDatabase(database));
  }

  @PostMapping("/complete")
  public InstallApiResponse<Map<String, Object>> complete(@Valid @RequestBody InstallRequest.Complete request) {
    return InstallApiResponse.ok(installerService.complete(request));
  }
}
