/*
 * A group identified by UUID, with a name and a path; the example passes its UUID when creating a
 * resource.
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
public class GroupDTO {
  private UUID uuid;
  private String name;
  private String path;
}
