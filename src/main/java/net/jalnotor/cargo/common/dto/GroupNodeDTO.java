/*
 * A tree node: a group plus child nodes of the same type, nesting to any depth. children is null
 * unless set.
 */
package net.jalnotor.cargo.common.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GroupNodeDTO {
  private GroupDTO group;
  private List<GroupNodeDTO> children;
}
