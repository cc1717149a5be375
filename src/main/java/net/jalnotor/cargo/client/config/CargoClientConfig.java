/*
 * Supplies the server address and names the client base package.
 */
package net.jalnotor.cargo.client.config;

public interface CargoClientConfig {
    String CARGO_CLIENT_BASE_PACKAGE_NAME = "net.jalnotor.cargo.client";

    String getAddress();
}
