package net.jalnotor.cargo.client.config;

/**
 * When enabled, the REST template skips both OAuth2 and SSL setup entirely.
 */
public interface CargoInternalCommunicationConfiguration {

	/**
	 * Returns true if internal communication is enabled
	 */
	boolean isEnabled();
}
