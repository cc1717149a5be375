/*
 * Manages gateways under "/gateway": list, fetch by UUID, look up by system name, create, count,
 * delete, and list a gateway's resources. Each method sends JSON headers, plus a bearer token when
 * one was given, in one exchange and throws RestClientException on a returned non-2xx status. The
 * HTTP method tells calls on the same path apart: GET on "/gateway" lists, POST creates.
 * Construction matches the other impls.
 */
package net.jalnotor.cargo.client.impl;

import java.util.Collection;
import java.util.UUID;

import net.jalnotor.cargo.client.APIBaseClient;
import net.jalnotor.cargo.client.GatewayClient;
import net.jalnotor.cargo.client.config.CargoClientConfig;
import net.jalnotor.cargo.client.config.CargoInternalCommunicationConfiguration;
import net.jalnotor.cargo.common.dto.GatewayCreateDTO;
import net.jalnotor.cargo.common.dto.GatewayDTO;
import net.jalnotor.cargo.common.dto.GatewayQueryDTO;
import net.jalnotor.cargo.common.dto.ResourceDTO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Spring bean of GatewayClient; requests go to the "/gateway" paths under apiBaseUrl and throw
 * RestClientException on any non-2xx status.
 */
@Component("CaRGOGatewayClientImplV2")
public class GatewayClientImpl extends APIBaseClient implements GatewayClient {

  /**
   * This stays null unless the two-argument constructor is used; when null, requests go out
   * without an Authorization header.
   */
  private String accessToken;

  /**
   * Composes the base URL as address + optional "/internal" + "/v2" from the two injected configs.
   */
  @Autowired
  public GatewayClientImpl(@Qualifier("cargoRestTemplate") RestOperations restTemplate,
                           CargoClientConfig jalnotorCargoClientConfig,
                           CargoInternalCommunicationConfiguration cargoInternalCommunicationConfiguration) {
    this.restTemplate = restTemplate;
    this.apiBaseUrl = jalnotorCargoClientConfig.getAddress() +
        (cargoInternalCommunicationConfiguration.isEnabled() ? "/internal" : "")
        + "/v2";
  }

  /**
   * The OAuth2 template fetches and attaches its own token, so accessToken stays null here.
   */
  public GatewayClientImpl(String apiBaseUrl, String clientId, String clientSecret, String username, String password, String OAuth2TokenUrl, String OAuth2GrantType, String OAuth2Scope) {
    super(apiBaseUrl, clientId, clientSecret, username, password, OAuth2TokenUrl, OAuth2GrantType, OAuth2Scope);
  }

  /**
   * Uses a plain template and sends this token as a bearer token.
   */
  public GatewayClientImpl(String apibaseUrl, String accessToken) {
    super(apibaseUrl);
    this.accessToken = accessToken;
  }

  @Override
  public Collection<GatewayDTO> listAll() {
    HttpEntity<String> httpEntity = new HttpEntity<>(prepareHeaders(accessToken));
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/gateway").toUriString();
    // The anonymous ParameterizedTypeReference keeps the generic element type at runtime, so the
    // list elements are built as GatewayDTO rather than left as generic maps.
    ResponseEntity<Collection<GatewayDTO>> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, new ParameterizedTypeReference<Collection<GatewayDTO>>() {});
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  @Override
  public GatewayDTO getByUUID(UUID uuid) {
    HttpEntity<String> httpEntity = new HttpEntity<>(prepareHeaders(accessToken));
    // The gateway UUID fills {uuid} in the path.
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/gateway/{uuid}").buildAndExpand(uuid).toUriString();
    ResponseEntity<GatewayDTO> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, GatewayDTO.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  @Override
  public GatewayDTO getBySystemName(String systemName) {
    // The system name is sent in a POST body to "/gateway/query" rather than in the URL.
    GatewayQueryDTO queryDTO = GatewayQueryDTO.builder().systemName(systemName).build();
    HttpEntity<GatewayQueryDTO> httpEntity = new HttpEntity<>(queryDTO, prepareHeaders(accessToken));
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/gateway/query").toUriString();
    ResponseEntity<GatewayDTO> response = restTemplate.exchange(url, HttpMethod.POST, httpEntity, GatewayDTO.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  /**
   * The second argument is the group the gateway belongs to.
   */
  @Override
  public GatewayDTO create(String systemName, UUID groupUuid) {
    // groupUuid is passed straight into the body, so a null group is sent as null.
    GatewayCreateDTO createDTO = GatewayCreateDTO.builder().systemName(systemName).groupUuid(groupUuid).build();
    HttpEntity<GatewayCreateDTO> httpEntity = new HttpEntity<>(createDTO, prepareHeaders(accessToken));
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/gateway").toUriString();
    // This uses the same path as listAll; POST here means create, where GET there means list.
    ResponseEntity<GatewayDTO> response = restTemplate.exchange(url, HttpMethod.POST, httpEntity, GatewayDTO.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  @Override
  public Long count() {
    HttpEntity<String> httpEntity = new HttpEntity<>(prepareHeaders(accessToken));
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/gateway/count").toUriString();
    // The count comes back as a boxed Long, so an empty body gives null rather than 0.
    ResponseEntity<Long> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, Long.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  @Override
  public void delete(UUID uuid) {
    HttpEntity<String> httpEntity = new HttpEntity<>(prepareHeaders(accessToken));
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/gateway/{uuid}").buildAndExpand(uuid).toUriString();
    // The response uses Void.class, so no body is read and only the status is checked.
    ResponseEntity<Void> response = restTemplate.exchange(url, HttpMethod.DELETE, httpEntity, Void.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
  }

  @Override
  public Collection<ResourceDTO> getResources(UUID uuid) {
    HttpEntity<String> httpEntity = new HttpEntity<>(prepareHeaders(accessToken));
    // Lists the resources attached to the gateway named by the UUID in the path.
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/gateway/{uuid}/resource").buildAndExpand(uuid).toUriString();
    // This needs the same type reference as listAll, but with ResourceDTO elements.
    ResponseEntity<Collection<ResourceDTO>> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, new ParameterizedTypeReference<Collection<ResourceDTO>>() {});
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }
}
