/*
 * Declares operations on a group hierarchy: create under a parent path, move under a parent UUID,
 * rename, delete and count, and read the roots, subgroups down to a given level, the whole tree,
 * and each group's resources and gateways.
 */
package net.jalnotor.cargo.client;

import java.util.Collection;
import java.util.UUID;

import net.jalnotor.cargo.common.dto.GatewayDTO;
import net.jalnotor.cargo.common.dto.GroupDTO;
import net.jalnotor.cargo.common.dto.GroupNodeDTO;
import net.jalnotor.cargo.common.dto.ResourceDTO;

public interface GroupClient {
    Collection<GroupDTO> listAll();

    GroupDTO create(String name, String parentPath);

    GroupDTO getByUUID(UUID uuid);

    Long count();

    void delete(UUID uuid);

    void move(UUID uuid, UUID parentUuid);

    Collection<ResourceDTO> getGroupResources(UUID uuid);

    Collection<GroupDTO> getSubGroups(UUID uuid, int level);

    Collection<GatewayDTO> getGroupGateways(UUID uuid);

    Collection<GroupDTO> getRootGroups();

    GroupDTO update(UUID uuid, String name);

    GroupNodeDTO getGroupsTree();
}
