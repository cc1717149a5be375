package net.jalnotor.cargo.client;

import java.util.Collection;
import java.util.UUID;

import net.jalnotor.cargo.common.dto.PhenomenonDTO;

/**
 * query looks up a phenomenon by name together with a unit UUID.
 */
public interface PhenomenonClient {
    Collection<PhenomenonDTO> listAll();

    PhenomenonDTO getByUUID(UUID uuid);

    PhenomenonDTO create(String name);

    void delete(UUID uuid);

    PhenomenonDTO query(String name, UUID unitUuid);

    PhenomenonDTO update(UUID uuid, String name);
}
