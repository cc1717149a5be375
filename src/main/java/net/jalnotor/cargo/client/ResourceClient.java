package net.jalnotor.cargo.client;

import java.util.Collection;
import java.util.UUID;

import net.jalnotor.cargo.common.dto.ResourceDTO;
import net.jalnotor.cargo.common.enumerator.ResourceType;

/**
 * create takes a ResourceType plus free-form strings. update sets a different field set, including
 * controls and phenomenonUuid.
 */
public interface ResourceClient {
    Collection<ResourceDTO> listAll();

    ResourceDTO getByUUID(UUID uuid);

    ResourceDTO getBySystemName(String systemName);

    ResourceDTO create(String systemName, String userFriendlyName, ResourceType type, String phenomenon, String unit, String controls, UUID groupUuid);

    Long count();

    void delete(UUID uuid);

    ResourceDTO move(UUID uuid, UUID newGroupUuid);

    ResourceDTO update(UUID uuid, String userFriendlyName, ResourceType type, String controls, UUID phenomenonUuid, UUID unitUuid);
}
