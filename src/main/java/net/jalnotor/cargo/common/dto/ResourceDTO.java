/*
 * A resource as returned by the server: UUID, system name, display name, type, phenomenon, unit,
 * controls and group UUID.
 */
package net.jalnotor.cargo.common.dto;

import java.util.UUID;

import net.jalnotor.cargo.common.enumerator.ResourceType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResourceDTO {
  private UUID uuid;
  private String systemName;
  private String userFriendlyName;
  private ResourceType type;
  /**
   * The phenomenon and unit are plain strings, holding names as in ResourceCreateDTO.
   */
  private String phenomenon;
  private String unit;
  private String controls;
  private UUID groupUUID;
}
