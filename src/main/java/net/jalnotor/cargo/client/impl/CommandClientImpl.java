/*
 * Sends a text command to one resource: it POSTs a CommandDTO that holds only the command to
 * "/resource/{uuid}/command" and returns the server's CommandDTO. There are three ways to
 * construct it. The Spring one takes an injected template and builds the base URL. The other two
 * give the base URL verbatim and either build an OAuth2 password-grant template or send a fixed
 * bearer token.
 */
package net.jalnotor.cargo.client.impl;

import java.util.UUID;

import net.jalnotor.cargo.client.APIBaseClient;
import net.jalnotor.cargo.client.CommandClient;
import net.jalnotor.cargo.client.config.CargoClientConfig;
import net.jalnotor.cargo.client.config.CargoInternalCommunicationConfiguration;
import net.jalnotor.cargo.common.dto.CommandDTO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Spring bean of CommandClient; a command goes to "/resource/{uuid}/command" under apiBaseUrl and
 * a non-2xx status throws RestClientException.
 */
@Component("CaRGOCommandClientImplV2")
public class CommandClientImpl extends APIBaseClient implements CommandClient {

  /**
   * This field is set only by the two-argument constructor. Otherwise it stays null, and
   * prepareHeaders adds no Authorization header.
   */
  private String accessToken;

  /**
   * Builds the base URL as address + optional "/internal" + "/v2". For example, address X becomes
   * X/internal/v2 when internal is on, and X/v2 when it is off.
   */
  @Autowired
  public CommandClientImpl(@Qualifier("cargoRestTemplate") RestOperations restTemplate,
                           CargoClientConfig jalnotorCargoClientConfig,
                           CargoInternalCommunicationConfiguration cargoInternalCommunicationConfiguration) {
    this.restTemplate = restTemplate;
    this.apiBaseUrl = jalnotorCargoClientConfig.getAddress() +
        (cargoInternalCommunicationConfiguration.isEnabled() ? "/internal" : "")
        + "/v2";
  }

  /**
   * The URL given here is used verbatim; nothing adds "/internal" or "/v2" to it.
   */
  public CommandClientImpl(String apiBaseUrl, String clientId, String clientSecret, String username, String password, String OAuth2TokenUrl, String OAuth2GrantType, String OAuth2Scope) {
    super(apiBaseUrl, clientId, clientSecret, username, password, OAuth2TokenUrl, OAuth2GrantType, OAuth2Scope);
  }

  public CommandClientImpl(String apibaseUrl, String accessToken) {
    super(apibaseUrl);
    this.accessToken = accessToken;
  }

  /**
   * Answers the command as the server recorded it.
   */
  @Override
  public CommandDTO sendCommand(UUID resourceUuid, String command) {
    // The uuid and resourceUuid fields stay null; the resource is named only in the path.
    CommandDTO commandDTO = CommandDTO.builder().command(command).build();
    HttpEntity<CommandDTO> httpEntity = new HttpEntity<>(commandDTO, prepareHeaders(accessToken));
    // buildAndExpand puts resourceUuid.toString() into the {uuid} placeholder.
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/resource/{uuid}/command").buildAndExpand(resourceUuid).toUriString();
    ResponseEntity<CommandDTO> response = restTemplate.exchange(url, HttpMethod.POST, httpEntity, CommandDTO.class);
    // Under Spring's default error handling, 4xx and 5xx responses already throw inside exchange.
    // This check turns any other non-2xx response that reaches it into a RestClientException.
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }
}
