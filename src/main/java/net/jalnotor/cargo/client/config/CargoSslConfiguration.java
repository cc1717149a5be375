/*
 * Two flags that CargoRestTemplateConfig reads to relax certificate and host-name checks.
 */
package net.jalnotor.cargo.client.config;

public interface CargoSslConfiguration {

	boolean isDisableCertValidation();

	boolean isDisableCnCheck();
}
