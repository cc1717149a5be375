/*
 * Wraps the remote group endpoints under "/group" behind the GroupClient interface, using Spring's
 * RestOperations. Each method builds an HttpEntity from prepareHeaders(accessToken), adding a JSON
 * body DTO where one is needed, and expands path variables into a URL under apiBaseUrl. It then
 * performs one exchange, turns any non-2xx status into a RestClientException and returns the
 * decoded body. The base URL and RestOperations come from Spring configuration or from the
 * inherited APIBaseClient constructors. Methods only read fields fixed at construction, so no call
 * depends on an earlier one.
 */
package net.jalnotor.cargo.client.impl;

import java.util.Collection;
import java.util.UUID;

import net.jalnotor.cargo.client.APIBaseClient;
import net.jalnotor.cargo.client.GroupClient;
import net.jalnotor.cargo.client.config.CargoClientConfig;
import net.jalnotor.cargo.client.config.CargoInternalCommunicationConfiguration;
import net.jalnotor.cargo.common.dto.GatewayDTO;
import net.jalnotor.cargo.common.dto.GroupCreateDTO;
import net.jalnotor.cargo.common.dto.GroupDTO;
import net.jalnotor.cargo.common.dto.GroupNodeDTO;
import net.jalnotor.cargo.common.dto.GroupUpdateDTO;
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

@Component("CaRGOGroupClientImplV2")
public class GroupClientImpl extends APIBaseClient implements GroupClient {

  /**
   * Handed to prepareHeaders on every request; only the two-argument constructor sets it, so with
   * the other two constructors it stays null.
   */
  private String accessToken;

  /**
   * Spring uses this constructor for injection, and the qualifier picks the RestOperations bean
   * named cargoRestTemplate; the inherited restTemplate and apiBaseUrl fields are assigned
   * directly, with only the implicit no-argument super constructor running first.
   */
  @Autowired
  public GroupClientImpl(@Qualifier("cargoRestTemplate") RestOperations restTemplate,
                         CargoClientConfig jalnotorCargoClientConfig,
                         CargoInternalCommunicationConfiguration cargoInternalCommunicationConfiguration) {
    this.restTemplate = restTemplate;
    // The base URL is the configured address, then "/internal" only when internal communication is
    // enabled, then "/v2"; for address A that gives A/internal/v2 or A/v2, and every path below is
    // appended to it, e.g. A/v2/group.
    this.apiBaseUrl = jalnotorCargoClientConfig.getAddress() +
            (cargoInternalCommunicationConfiguration.isEnabled() ? "/internal" : "") +
            "/v2";
  }

  /**
   * Passes the base URL, client and user credentials and the OAuth2 token URL, grant type and
   * scope unchanged to the superclass; accessToken is left null.
   */
  public GroupClientImpl(String apiBaseUrl, String clientId, String clientSecret, String username, String password, String oauth2TokenUrl, String oauth2GrantType, String oauth2Scope) {
    super(apiBaseUrl, clientId, clientSecret, username, password, oauth2TokenUrl, oauth2GrantType, oauth2Scope);

  }

  /**
   * For callers that already hold a token: the superclass gets only the base URL, and this token
   * is sent with every request this instance makes.
   */
  public GroupClientImpl(String apibaseUrl, String accessToken) {
    super(apibaseUrl);
    this.accessToken = accessToken;
  }

  @Override
  public Collection<GroupDTO> listAll() {
    HttpEntity httpEntity = new HttpEntity(prepareHeaders(accessToken));
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/group").toUriString();
    // The anonymous ParameterizedTypeReference subclass keeps the generic Collection<GroupDTO>
    // type at runtime, so elements are decoded as GroupDTO instead of untyped maps.
    ResponseEntity<Collection<GroupDTO>> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, new ParameterizedTypeReference<Collection<GroupDTO>>() {});
    // This check repeats in every method: a non-2xx status reaches the caller as a
    // RestClientException whose message is the response's toString.
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    // May be null when a successful response carries no body.
    return response.getBody();
  }

  @Override
  public GroupDTO create(String name, String parentPath) {
    // Unlike the other calls, which address groups by UUID, creation places the parent by its path
    // string in the request body.
    GroupCreateDTO groupCreateDTO = GroupCreateDTO.builder()
        .name(name)
        .parentPath(parentPath)
        .build();
    HttpEntity<GroupCreateDTO> httpEntity = new HttpEntity(groupCreateDTO, prepareHeaders(accessToken));
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/group").toUriString();
    ResponseEntity<GroupDTO> response = restTemplate.exchange(url, HttpMethod.POST, httpEntity, GroupDTO.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  @Override
  public GroupDTO getByUUID(UUID uuid) {
    HttpEntity httpEntity = new HttpEntity(prepareHeaders(accessToken));
    // buildAndExpand fills {uuid} with the UUID's string form, e.g.
    // 123e4567-e89b-12d3-a456-426614174000 yields .../group/123e4567-e89b-12d3-a456-426614174000.
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/group/{uuid}").buildAndExpand(uuid).toUriString();
    ResponseEntity<GroupDTO> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, GroupDTO.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  @Override
  public Long count() {
    HttpEntity httpEntity = new HttpEntity(prepareHeaders(accessToken));
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/group/count").toUriString();
    // The body is decoded straight into a Long, so a successful response without a body returns
    // null rather than zero.
    ResponseEntity<Long> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, Long.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  @Override
  public void delete(UUID uuid) {
    HttpEntity<GroupDTO> httpEntity = new HttpEntity(prepareHeaders(accessToken));
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/group/{uuid}").buildAndExpand(uuid).toUriString();
    // Void.class discards any response body, so only the status decides success.
    ResponseEntity<Void> response = restTemplate.exchange(url, HttpMethod.DELETE, httpEntity, Void.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
  }

  @Override
  public void move(UUID sourceUUID, UUID targetUUID) {
    HttpEntity httpEntity = new HttpEntity(prepareHeaders(accessToken));
    // The UUIDs are expanded by position, the first into {sourceUUID} and the second into
    // {targetUUID}, so swapping the arguments swaps their roles; the POST sends no body.
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/group/move/{sourceUUID}/{targetUUID}").buildAndExpand(sourceUUID, targetUUID).toUriString();
    ResponseEntity<Void> response = restTemplate.exchange(url, HttpMethod.POST, httpEntity, Void.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
  }

  @Override
  public Collection<ResourceDTO> getGroupResources(UUID uuid) {
    HttpEntity httpEntity = new HttpEntity(prepareHeaders(accessToken));
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/group/{uuid}/resource").buildAndExpand(uuid).toUriString();
    ResponseEntity<Collection<ResourceDTO>> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, new ParameterizedTypeReference<Collection<ResourceDTO>>() {});
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  @Override
  public Collection<GroupDTO> getSubGroups(UUID uuid, int depth) {
    HttpEntity httpEntity = new HttpEntity(prepareHeaders(accessToken));
    // depth goes into the path as decimal text, e.g. 2 gives .../subgroup/2, with no range check
    // on this side.
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/group/{uuid}/subgroup/{depth}").buildAndExpand(uuid, depth).toUriString();
    ResponseEntity<Collection<GroupDTO>> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, new ParameterizedTypeReference<Collection<GroupDTO>>() {});
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  @Override
  public Collection<GatewayDTO> getGroupGateways(UUID uuid) {
    HttpEntity httpEntity = new HttpEntity(prepareHeaders(accessToken));
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/group/{uuid}/gateway").buildAndExpand(uuid).toUriString();
    ResponseEntity<Collection<GatewayDTO>> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, new ParameterizedTypeReference<Collection<GatewayDTO>>() {});
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  @Override
  public Collection<GroupDTO> getRootGroups() {
    HttpEntity httpEntity = new HttpEntity(prepareHeaders(accessToken));
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/group/main").toUriString();
    ResponseEntity<Collection<GroupDTO>> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, new ParameterizedTypeReference<Collection<GroupDTO>>() {});
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  @Override
  public GroupDTO update(UUID uuid, String name) {
    GroupUpdateDTO groupUpdateDTO = GroupUpdateDTO.builder()
        .name(name)
        .build();
    HttpEntity<GroupUpdateDTO> httpEntity = new HttpEntity(groupUpdateDTO, prepareHeaders(accessToken));
    // Update shares /group/{uuid} with getByUUID and delete; only the POST method and the
    // name-only GroupUpdateDTO body tell the server which operation is meant.
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/group/{uuid}").buildAndExpand(uuid).toUriString();
    ResponseEntity<GroupDTO> response = restTemplate.exchange(url, HttpMethod.POST, httpEntity, GroupDTO.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  @Override
  public GroupNodeDTO getGroupsTree() {
    HttpEntity httpEntity = new HttpEntity(prepareHeaders(accessToken));
    // Unlike the other methods this parses with fromHttpUrl, which throws IllegalArgumentException
    // when the base URL lacks an http or https scheme; the tree arrives as one GroupNodeDTO root,
    // not a collection.
    String url = UriComponentsBuilder.fromHttpUrl(apiBaseUrl + "/group/tree").toUriString();
    ResponseEntity<GroupNodeDTO> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, GroupNodeDTO.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }
}
