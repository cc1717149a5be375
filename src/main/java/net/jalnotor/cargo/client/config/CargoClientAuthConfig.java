/*
 * Supplies the OAuth2 token URL, client credentials, grant type, scope and user login.
 */
package net.jalnotor.cargo.client.config;

import java.util.List;

public interface CargoClientAuthConfig {
    String getAccessTokenUrl();

    String getClientId();

    String getClientSecret();

    String getGrantType();

    List getScope();

    String getUsername();

    String getPassword();
}
