/*
 * Query body that looks up a resource only by its system name.
 */
package net.jalnotor.cargo.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResourceQueryDTO {
  private String systemName;
}
