package net.jalnotor.cargo.client;

import java.util.Arrays;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.token.grant.password.ResourceOwnerPasswordResourceDetails;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

/**
 * Superclass of the client impls: holds the template and the base URL every call is built from.
 * The Spring constructors of the impls set both fields themselves.
 */
public abstract class APIBaseClient {

  /**
   * Either a plain RestTemplate, an OAuth2RestTemplate, or the injected "cargoRestTemplate" bean,
   * depending on the constructor used.
   */
  protected RestOperations restTemplate;

  protected String apiBaseUrl;

  /**
   * Leaves both fields null; every subclass constructor that uses it must assign them.
   */
  protected APIBaseClient() {
  }

  /**
   * A plain template; the subclass sends its own token through prepareHeaders.
   */
  protected APIBaseClient(String apiBaseUrl) {
    this.apiBaseUrl = apiBaseUrl;
    this.restTemplate = new RestTemplate();
  }

  /**
   * A password-grant OAuth2 template that fetches its token from oauth2TokenUrl and adds it to
   * every request. The scope string holds space-separated scopes.
   */
  protected APIBaseClient(String apiBaseUrl, String clientId, String clientSecret, String username, String password, String oauth2TokenUrl, String oauth2GrantType, String oauth2Scope) {
    this.apiBaseUrl = apiBaseUrl;
    ResourceOwnerPasswordResourceDetails resource = new ResourceOwnerPasswordResourceDetails();
    resource.setAccessTokenUri(oauth2TokenUrl);
    resource.setClientId(clientId);
    resource.setClientSecret(clientSecret);
    resource.setGrantType(oauth2GrantType);
    // A null scope stays null rather than becoming a list. "read write" becomes [read, write].
    resource.setScope(oauth2Scope == null ? null : Arrays.asList(oauth2Scope.split(" ")));
    resource.setUsername(username);
    resource.setPassword(password);
    // This template obtains the token itself, so callers using it pass a null token to
    // prepareHeaders.
    this.restTemplate = new OAuth2RestTemplate(resource);
  }

  /**
   * JSON headers, with a bearer token when one is given.
   */
  protected HttpHeaders prepareHeaders(String accessToken) {
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);
    // With null, no Authorization header is set here. Content-Type is JSON even on bodiless GET
    // and DELETE calls.
    if (accessToken != null) {
      headers.setBearerAuth(accessToken);
    }
    return headers;
  }
}
