/*
 * Spring Boot entry point for the installer, binding InstallerProperties from the erp.install
 * settings.
 */
package com.dorlefen.oa.install;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.flyway.FlywayAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

/**
 * With DataSource and Flyway auto-configuration excluded, startup creates no database connection
 * pool and runs no migrations.
 */
@SpringBootApplication(exclude = {DataSourceAutoConfiguration.class, FlywayAutoConfiguration.class})
@EnableConfigurationProperties(InstallerProperties.class)
public class InstallerApplication {
  public static void main(String[] args) {
    SpringApplication.run(InstallerApplication.class, args);
  }
}
