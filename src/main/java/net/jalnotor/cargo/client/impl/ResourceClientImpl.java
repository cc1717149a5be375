/*
 * Turns the remote v2 resource endpoints into plain Java calls, each sent as an HTTP request
 * through the inherited RestOperations. Each method builds an HttpEntity from an optional
 * bearer-token header and, for create, getBySystemName and update, a DTO body. It exchanges that
 * entity against apiBaseUrl plus a "/resource" path and returns the decoded body on a 2xx status.
 * A non-2xx status that reaches the method becomes a RestClientException carrying the response
 * text. The constructors only set the shared restTemplate, apiBaseUrl and accessToken, so no call
 * order is needed after construction.
 */
package net.jalnotor.cargo.client.impl;

import java.util.Collection;
import java.util.UUID;

import net.jalnotor.cargo.client.APIBaseClient;
import net.jalnotor.cargo.client.ResourceClient;
import net.jalnotor.cargo.client.config.CargoClientConfig;
import net.jalnotor.cargo.client.config.CargoInternalCommunicationConfiguration;
import net.jalnotor.cargo.common.dto.ResourceCreateDTO;
import net.jalnotor.cargo.common.dto.ResourceDTO;
import net.jalnotor.cargo.common.dto.ResourceQueryDTO;
import net.jalnotor.cargo.common.dto.ResourceUpdateDTO;
import net.jalnotor.cargo.common.enumerator.ResourceType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.util.UriComponentsBuilder;

@Component("CaRGOResourceClientV2")
public class ResourceClientImpl extends APIBaseClient implements ResourceClient {

  /**
   * Only the two-argument constructor sets this. The Spring and OAuth2 constructors leave it null,
   * and listAll, getByUUID, count, delete and move then add no Authorization header.
   */
  private String accessToken;

  /**
   * For a configured address A, the base URL is A/internal/v2 when internal communication is
   * enabled and A/v2 otherwise. Every request path below is appended to it.
   */
  @Autowired
  public ResourceClientImpl(@Qualifier("cargoRestTemplate") RestOperations restTemplate,
                            CargoClientConfig jalnotorCargoClientConfig,
                            CargoInternalCommunicationConfiguration cargoInternalCommunicationConfiguration) {
    this.restTemplate = restTemplate;
    this.apiBaseUrl = jalnotorCargoClientConfig.getAddress() +
        (cargoInternalCommunicationConfiguration.isEnabled() ? "/internal" : "")
        + "/v2";
  }

  /**
   * Passes the base URL to the base class and keeps a fixed, caller-supplied token for every
   * request.
   */
  public ResourceClientImpl(String apibaseUrl, String accessToken) {
    super(apibaseUrl);
    this.accessToken = accessToken;
  }

  /**
   * Hands the OAuth2 credentials and token endpoint to the base class, and accessToken stays null.
   */
  public ResourceClientImpl(String apiBaseUrl, String clientId, String clientSecret, String username, String password, String OAuth2TokenUrl, String OAuth2GrantType, String OAuth2Scope) {
    super(apiBaseUrl, clientId, clientSecret, username, password, OAuth2TokenUrl, OAuth2GrantType, OAuth2Scope);
  }

  @Override
  public Collection<ResourceDTO> listAll() {
    MultiValueMap<String, String> headers = new HttpHeaders();
    // A null token sends the request with empty headers rather than a bare "Bearer " value.
    if(accessToken != null) {
      headers.add("Authorization", "Bearer " + accessToken);
    }
    HttpEntity<String> httpEntity = new HttpEntity<>(headers);
    // The anonymous ParameterizedTypeReference subclass keeps Collection<ResourceDTO> at runtime,
    // so the JSON array decodes into ResourceDTO elements.
    ResponseEntity<Collection<ResourceDTO>> response = restTemplate.exchange(
        UriComponentsBuilder.fromUriString(apiBaseUrl + "/resource").toUriString(),
        HttpMethod.GET,
        httpEntity,
        new ParameterizedTypeReference<Collection<ResourceDTO>>() {
        });
    // A non-2xx status gets here only if the template's error handler does not throw first. A 2xx
    // response with an empty body returns null.
    if(response.getStatusCode().is2xxSuccessful()) {
      return response.getBody();
    }
    throw new RestClientException(response.toString());
  }

  @Override
  public ResourceDTO create(String systemName, String userFriendlyName, ResourceType type, String phenomenon, String unit, String controls, UUID groupUUID) {
    ResourceCreateDTO resourceCreateDTO = ResourceCreateDTO.builder()
                                   .systemName(systemName)
                                   .userFriendlyName(userFriendlyName)
                                   .type(type)
                                   .phenomenon(phenomenon)
                                   .unit(unit)
                                   .controls(controls)
                                   .groupUUID(groupUUID)
                                   .build();
    // Unlike the header-only calls in this class, the headers here come from the inherited
    // prepareHeaders with the same token.
    HttpEntity<ResourceCreateDTO> httpEntity = new HttpEntity<>(resourceCreateDTO, prepareHeaders(accessToken));
    ResponseEntity<ResourceDTO> response = restTemplate.exchange(
        UriComponentsBuilder.fromUriString(apiBaseUrl + "/resource").toUriString(),
        HttpMethod.POST,
        httpEntity,
        ResourceDTO.class
    );
    if(response.getStatusCode().is2xxSuccessful()) {
      return response.getBody();
    }
    throw new RestClientException(response.toString());
  }

  @Override
  public ResourceDTO getByUUID(UUID uuid) {
    MultiValueMap<String, String> headers = new HttpHeaders();
    if(accessToken != null) {
      headers.add("Authorization", "Bearer " + accessToken);
    }
    HttpEntity<String> httpEntity = new HttpEntity<>(headers);
    // buildAndExpand fills {uuid} with uuid.toString(), so the request goes to
    // apiBaseUrl/resource/ followed by that string.
    ResponseEntity<ResourceDTO> response = restTemplate.exchange(
        UriComponentsBuilder.fromUriString(apiBaseUrl + "/resource/{uuid}")
            .buildAndExpand(uuid)
            .toUriString(),
        HttpMethod.GET,
        httpEntity,
        ResourceDTO.class
    );
    if(response.getStatusCode().is2xxSuccessful()) {
      return response.getBody();
    }
    throw new RestClientException(response.toString());
  }

  @Override
  public ResourceDTO getBySystemName(String systemName) {
    // The query sets only systemName, and the POST to /resource/query decodes a single
    // ResourceDTO, not a collection.
    ResourceQueryDTO resourceQueryDTO = ResourceQueryDTO.builder().systemName(systemName).build();
    HttpEntity<ResourceQueryDTO> httpEntity = new HttpEntity<>(resourceQueryDTO, prepareHeaders(accessToken));
    ResponseEntity<ResourceDTO> response = restTemplate.exchange(
        UriComponentsBuilder.fromUriString(apiBaseUrl + "/resource/query").toUriString(),
        HttpMethod.POST,
        httpEntity,
        ResourceDTO.class
    );
    if(response.getStatusCode().is2xxSuccessful()) {
      return response.getBody();
    }
    throw new RestClientException(response.toString());
  }

  @Override
  public Long count() {
    MultiValueMap<String, String> headers = new HttpHeaders();
    if(accessToken != null) {
      headers.add("Authorization", "Bearer " + accessToken);
    }
    HttpEntity<String> httpEntity = new HttpEntity<>(headers);
    // The body is decoded as a Long, so a 2xx response without a body returns null rather than 0.
    ResponseEntity<Long> response = restTemplate.exchange(
        UriComponentsBuilder.fromUriString(apiBaseUrl + "/resource/count").toUriString(),
        HttpMethod.GET,
        httpEntity,
        Long.class
    );
    if(response.getStatusCode().is2xxSuccessful()) {
      return response.getBody();
    }
    throw new RestClientException(response.toString());
  }

  @Override
  public void delete(UUID uuid) {
    MultiValueMap<String, String> headers = new HttpHeaders();
    if(accessToken != null) {
      headers.add("Authorization", "Bearer " + accessToken);
    }
    HttpEntity<String> httpEntity = new HttpEntity<>(headers);
    // Any response body is read as a String and discarded, and success shows only as a normal
    // return.
    ResponseEntity<String> response = restTemplate.exchange(
        UriComponentsBuilder.fromUriString(apiBaseUrl + "/resource/{uuid}")
            .buildAndExpand(uuid)
            .toUriString(),
        HttpMethod.DELETE,
        httpEntity,
        String.class
    );
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
  }

  @Override
  public ResourceDTO move(UUID resourceUuid, UUID targetGroupUuid) {
    MultiValueMap<String, String> headers = new HttpHeaders();
    if(accessToken != null) {
      headers.add("Authorization", "Bearer " + accessToken);
    }
    HttpEntity<String> httpEntity = new HttpEntity<>(headers);
    // Both ids go into the path, filled in order into {uuid} and {targetUUID}. The POST carries
    // headers but no body.
    ResponseEntity<ResourceDTO> response = restTemplate.exchange(
        UriComponentsBuilder.fromUriString(apiBaseUrl + "/resource/{uuid}/move/{targetUUID}")
            .buildAndExpand(resourceUuid, targetGroupUuid)
            .toUriString(),
        HttpMethod.POST,
        httpEntity,
        ResourceDTO.class
    );
    if(response.getStatusCode().is2xxSuccessful()) {
      return response.getBody();
    }
    throw new RestClientException(response.toString());
  }

  @Override
  public ResourceDTO update(UUID uuid, String userFriendlyName, ResourceType type, String controls, UUID phenomenonUuid, UUID unitUuid) {
    // The uuid is not in the body; it picks the resource through the path. Phenomenon and unit
    // travel as UUIDs here, while create takes them as strings.
    ResourceUpdateDTO updateDTO = ResourceUpdateDTO.builder()
        .userFriendlyName(userFriendlyName)
        .type(type)
        .controls(controls)
        .phenomenonUuid(phenomenonUuid)
        .unitUuid(unitUuid)
        .build();
    HttpEntity<ResourceUpdateDTO> httpEntity = new HttpEntity<>(updateDTO, prepareHeaders(accessToken));
    // Updates POST to the same item URL that getByUUID and delete use.
    ResponseEntity<ResourceDTO> response = restTemplate.exchange(
        UriComponentsBuilder.fromUriString(apiBaseUrl + "/resource/{uuid}")
            .buildAndExpand(uuid)
            .toUriString(),
        HttpMethod.POST,
        httpEntity,
        ResourceDTO.class
    );
    if(response.getStatusCode().is2xxSuccessful()) {
      return response.getBody();
    }
    throw new RestClientException(response.toString());
  }
}
