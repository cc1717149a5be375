/*
 * One reading: the resource UUID, a timestamp and a value. The example sets timestamps from
 * System.currentTimeMillis.
 */
package net.jalnotor.cargo.common.dto.data;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LatestDTO {
  private UUID resourceUuid;
  private Long timestamp;
  private Double value;
}
