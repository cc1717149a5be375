/*
 * Declares unit-conversion operations, where a conversion links a source and a target unit UUID by
 * a formula string and query returns a collection.
 */
package net.jalnotor.cargo.client;

import java.util.Collection;
import java.util.UUID;

import net.jalnotor.cargo.common.dto.UnitConversionDTO;

public interface UnitConversionClient {
    Collection<UnitConversionDTO> listAll();

    UnitConversionDTO getByUUID(UUID uuid);

    UnitConversionDTO create(UUID fromUnitUuid, UUID toUnitUuid, String formula);

    void delete(UUID uuid);

    Collection<UnitConversionDTO> query(UUID fromUuid, UUID toUuid, UUID uuid);
}
