package net.jalnotor.cargo.client;

import java.util.Collection;
import java.util.UUID;

import net.jalnotor.cargo.common.dto.ResourceDTO;
import net.jalnotor.cargo.common.enumerator.ResourceType;

/**
 * create takes a ResourceType plus free-form strings. update sets a different field set, including
 * devEUI and appUuid.
 */
public interface ResourceClient {
    Collection<ResourceDTO> listAll();

    ResourceDTO getByUUID(UUID uuid);

    ResourceDTO getBySystemName(String systemName);

    ResourceDTO create(String name, String description, ResourceType resourceType, String star, String urn, String schemaUrn, UUID unitUuid);

    Long count();

    void delete(UUID uuid);

    ResourceDTO move(UUID uuid, UUID newGroupUuid);

    ResourceDTO update(UUID uuid, String name, ResourceType resourceType, String devEUI, UUID appUuid, UUID unitUuid);
}
