package net.jalnotor.cargo.client;

import java.util.Collection;
import java.util.UUID;

import net.jalnotor.cargo.common.dto.UnitDTO;

/**
 * query looks up a unit by its name and its UUID.
 */
public interface UnitClient {
    Collection<UnitDTO> listAll();

    UnitDTO getByUUID(UUID uuid);

    UnitDTO create(String name);

    void delete(UUID uuid);

    UnitDTO query(String name, UUID uuid);

    UnitDTO update(UUID uuid, String name);
}
