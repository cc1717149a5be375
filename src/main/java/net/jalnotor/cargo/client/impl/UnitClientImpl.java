/*
 * Turns the remote v2 unit endpoints into plain Java calls: list, fetch by UUID, create, query,
 * delete and update. Each is sent through the inherited RestOperations to apiBaseUrl plus a
 * "/unit" path. Every method builds its request entity from the inherited
 * prepareHeaders(accessToken), adding a DTO body for create, query and update. It returns the
 * decoded body on a 2xx status or throws RestClientException with the response text. The three
 * constructors only set the shared restTemplate, apiBaseUrl and accessToken.
 */
package net.jalnotor.cargo.client.impl;

import java.util.Collection;
import java.util.UUID;

import net.jalnotor.cargo.client.APIBaseClient;
import net.jalnotor.cargo.client.UnitClient;
import net.jalnotor.cargo.client.config.CargoClientConfig;
import net.jalnotor.cargo.client.config.CargoInternalCommunicationConfiguration;
import net.jalnotor.cargo.common.dto.UnitCreateDTO;
import net.jalnotor.cargo.common.dto.UnitDTO;
import net.jalnotor.cargo.common.dto.UnitQueryDTO;
import net.jalnotor.cargo.common.dto.UnitUpdateDTO;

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

@Component("CaRGOUnitClientImplV2")
public class UnitClientImpl extends APIBaseClient implements UnitClient {

  /**
   * Only the two-argument constructor sets this. With the Spring or OAuth2 constructor it stays
   * null and reaches prepareHeaders as null.
   */
  private String accessToken;

  /**
   * For a configured address A, the base URL becomes A/internal/v2 when internal communication is
   * enabled and A/v2 otherwise.
   */
  @Autowired
  public UnitClientImpl(@Qualifier("cargoRestTemplate") RestOperations restTemplate,
                        CargoClientConfig jalnotorCargoClientConfig,
                        CargoInternalCommunicationConfiguration cargoInternalCommunicationConfiguration) {
    this.restTemplate = restTemplate;
    this.apiBaseUrl = jalnotorCargoClientConfig.getAddress() +
        (cargoInternalCommunicationConfiguration.isEnabled() ? "/internal" : "")
        + "/v2";
  }

  /**
   * The credentials and token endpoint go to the base class, and accessToken remains null.
   */
  public UnitClientImpl(String apiBaseUrl, String clientId, String clientSecret, String username, String password, String OAuth2TokenUrl, String OAuth2GrantType, String OAuth2Scope) {
    super(apiBaseUrl, clientId, clientSecret, username, password, OAuth2TokenUrl, OAuth2GrantType, OAuth2Scope);
  }

  public UnitClientImpl(String apibaseUrl, String accessToken) {
    super(apibaseUrl);
    this.accessToken = accessToken;
  }

  @Override
  public Collection<UnitDTO> listAll() {
    // The entity holds headers only, so the GET carries no body.
    HttpEntity<String> httpEntity = new HttpEntity<>(prepareHeaders(accessToken));
    // The anonymous type reference keeps Collection<UnitDTO> at runtime, so each element decodes
    // as a UnitDTO.
    ResponseEntity<Collection<UnitDTO>> response = restTemplate.exchange(
        UriComponentsBuilder.fromUriString(apiBaseUrl + "/unit").toUriString(),
        HttpMethod.GET,
        httpEntity,
        new ParameterizedTypeReference<Collection<UnitDTO>>() {
        });
    // A non-2xx status arrives here only if the template's error handler lets it through. An empty
    // 2xx body yields null.
    if(response.getStatusCode().is2xxSuccessful()) {
      return response.getBody();
    }
    throw new RestClientException(response.toString());
  }

  @Override
  public UnitDTO getByUUID(UUID uuid) {
    HttpEntity<String> httpEntity = new HttpEntity<>(prepareHeaders(accessToken));
    ResponseEntity<UnitDTO> response = restTemplate.exchange(
        UriComponentsBuilder.fromUriString(apiBaseUrl + "/unit/{uuid}")
            .buildAndExpand(uuid)
            .toUriString(),
        HttpMethod.GET,
        httpEntity,
        UnitDTO.class
    );
    if(response.getStatusCode().is2xxSuccessful()) {
      return response.getBody();
    }
    throw new RestClientException(response.toString());
  }

  @Override
  public UnitDTO create(String name) {
    UnitCreateDTO unitCreateDTO = UnitCreateDTO.builder().name(name).build();
    HttpEntity<UnitCreateDTO> httpEntity = new HttpEntity<>(unitCreateDTO, prepareHeaders(accessToken));
    ResponseEntity<UnitDTO> response = restTemplate.exchange(
        UriComponentsBuilder.fromUriString(apiBaseUrl + "/unit").toUriString(),
        HttpMethod.POST,
        httpEntity,
        UnitDTO.class
    );
    if(response.getStatusCode().is2xxSuccessful()) {
      return response.getBody();
    }
    throw new RestClientException(response.toString());
  }

  @Override
  public UnitDTO query(String name, UUID uuid) {
    // Both name and uuid go into the query body as given. The endpoint is decoded as one UnitDTO,
    // not a collection.
    UnitQueryDTO queryDTO = UnitQueryDTO.builder().name(name).uuid(uuid).build();
    HttpEntity<UnitQueryDTO> httpEntity = new HttpEntity<>(queryDTO, prepareHeaders(accessToken));
    ResponseEntity<UnitDTO> response = restTemplate.exchange(
        UriComponentsBuilder.fromUriString(apiBaseUrl + "/unit/query").toUriString(),
        HttpMethod.POST,
        httpEntity,
        UnitDTO.class
    );
    if(response.getStatusCode().is2xxSuccessful()) {
      return response.getBody();
    }
    throw new RestClientException(response.toString());
  }

  @Override
  public void delete(UUID uuid) {
    HttpEntity<String> httpEntity = new HttpEntity<>(prepareHeaders(accessToken));
    // Void.class discards any response body, and the method returns normally only on a 2xx status.
    ResponseEntity<Void> response = restTemplate.exchange(
        UriComponentsBuilder.fromUriString(apiBaseUrl + "/unit/{uuid}")
            .buildAndExpand(uuid)
            .toUriString(),
        HttpMethod.DELETE,
        httpEntity,
        Void.class
    );
    if(!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
  }

  @Override
  public UnitDTO update(UUID uuid, String name) {
    // Only the name is in the body, while the uuid selects the unit through the path. The change
    // is sent as a POST to the item URL.
    UnitUpdateDTO updateDTO = UnitUpdateDTO.builder().name(name).build();
    HttpEntity<UnitUpdateDTO> httpEntity = new HttpEntity<>(updateDTO, prepareHeaders(accessToken));
    ResponseEntity<UnitDTO> response = restTemplate.exchange(
        UriComponentsBuilder.fromUriString(apiBaseUrl + "/unit/{uuid}")
            .buildAndExpand(uuid)
            .toUriString(),
        HttpMethod.POST,
        httpEntity,
        UnitDTO.class
    );
    if(response.getStatusCode().is2xxSuccessful()) {
      return response.getBody();
    }
    throw new RestClientException(response.toString());
  }
}
