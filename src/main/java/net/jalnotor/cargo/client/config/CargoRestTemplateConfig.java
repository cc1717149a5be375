/*
 * Builds the RestOperations bean named cargoRestTemplate. When internal communication is enabled
 * it takes a RestTemplate from InternalCommunicationRestTemplateFactory. Otherwise it first
 * applies the TLS switches from CargoSslConfiguration, then builds an OAuth2RestTemplate with
 * password-grant details copied from CargoClientAuthConfig. Either way the template's message
 * converters are replaced by the same five-entry list.
 */
package net.jalnotor.cargo.client.config;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.jalnotor.common.client.InternalCommunicationRestTemplateFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.security.oauth2.client.DefaultOAuth2ClientContext;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.security.oauth2.client.token.AccessTokenRequest;
import org.springframework.security.oauth2.client.token.DefaultAccessTokenRequest;
import org.springframework.security.oauth2.client.token.grant.password.ResourceOwnerPasswordResourceDetails;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableOAuth2Client;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

@Configuration
@EnableOAuth2Client
public class CargoRestTemplateConfig {

	private static final Logger log = LoggerFactory.getLogger(CargoRestTemplateConfig.class);
    /**
     * Bean name of the template built below, for injection points that select a RestOperations
     * bean by name.
     */
    public static final String SW_CARGO_REST_TEMPLATE_NAME = "cargoRestTemplate";

    private final CargoClientAuthConfig jalnotorCargoClientAuthConfig;
    private final CargoSslConfiguration cargoSslConfiguration;
    private final CargoInternalCommunicationConfiguration cargoInternalCommunicationConfiguration;

    /**
     * The auth and SSL configs may be null because they are optional; the internal-communication
     * config is required. The auth config is read only on the OAuth2 path.
     */
    public CargoRestTemplateConfig(@Autowired(required = false) CargoClientAuthConfig jalnotorCargoClientAuthConfig, @Autowired(required = false) CargoSslConfiguration cargoSslConfiguration, CargoInternalCommunicationConfiguration cargoInternalCommunicationConfiguration) {
        this.jalnotorCargoClientAuthConfig = jalnotorCargoClientAuthConfig;
        this.cargoSslConfiguration = cargoSslConfiguration;
        this.cargoInternalCommunicationConfiguration = cargoInternalCommunicationConfiguration;
    }

    /**
     * Not a bean: restTemplate calls it only when internal communication is disabled, so
     * CargoClientAuthConfig must be present then. getScope returns a raw List, which is handed
     * straight to setScope.
     */
    public OAuth2ProtectedResourceDetails oAuth2ProtectedResourceDetails() {
        ResourceOwnerPasswordResourceDetails resource = new ResourceOwnerPasswordResourceDetails();
        resource.setAccessTokenUri(jalnotorCargoClientAuthConfig.getAccessTokenUrl());
        resource.setClientId(jalnotorCargoClientAuthConfig.getClientId());
        resource.setClientSecret(jalnotorCargoClientAuthConfig.getClientSecret());
        resource.setGrantType(jalnotorCargoClientAuthConfig.getGrantType());
        resource.setScope(jalnotorCargoClientAuthConfig.getScope());
        resource.setUsername(jalnotorCargoClientAuthConfig.getUsername());
        resource.setPassword(jalnotorCargoClientAuthConfig.getPassword());
        return resource;
    }

    @Bean(name = SW_CARGO_REST_TEMPLATE_NAME)
    public RestOperations restTemplate() {
    	// The TLS switches apply only on the OAuth2 path, and they change HttpsURLConnection
    	// defaults for the whole JVM, not just this template.
    	if(!cargoInternalCommunicationConfiguration.isEnabled()) {
    		configureSslOnDisabledInternalCommunication();
    	}

        AccessTokenRequest atr = new DefaultAccessTokenRequest();

        MappingJackson2HttpMessageConverter jackson = new MappingJackson2HttpMessageConverter();
        // This Jackson converter accepts every media type, so a body whose content type the stock
        // Jackson converter rejects can still be read as JSON.
        jackson.setSupportedMediaTypes(Arrays.asList(MediaType.ALL));

        HttpMessageConverter<Resource> resource = new ResourceHttpMessageConverter();

        FormHttpMessageConverter formHttpMessageConverter = new FormHttpMessageConverter();
        // Multipart parts can be written with the accept-all JSON converter or the Resource
        // converter, so a part may be a DTO or a Resource.
        formHttpMessageConverter.addPartConverter(jackson);
        formHttpMessageConverter.addPartConverter(resource);

        RestTemplate restOperations = cargoInternalCommunicationConfiguration.isEnabled() ?
                InternalCommunicationRestTemplateFactory.internalCommunicationRestTemplate() :
                new OAuth2RestTemplate(oAuth2ProtectedResourceDetails(), new DefaultOAuth2ClientContext(atr));
        // Replaces the default converters. RestTemplate uses the first converter that supports the
        // type and media type, in this order: String, stock JSON, accept-all JSON, Resource, then
        // form data.
        restOperations.setMessageConverters(
                Arrays.asList(
                        new StringHttpMessageConverter(),
                        new MappingJackson2HttpMessageConverter(),
                        jackson,
                        resource,
                        formHttpMessageConverter
                )
        );
        return restOperations;
    }
    
    private void configureSslOnDisabledInternalCommunication() {
    	// Reads both flags from cargoSslConfiguration, so that bean must be present whenever
    	// internal communication is disabled; each flag is applied on its own.
    	if(cargoSslConfiguration.isDisableCertValidation()) {
    		disableSSLCertificateChecking();
    	}
    	if(cargoSslConfiguration.isDisableCnCheck()) {
    		// Accepts every host name for HttpsURLConnection instances created with the JVM
    		// default verifier.
    		HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
    	}
    }
    
    private void disableSSLCertificateChecking() {
        try {
            // Trusts every server certificate: no trust store is consulted.
            TrustManager[] trustAllCertificates = { new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }
            } };

            SSLContext sc = SSLContext.getInstance("TLS");

            // With no key managers, no client certificate is presented.
            sc.init(null, trustAllCertificates, new SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            // A failure is only logged, so the previous default socket factory stays and bean
            // creation goes on.
            log.error(e.getMessage(), e);
        }
    }

}
