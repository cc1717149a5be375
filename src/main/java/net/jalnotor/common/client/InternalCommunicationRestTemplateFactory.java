package net.jalnotor.common.client;

import org.springframework.web.client.RestTemplate;

/**
 * Makes the template used for internal communication between services: no OAuth2 and no SSL
 * setup.
 */
public final class InternalCommunicationRestTemplateFactory {

  private InternalCommunicationRestTemplateFactory() {
  }

  public static RestTemplate internalCommunicationRestTemplate() {
    // Each call builds a new template, whose default error handler throws on 4xx and 5xx replies.
    return new RestTemplate();
  }
}
