/*
 * Wraps the remote phenomenon endpoints under "/phenomenon" behind the PhenomenonClient interface,
 * in the same pattern as GroupClientImpl. Each call sends prepareHeaders(accessToken) and, where
 * needed, a JSON DTO through RestOperations, rejects any non-2xx status with a RestClientException
 * and returns the decoded body. Lookups go either by UUID in the path or by a name and UUID pair
 * posted to a query endpoint.
 */
package net.jalnotor.cargo.client.impl;

import java.util.Collection;
import java.util.UUID;

import net.jalnotor.cargo.client.APIBaseClient;
import net.jalnotor.cargo.client.PhenomenonClient;
import net.jalnotor.cargo.client.config.CargoClientConfig;
import net.jalnotor.cargo.client.config.CargoInternalCommunicationConfiguration;
import net.jalnotor.cargo.common.dto.PhenomenonCreateDTO;
import net.jalnotor.cargo.common.dto.PhenomenonDTO;
import net.jalnotor.cargo.common.dto.PhenomenonQueryDTO;
import net.jalnotor.cargo.common.dto.PhenomenonUpdateDTO;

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

@Component("CaRGOPhenomenonClientImplV2")
public class PhenomenonClientImpl extends APIBaseClient implements PhenomenonClient {

  /**
   * Only the two-argument constructor sets this; with the injected or OAuth2 constructors it stays
   * null while still being passed to prepareHeaders.
   */
  private String accessToken;

  @Autowired
  public PhenomenonClientImpl(@Qualifier("cargoRestTemplate") RestOperations restTemplate,
                              CargoClientConfig jalnotorCargoClientConfig,
                              CargoInternalCommunicationConfiguration cargoInternalCommunicationConfiguration) {
    this.restTemplate = restTemplate;
    // Address, then "/internal" only when internal communication is enabled, then "/v2"; with
    // address A and the flag off, listAll targets A/v2/phenomenon.
    this.apiBaseUrl = jalnotorCargoClientConfig.getAddress() +
            (cargoInternalCommunicationConfiguration.isEnabled() ? "/internal" : "") +
            "/v2";
  }

  public PhenomenonClientImpl(String apiBaseUrl, String clientId, String clientSecret, String username, String password, String oauth2TokenUrl, String oauth2GrantType, String oauth2Scope) {
    super(apiBaseUrl, clientId, clientSecret, username, password, oauth2TokenUrl, oauth2GrantType, oauth2Scope);

  }

  /**
   * Binds a fixed token to this instance; the field is assigned nowhere else, so it is sent
   * unchanged with every request.
   */
  public PhenomenonClientImpl(String apibaseUrl, String accessToken) {
    super(apibaseUrl);
    this.accessToken = accessToken;
  }

  @Override
  public Collection<PhenomenonDTO> listAll() {
    HttpEntity httpEntity = new HttpEntity(prepareHeaders(accessToken));
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/phenomenon").toUriString();
    ResponseEntity<Collection<PhenomenonDTO>> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, new ParameterizedTypeReference<Collection<PhenomenonDTO>>() {});
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  @Override
  public PhenomenonDTO getByUUID(UUID uuid) {
    HttpEntity httpEntity = new HttpEntity(prepareHeaders(accessToken));
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/phenomenon/{uuid}").buildAndExpand(uuid).toUriString();
    ResponseEntity<PhenomenonDTO> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, PhenomenonDTO.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      // A non-2xx status becomes a RestClientException carrying the response's toString; a
      // successful response without a body returns null.
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  @Override
  public PhenomenonDTO create(String name) {
    PhenomenonCreateDTO phenomenonCreateDTO = PhenomenonCreateDTO.builder()
        .name(name)
        .build();
    // The body holds only the name, so the new phenomenon's UUID is known only from the returned
    // DTO.
    HttpEntity<PhenomenonCreateDTO> httpEntity = new HttpEntity(phenomenonCreateDTO, prepareHeaders(accessToken));
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/phenomenon").toUriString();
    ResponseEntity<PhenomenonDTO> response = restTemplate.exchange(url, HttpMethod.POST, httpEntity, PhenomenonDTO.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  @Override
  public PhenomenonDTO query(String name, UUID uuid) {
    // Name and uuid go into the query body as given, with no check here that either is set; the
    // reply is decoded as a single PhenomenonDTO, not a collection.
    PhenomenonQueryDTO queryDTO = PhenomenonQueryDTO.builder()
        .name(name)
        .uuid(uuid)
        .build();
    HttpEntity<PhenomenonQueryDTO> httpEntity = new HttpEntity(queryDTO, prepareHeaders(accessToken));
    // POST to a fixed path keeps the criteria in the request body rather than the URL.
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/phenomenon/query").toUriString();
    ResponseEntity<PhenomenonDTO> response = restTemplate.exchange(url, HttpMethod.POST, httpEntity, PhenomenonDTO.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  @Override
  public void delete(UUID uuid) {
    HttpEntity httpEntity = new HttpEntity(prepareHeaders(accessToken));
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/phenomenon/{uuid}").buildAndExpand(uuid).toUriString();
    // Void.class ignores any response body; only the status decides success.
    ResponseEntity<Void> response = restTemplate.exchange(url, HttpMethod.DELETE, httpEntity, Void.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
  }

  @Override
  public PhenomenonDTO update(UUID uuid, String name) {
    PhenomenonUpdateDTO updateDTO = PhenomenonUpdateDTO.builder()
        .name(name)
        .build();
    HttpEntity<PhenomenonUpdateDTO> httpEntity = new HttpEntity(updateDTO, prepareHeaders(accessToken));
    // Update and delete share /phenomenon/{uuid} and differ only by HTTP method: POST with a
    // name-only body here, DELETE with no body there.
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/phenomenon/{uuid}").buildAndExpand(uuid).toUriString();
    ResponseEntity<PhenomenonDTO> response = restTemplate.exchange(url, HttpMethod.POST, httpEntity, PhenomenonDTO.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

}
