/*
 * Servlet filter that admits a request under /api/install/ only when its X-Setup-Token header
 * matches the configured token byte for byte. On a mismatch it writes a 403 JSON body and stops,
 * so the controller never runs. Otherwise the request continues down the chain.
 */
package com.dorlefen.oa.install;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.UrlPathHelper;

@Component
public class SetupTokenFilter extends OncePerRequestFilter {
  private final byte[] expectedToken;

  public SetupTokenFilter(InstallerProperties properties) {
    // The token is encoded once as UTF-8, the same encoding applied to the header, so the
    // comparison is on bytes.
    this.expectedToken = properties.token().getBytes(StandardCharsets.UTF_8);
  }

  @Override
  protected boolean shouldNotFilter(HttpServletRequest request) {
    // Paths outside /api/install/ (decoded, within the context path, as routing sees them), and
    // OPTIONS preflight requests, pass through without a token check.
    return !UrlPathHelper.defaultInstance.getPathWithinApplication(request).startsWith("/api/install/") || "OPTIONS".equalsIgnoreCase(request.getMethod());
  }

  @Override
  protected void doFilterInternal(
      HttpServletRequest request,
      HttpServletResponse response,
      FilterChain chain
  ) throws ServletException, IOException {
    String supplied = request.getHeader("X-Setup-Token");
    // A missing header becomes an empty array, which never matches because the token is @NotBlank
    // and so has at least one byte.
    byte[] candidate = supplied == null ? new byte[0] : supplied.getBytes(StandardCharsets.UTF_8);
    // Constant-time comparison of the setup token
    if (!MessageDigest.isEqual(expectedToken, candidate)) {
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      response.setCharacterEncoding(StandardCharsets.UTF_8.name());
      response.setContentType(MediaType.APPLICATION_JSON_VALUE);
      // The body is written by hand in the InstallApiResponse shape because it is produced in the
      // filter, before controller advice could apply.
      response.getWriter().write("{\"code\":40301,\"message\":\"安装链接无效或已过期\",\"data\":null}");
      return;
    }
    chain.doFilter(request, response);
  }
}
