/*
 * Writes and reads sensor readings for resources. There are GETs for one resource's summary and
 * latest value, POST queries for the latest or time-range data of several resources, and a batch
 * publish to "/data". Each method follows the same steps: JSON headers with an optional bearer
 * token, a URL under apiBaseUrl, one exchange, a 2xx check, and then the body is returned.
 * Construction works as in the other impls: either an injected template with a composed base URL,
 * or a verbatim URL with an OAuth2 template or a fixed token.
 */
package net.jalnotor.cargo.client.impl;

import java.util.UUID;

import net.jalnotor.cargo.client.APIBaseClient;
import net.jalnotor.cargo.client.DataClient;
import net.jalnotor.cargo.client.config.CargoClientConfig;
import net.jalnotor.cargo.client.config.CargoInternalCommunicationConfiguration;
import net.jalnotor.cargo.common.dto.data.LatestDTO;
import net.jalnotor.cargo.common.dto.data.PublishDataListDTO;
import net.jalnotor.cargo.common.dto.data.QueryLatestResourceDataDTO;
import net.jalnotor.cargo.common.dto.data.QueryLatestResourceDataResultDTO;
import net.jalnotor.cargo.common.dto.data.QueryTimeRangeResourceDataDTO;
import net.jalnotor.cargo.common.dto.data.QueryTimeRangeResourceDataResultDTO;
import net.jalnotor.cargo.common.dto.data.SummaryDTO;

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
 * Spring bean of DataClient; requests go to the "/data" paths under apiBaseUrl and throw
 * RestClientException on any non-2xx status.
 */
@Component("CaRGODataClientImplV2")
public class DataClientImpl extends APIBaseClient implements DataClient {

  /**
   * This is non-null only when the two-argument constructor is used; in that case it is sent as a
   * bearer token on every request.
   */
  private String accessToken;

  /**
   * The base URL is address, then "/internal" when enabled, then "/v2". For example, X becomes
   * X/v2 when internal is off.
   */
  @Autowired
  public DataClientImpl(@Qualifier("cargoRestTemplate") RestOperations restTemplate,
                        CargoClientConfig jalnotorCargoClientConfig,
                        CargoInternalCommunicationConfiguration cargoInternalCommunicationConfiguration) {
    this.restTemplate = restTemplate;
    this.apiBaseUrl = jalnotorCargoClientConfig.getAddress() +
        (cargoInternalCommunicationConfiguration.isEnabled() ? "/internal" : "")
        + "/v2";
  }

  /**
   * Uses the password-grant OAuth2 template with the base URL exactly as given.
   */
  public DataClientImpl(String apiBaseUrl, String clientId, String clientSecret, String username, String password, String OAuth2TokenUrl, String OAuth2GrantType, String OAuth2Scope) {
    super(apiBaseUrl, clientId, clientSecret, username, password, OAuth2TokenUrl, OAuth2GrantType, OAuth2Scope);
  }

  /**
   * Uses a plain template plus this token, again with the base URL exactly as given.
   */
  public DataClientImpl(String apibaseUrl, String accessToken) {
    super(apibaseUrl);
    this.accessToken = accessToken;
  }

  @Override
  public SummaryDTO getLatestSummary(UUID resourceUuid) {
    // A GET carries no body, so the entity holds only headers; the JSON content type is still set.
    HttpEntity<String> httpEntity = new HttpEntity<>(prepareHeaders(accessToken));
    // The resource UUID fills {uuid}, for example ".../v2/data/<uuid>/summary".
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/data/{uuid}/summary").buildAndExpand(resourceUuid).toUriString();
    ResponseEntity<SummaryDTO> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, SummaryDTO.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  @Override
  public LatestDTO getLatestValues(UUID resourceUuid) {
    HttpEntity<String> httpEntity = new HttpEntity<>(prepareHeaders(accessToken));
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/data/{uuid}/latest").buildAndExpand(resourceUuid).toUriString();
    // The response is mapped to a single LatestDTO, not a list.
    ResponseEntity<LatestDTO> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, LatestDTO.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  @Override
  public QueryLatestResourceDataResultDTO queryLatestResourcesData(QueryLatestResourceDataDTO queryLatestResourceData) {
    // The list of resource UUIDs goes in the JSON body, so many resources can be queried in one
    // request.
    HttpEntity<QueryLatestResourceDataDTO> httpEntity = new HttpEntity<>(queryLatestResourceData, prepareHeaders(accessToken));
    // The path has no placeholders, so no expand step is needed.
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/data/query/latest").toUriString();
    ResponseEntity<QueryLatestResourceDataResultDTO> response = restTemplate.exchange(url, HttpMethod.POST, httpEntity, QueryLatestResourceDataResultDTO.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  @Override
  public QueryTimeRangeResourceDataResultDTO queryTimeRangeResourcesData(QueryTimeRangeResourceDataDTO queryTimeRangeResourceData) {
    // The from and to bounds travel in the body next to the UUID list. Both are boxed Longs and
    // may be null.
    HttpEntity<QueryTimeRangeResourceDataDTO> httpEntity = new HttpEntity<>(queryTimeRangeResourceData, prepareHeaders(accessToken));
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/data/query/timerange").toUriString();
    ResponseEntity<QueryTimeRangeResourceDataResultDTO> response = restTemplate.exchange(url, HttpMethod.POST, httpEntity, QueryTimeRangeResourceDataResultDTO.class);
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }

  @Override
  public PublishDataListDTO publishData(PublishDataListDTO publishDataList) {
    HttpEntity<PublishDataListDTO> httpEntity = new HttpEntity<>(publishDataList, prepareHeaders(accessToken));
    // Publishing posts to "/data" itself, and the whole batch goes in one request.
    String url = UriComponentsBuilder.fromUriString(apiBaseUrl + "/data").toUriString();
    ResponseEntity<PublishDataListDTO> response = restTemplate.exchange(url, HttpMethod.POST, httpEntity, PublishDataListDTO.class);
    // Any non-2xx status that comes back turns into a RestClientException, so a caller never gets
    // a body from a rejected publish.
    if (!response.getStatusCode().is2xxSuccessful()) {
      throw new RestClientException(response.toString());
    }
    return response.getBody();
  }
}
