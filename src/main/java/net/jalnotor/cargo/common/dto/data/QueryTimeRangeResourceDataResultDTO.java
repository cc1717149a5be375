/*
 * The result of the time-range query: LatestDTO readings, each tagged with its resource UUID.
 */
package net.jalnotor.cargo.common.dto.data;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryTimeRangeResourceDataResultDTO {
  private List<LatestDTO> data;
}
