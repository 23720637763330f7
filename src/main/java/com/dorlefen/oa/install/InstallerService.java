/*
 * Serves the installer API: status reports installation state from which files exist, testDatabase
 * opens a short-lived connection only to read the server version, and complete performs the
 * installation. complete takes a file lock, then install runs its steps in this order: refuse if
 * the lock file exists, connect, write the credentials to the pending file, run Flyway migrations,
 * upsert the administrator, move the pending file onto the config file, and finally write the lock
 * file. A failed connection becomes a 40002 client error, while other SQL or I/O failures become
 * IllegalStateException. After success the application can optionally shut itself down.
 */
package com.dorlefen.oa.install;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.flywaydb.core.Flyway;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * Every file in InstallerProperties is resolved against the install root, so an absolute path stays
 * as it is.
 */
@Service
public class InstallerService {
  private final InstallerProperties properties;
  private final ApplicationContext context;

  public InstallerService(InstallerProperties properties, ApplicationContext context) {
    this.properties = properties;
    this.context = context;
  }

  public Map<String, Object> status() {
    // LinkedHashMap keeps the keys in insertion order; "pending" is true when a run wrote the
    // pending file but stopped before moving it onto the config file.
    Map<String, Object> status = new LinkedHashMap<>();
    status.put("installed", Files.exists(resolve(properties.lockFile())));
    status.put("pending", Files.exists(resolve(properties.pendingFile())));
    status.put("version", properties.version());
    return status;
  }

  public Map<String, Object> testDatabase(InstallRequest.Database database) {
    // connect already turns a failed connection into the 40002 error, so only a failure reading
    // metadata reaches the catch below.
    try (Connection connection = connect(database)) {
      return Map.of("serverVersion", connection.getMetaData().getDatabaseProductVersion());
    } catch (SQLException exception) {
      throw new IllegalStateException("PostgreSQL metadata could not be read", exception);
    }
  }

  /**
   * Runs under an exclusive lock on the operation lock file, so two installations never overlap;
   * the lock file is written last, once the database and the settings are in place.
   */
  public Map<String, Object> complete(InstallRequest.Complete request) {
    Path operationLockFile = resolve(properties.operationLockFile());
    try {
      // FileChannel.open with CREATE does not create missing parent directories.
      Files.createDirectories(operationLockFile.getParent());
      try (FileChannel channel = FileChannel.open(operationLockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
          FileLock lock = channel.tryLock()) {
        // tryLock answers null when another process holds the lock, and throws within this one.
        if (lock == null) {
          throw new OverlappingFileLockException();
        }
        // An InstallApiException from install is unchecked, so it passes through both catch
        // clauses unchanged.
        install(request);
      } catch (OverlappingFileLockException exception) {
        throw new InstallApiException(HttpStatus.CONFLICT, 40902, "安装正在进行中，请稍后再试");
      }
    } catch (IOException | SQLException exception) {
      // This covers failures from the migration, the administrator insert and the file writes.
      throw new IllegalStateException("Installation failed", exception);
    }
    // This is reached only when install returned normally, so a refused or failed install never
    // shuts the application down.
    if (properties.exitAfterComplete()) {
      exitAfterResponse();
    }
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("installed", true);
    result.put("version", properties.version());
    return result;
  }

  private void install(InstallRequest.Complete request) throws IOException, SQLException {
    // The check happens while the lock is held, so two concurrent requests cannot both pass it.
    if (Files.exists(resolve(properties.lockFile()))) {
      throw new InstallApiException(HttpStatus.CONFLICT, 40901, "系统已安装");
    }
    InstallRequest.Database database = request.database();
    String url = jdbcUrl(database);
    try (Connection connection = connect(database)) {
      Properties settings = new Properties();
      settings.setProperty("spring.datasource.url", url);
      settings.setProperty("spring.datasource.username", database.username());
      settings.setProperty("spring.datasource.password", database.password());
      // The credentials are on disk before the migration starts, so a run that fails later leaves
      // this file behind and status reports "pending".
      Path pendingFile = write(properties.pendingFile(), settings);
      // Flyway opens its own connections from the same URL and credentials; the connection above
      // is used only for the administrator insert.
      Flyway.configure().dataSource(url, database.username(), database.password()).load().migrate();
      saveAdministrator(connection, request.administrator());
      Path configFile = resolve(properties.configFile());
      Files.createDirectories(configFile.getParent());
      // REPLACE_EXISTING lets a retry overwrite a config file left by an earlier run.
      Files.move(pendingFile, configFile, StandardCopyOption.REPLACE_EXISTING);
    }
    Properties installation = new Properties();
    installation.setProperty("version", properties.version());
    installation.setProperty("installedAt", OffsetDateTime.now().toString());
    // If any earlier step threw, no lock file exists, so a later complete is not refused with
    // 40901.
    write(properties.lockFile(), installation);
  }

  /** A retry after an installation that broke off before the lock file updates the same login. */
  private static void saveAdministrator(Connection connection, InstallRequest.Administrator administrator)
      throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(
        "INSERT INTO sys_user (login_name, display_name, password_hash, admin) VALUES (?, ?, ?, TRUE) "
            + "ON CONFLICT (login_name) DO UPDATE SET display_name = EXCLUDED.display_name, "
            + "password_hash = EXCLUDED.password_hash, admin = TRUE")) {
      statement.setString(1, administrator.loginName());
      statement.setString(2, administrator.displayName());
      // BCrypt salts each hash, so two runs store different hashes for the same password; checking
      // must use matches.
      statement.setString(3, new BCryptPasswordEncoder().encode(administrator.password()));
      statement.executeUpdate();
    }
  }

  /** The driver's own message never reaches the client. */
  private static Connection connect(InstallRequest.Database database) {
    try {
      return DriverManager.getConnection(jdbcUrl(database), database.username(), database.password());
    } catch (SQLException exception) {
      throw new InstallApiException(HttpStatus.BAD_REQUEST, 40002, "无法连接 PostgreSQL，请检查连接参数");
    }
  }

  /** An IPv6 literal given without brackets is put in brackets. */
  private static String jdbcUrl(InstallRequest.Database database) {
    String host = database.host().contains(":") && !database.host().startsWith("[")
        ? "[" + database.host() + "]"
        : database.host();
    return "jdbc:postgresql://" + host + ":" + database.port() + "/" + database.database()
        + "?sslmode=" + database.sslMode();
  }

  private Path write(Path file, Properties values) throws IOException {
    Path target = resolve(file);
    Files.createDirectories(target.getParent());
    // newOutputStream with no options truncates an existing file, so each write replaces the whole
    // content.
    try (OutputStream output = Files.newOutputStream(target)) {
      values.store(output, "Written by the installer");
    }
    return target;
  }

  private Path resolve(Path file) {
    return properties.installRoot().resolve(file);
  }

  /** The short pause lets the response reach the client before the context closes. */
  private void exitAfterResponse() {
    new Thread(() -> {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException exception) {
        Thread.currentThread().interrupt();
      }
      // SpringApplication.exit closes the context and returns the exit code that System.exit then
      // uses.
      System.exit(SpringApplication.exit(context));
    }, "installer-exit").start();
  }
}
