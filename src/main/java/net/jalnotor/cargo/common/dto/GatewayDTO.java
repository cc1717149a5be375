/*
 * A gateway as the gateway endpoints return it: its UUID, its system name and the UUID of its
 * group.
 */
package net.jalnotor.cargo.common.dto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GatewayDTO {
  private UUID uuid;
  private String systemName;
  private UUID groupUuid;
}
