/*
 * Declares the call that sends a command string to one resource.
 */
package net.jalnotor.cargo.client;

import java.util.UUID;

import net.jalnotor.cargo.common.dto.CommandDTO;

public interface CommandClient {
    CommandDTO sendCommand(UUID resourceUuid, String command);
}
