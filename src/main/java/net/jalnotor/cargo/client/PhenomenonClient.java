package net.jalnotor.cargo.client;

import java.util.Collection;
import java.util.UUID;

import net.jalnotor.cargo.common.dto.PhenomenonDTO;

/**
 * query looks up a phenomenon by its name and its UUID.
 */
public interface PhenomenonClient {
    Collection<PhenomenonDTO> listAll();

    PhenomenonDTO getByUUID(UUID uuid);

    PhenomenonDTO create(String name);

    void delete(UUID uuid);

    PhenomenonDTO query(String name, UUID uuid);

    PhenomenonDTO update(UUID uuid, String name);
}
