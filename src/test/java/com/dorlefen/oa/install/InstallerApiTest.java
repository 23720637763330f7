/*
 * Drives the installer endpoints through MockMvc against a real PostgreSQL server, with the
 * install root pointed at a fresh temporary directory. The earlier tests check the setup token,
 * the status of an empty root, the not-found envelope, database testing and field validation. None
 * of them leaves a lock file, and the validation test checks that no pending file is written. The
 * two ordered tests then create a throwaway database, complete one installation and check what it
 * wrote, and finally expect a second completion to be refused. The database is dropped after all
 * tests.
 */
package com.dorlefen.oa.install;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.matchesPattern;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Needs PostgreSQL: PGHOST, PGPORT, PGUSER and PGPASSWORD override 127.0.0.1, 5432 and postgres.
 * The tests that install run last.
 */
@SpringBootTest(properties = {"erp.install.token=test-token", "erp.install.exit-after-complete=false"})
@AutoConfigureMockMvc
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InstallerApiTest {
  private static final String HOST = System.getenv().getOrDefault("PGHOST", "127.0.0.1");
  private static final String PORT = System.getenv().getOrDefault("PGPORT", "5432");
  private static final String USER = System.getenv().getOrDefault("PGUSER", "postgres");
  private static final String PASSWORD = System.getenv().getOrDefault("PGPASSWORD", "postgres");
  // The millisecond suffix gives each run its own database name, so a run does not collide with a
  // database left by an earlier one.
  private static final String DATABASE = "installer_test_" + System.currentTimeMillis();

  @Autowired
  private MockMvc mockMvc;

  @Autowired
  private InstallerProperties properties;

  @DynamicPropertySource
  static void installRoot(DynamicPropertyRegistry registry) throws Exception {
    // Each context start gets a new empty directory under target, which is why the status test can
    // expect installed and pending to be false.
    Path root = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "install-root");
    registry.add("erp.install.install-root", root::toString);
  }

  @AfterAll
  static void dropDatabase() throws Exception {
    // WITH (FORCE) ends any sessions still connected, so the drop does not fail on them.
    execute("DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)");
  }

  @Test
  void setupTokenIsRequired() throws Exception {
    // A missing token gives 40301 both without a context path and under the "/oa" context path.
    mockMvc.perform(get("/api/install/status")).andExpect(jsonPath("$.code").value(40301));
    mockMvc.perform(get("/oa/api/install/status").contextPath("/oa")).andExpect(jsonPath("$.code").value(40301));
    mockMvc.perform(get("/api/install/status").header("X-Setup-Token", "wrong"))
        .andExpect(status().isForbidden()).andExpect(jsonPath("$.code").value(40301));
    // call adds the right token, so the same request now succeeds.
    call(get("/api/install/status")).andExpect(status().isOk());
  }

  @Test
  void statusOfFreshInstallRoot() throws Exception {
    call(get("/api/install/status")).andExpect(jsonPath("$.message").value("ok"))
        .andExpect(jsonPath("$.data.installed").value(false)).andExpect(jsonPath("$.data.pending").value(false))
        .andExpect(jsonPath("$.data.version", matchesPattern("\\d[\\w.-]*")));
  }

  @Test
  void unknownPathAnswersNotFoundEnvelope() throws Exception {
    // An unmatched path under the installer prefix still answers with the JSON envelope and code
    // 40400.
    call(get("/api/install/nothing")).andExpect(status().isNotFound()).andExpect(jsonPath("$.code").value(40400));
  }

  @Test
  void testDatabaseReportsServerVersion() throws Exception {
    // The connection goes to the built-in "postgres" database, so the test needs no database of
    // its own.
    call(post("/api/install/test-database").content(database("postgres", "disable")))
        .andExpect(jsonPath("$.code").value(0)).andExpect(jsonPath("$.data.serverVersion", matchesPattern("\\d.*")));
  }

  @Test
  void testDatabaseHidesConnectionFailure() throws Exception {
    // The database name does not exist, so the connection fails; the response carries the fixed
    // message rather than the driver's text.
    call(post("/api/install/test-database").content(database("no_such_database", "disable")))
        .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value(40002))
        .andExpect(jsonPath("$.message").value("无法连接 PostgreSQL，请检查连接参数"));
  }

  @Test
  void invalidFieldsNeverReachTheService() throws Exception {
    call(post("/api/install/test-database").content(database("postgres", "bogus")))
        .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("SSL 模式不正确"));
    // "7-chars" has 7 characters, one below the lower bound of 8, so validation rejects it with
    // 40001.
    call(post("/api/install/complete").content(complete("7-chars")))
        .andExpect(jsonPath("$.code").value(40001)).andExpect(jsonPath("$.message").value("管理员密码长度需为 8-200 位"));
    // No pending file shows that install never started writing.
    assertThat(properties.installRoot().resolve(properties.pendingFile())).doesNotExist();
  }

  @Test
  @Order(Order.DEFAULT + 1)
  void completeInstallsDatabaseAdministratorAndLock() throws Exception {
    // The database must exist before complete, because install connects to it and a failed
    // connection answers 40002.
    execute("CREATE DATABASE " + DATABASE);
    call(post("/api/install/complete").content(complete("admin-password")))
        .andExpect(jsonPath("$.code").value(0)).andExpect(jsonPath("$.data.installed").value(true));

    Properties config = new Properties();
    try (var reader = Files.newBufferedReader(properties.installRoot().resolve(properties.configFile()))) {
      config.load(reader);
    }
    // This is the URL jdbcUrl builds from the same host, port and sslmode, so the saved config
    // must contain it exactly.
    String url = "jdbc:postgresql://" + HOST + ":" + PORT + "/" + DATABASE + "?sslmode=disable";
    assertThat(config).containsEntry("spring.datasource.url", url)
        .containsEntry("spring.datasource.username", USER).containsEntry("spring.datasource.password", PASSWORD);
    assertThat(properties.installRoot().resolve(properties.lockFile())).exists();
    try (Connection connection = DriverManager.getConnection(url, USER, PASSWORD);
        var query = connection.prepareStatement("SELECT password_hash FROM sys_user WHERE login_name = ? AND admin")) {
      query.setString(1, "admin");
      var row = query.executeQuery();
      assertThat(row.next()).isTrue();
      // A fresh encoder can verify the stored hash because BCrypt keeps its salt inside the hash.
      assertThat(new BCryptPasswordEncoder().matches("admin-password", row.getString(1))).isTrue();
    }
    call(get("/api/install/status")).andExpect(jsonPath("$.data.installed").value(true));
  }

  @Test
  @Order(Order.DEFAULT + 2)
  void secondCompleteIsRefused() throws Exception {
    // The lock file from the previous test is still there, so install refuses with 40901 before it
    // connects.
    call(post("/api/install/complete").content(complete("admin-password")))
        .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value(40901));
  }

  private ResultActions call(MockHttpServletRequestBuilder request) throws Exception {
    // Every call sends the token configured in @SpringBootTest and a JSON content type, including
    // GET requests.
    return mockMvc.perform(request.header("X-Setup-Token", "test-token").contentType(MediaType.APPLICATION_JSON));
  }

  private static String database(String name, String sslMode) {
    // The port is inserted without quotes, so it reaches the request as a JSON number.
    return """
        {"host":"%s","port":%s,"database":"%s","username":"%s","password":"%s","sslMode":"%s"}"""
        .formatted(HOST, PORT, name, USER, PASSWORD, sslMode);
  }

  private static String complete(String password) {
    // The database part is nested as a whole object, always naming DATABASE with sslmode disable.
    return """
        {"database":%s,"administrator":{"loginName":"admin","displayName":"管理员","password":"%s"}}"""
        .formatted(database(DATABASE, "disable"), password);
  }

  private static void execute(String sql) throws Exception {
    // Statements go through the built-in "postgres" database, because the test database does not
    // exist before CREATE and cannot be dropped by a session connected to it.
    try (Connection connection = DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/postgres",
        USER, PASSWORD)) {
      connection.createStatement().execute(sql);
    }
  }
}
