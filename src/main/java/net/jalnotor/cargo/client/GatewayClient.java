/*
 * Declares gateway operations: list, count, look up by UUID or system name, create under a group,
 * delete, and list one gateway's resources.
 */
package net.jalnotor.cargo.client;

import java.util.Collection;
import java.util.UUID;

import net.jalnotor.cargo.common.dto.GatewayDTO;
import net.jalnotor.cargo.common.dto.ResourceDTO;

public interface GatewayClient {
    Collection<GatewayDTO> listAll();

    GatewayDTO getByUUID(UUID uuid);

    GatewayDTO getBySystemName(String systemName);

    GatewayDTO create(String systemName, UUID groupUuid);

    Long count();

    void delete(UUID uuid);

    Collection<ResourceDTO> getResources(UUID uuid);
}
