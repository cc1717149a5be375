/*
 * Body of the time-range query: resource UUIDs plus from and to bounds. Both bounds are boxed
 * Longs and may be null.
 */
package net.jalnotor.cargo.common.dto.data;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryTimeRangeResourceDataDTO {
  private List<UUID> resourceUuids;
  private Long from;
  private Long to;
}
