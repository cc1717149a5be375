/*
 * Turns the remote v2 unit-conversion endpoints into plain Java calls, each sent through the
 * inherited RestOperations to apiBaseUrl plus a "/conversion" path. Methods build an entity from
 * prepareHeaders(accessToken), adding a create or query DTO as body where needed. They return the
 * decoded body on a 2xx status and otherwise throw RestClientException with the response text. A
 * conversion is created from a source unit UUID, a target unit UUID and a method string, and query
 * sends those ids. The constructors only set restTemplate, apiBaseUrl and accessToken.
 */
package net.jalnotor.cargo.client.impl;

import java.util.Collection;
import java.util.UUID;

import net.jalnotor.cargo.client.APIBaseClient;
import net.jalnotor.cargo.client.UnitConversionClient;
import net.jalnotor.cargo.client.config.CargoClientConfig;
import net.jalnotor.cargo.client.config.CargoInternalCommunicationConfiguration;
import net.jalnotor.cargo.common.dto.UnitConversionCreateDTO;
import net.jalnotor.cargo.common.dto.UnitConversionDTO;
import net.jalnotor.cargo.common.dto.UnitConversionQueryDTO;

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

@Component("CaRGOUnitConversionClientImplV2")
public class UnitConversionClientImpl extends APIBaseClient implements UnitConversionClient {

  /**
   * Only the two-argument constructor sets this, so with the Spring or OAuth2 constructor
   * prepareHeaders receives null.
   */
  private String accessToken;

  /**
   * For a configured address A, the base URL is A/internal/v2 when internal communication is
   * enabled and A/v2 otherwise.
   */
  @Autowired
  public UnitConversionClientImpl(@Qualifier("cargoRestTemplate") RestOperations restTemplate,
                        CargoClientConfig jalnotorCargoClientConfig,
                        CargoInternalCommunicationConfiguration cargoInternalCommunicationConfiguration) {
    this.restTemplate = restTemplate;
    this.apiBaseUrl = jalnotorCargoClientConfig.getAddress() +
        (cargoInternalCommunicationConfiguration.isEnabled() ? "/internal" : "")
        + "/v2";
  }

  /**
   * The OAuth2 credentials and token endpoint go to the base class, and accessToken is left null.
   */
  public UnitConversionClientImpl(String apiBaseUrl, String clientId, String clientSecret, String username, String password, String OAuth2TokenUrl, String OAuth2GrantType, String OAuth2Scope) {
    super(apiBaseUrl, clientId, clientSecret, username, password, OAuth2TokenUrl, OAuth2GrantType, OAuth2Scope);
  }

  public UnitConversionClientImpl(String apibaseUrl, String accessToken) {
    super(apibaseUrl);
    this.accessToken = accessToken;
  }

  @Override
  public Collection<UnitConversionDTO> listAll() {
    // The entity is header-only, so the GET sends no body.
    HttpEntity<String> httpEntity = new HttpEntity<>(prepareHeaders(accessToken));
    // The anonymous subclass keeps Collection<UnitConversionDTO> at runtime, so the JSON array
    // decodes into UnitConversionDTO elements.
    ResponseEntity<Collection<UnitConversionDTO>> response = restTemplate.exchange(
        UriComponentsBuilder.fromUriString(apiBaseUrl + "/conversion").toUriString(),
        HttpMethod.GET,
        httpEntity,
        new ParameterizedTypeReference<Collection<UnitConversionDTO>>() {
        });
    // A non-2xx status reaches this check only if the template's error handler does not throw. A
    // 2xx response with no body returns null.
    if(response.getStatusCode().is2xxSuccessful()) {
      return response.getBody();
    }
    throw new RestClientException(response.toString());
  }

  @Override
  public UnitConversionDTO getByUUID(UUID uuid) {
    HttpEntity<String> httpEntity = new HttpEntity<>(prepareHeaders(accessToken));
    ResponseEntity<UnitConversionDTO> response = restTemplate.exchange(
        UriComponentsBuilder.fromUriString(apiBaseUrl + "/conversion/{uuid}")
            .buildAndExpand(uuid)
            .toUriString(),
        HttpMethod.GET,
        httpEntity,
        UnitConversionDTO.class
    );
    if(response.getStatusCode().is2xxSuccessful()) {
      return response.getBody();
    }
    throw new RestClientException(response.toString());
  }

  @Override
  public UnitConversionDTO create(UUID sourceUuid, UUID targetUuid, String method) {
    // The method string is passed through as given and is not checked or interpreted here.
    UnitConversionCreateDTO unitConversionCreateDTO = UnitConversionCreateDTO.builder().sourceUuid(sourceUuid).targetUuid(targetUuid).method(method).build();
    HttpEntity<UnitConversionCreateDTO> httpEntity = new HttpEntity<>(unitConversionCreateDTO, prepareHeaders(accessToken));
    ResponseEntity<UnitConversionDTO> response = restTemplate.exchange(
        UriComponentsBuilder.fromUriString(apiBaseUrl + "/conversion").toUriString(),
        HttpMethod.POST,
        httpEntity,
        UnitConversionDTO.class
    );
    if(response.getStatusCode().is2xxSuccessful()) {
      return response.getBody();
    }
    throw new RestClientException(response.toString());
  }

  @Override
  public Collection<UnitConversionDTO> query(UUID sourceUuid, UUID targetUuid, UUID uuid) {
    // Each of the three ids is sent as given, null included. Unlike the unit query, the response
    // decodes as a collection, so several conversions can come back.
    UnitConversionQueryDTO queryDTO = UnitConversionQueryDTO.builder().sourceUuid(sourceUuid).targetUuid(targetUuid).uuid(uuid).build();
    HttpEntity<UnitConversionQueryDTO> httpEntity = new HttpEntity<>(queryDTO, prepareHeaders(accessToken));
    ResponseEntity<Collection<UnitConversionDTO>> response = restTemplate.exchange(
        UriComponentsBuilder.fromUriString(apiBaseUrl + "/conversion/query").toUriString(),
        HttpMethod.POST,
        httpEntity,
        new ParameterizedTypeReference<Collection<UnitConversionDTO>>(){}
    );
    if(response.getStatusCode().is2xxSuccessful()) {
      return response.getBody();
    }
    throw new RestClientException(response.toString());
  }

  @Override
  public void delete(UUID uuid) {
    HttpEntity<String> httpEntity = new HttpEntity<>(prepareHeaders(accessToken));
    // Void.class drops any response body, so success shows only as a normal return on a 2xx
    // status.
    ResponseEntity<Void> response = restTemplate.exchange(
        UriComponentsBuilder.fromUriString(apiBaseUrl + "/conversion/{uuid}")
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
}
