/*
 * Holds one resource UUID with a count and the minimum, maximum and average, with Lombok-generated
 * accessors, equals, builder and both constructors.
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
public class SummaryDTO {
  private UUID resourceUuid;
  private Long count;
  private Double min;
  private Double max;
  private Double average;
}
