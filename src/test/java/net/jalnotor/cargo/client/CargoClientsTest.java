/*
 * Exercises each CaRGO client over real HTTP against one CargoServerStub, started on a free port
 * for the whole class. Two Spring contexts are built from the same settings, differing only in
 * cargo.internal. One fetches password-grant tokens through an OAuth2RestTemplate. The other uses
 * a template without OAuth2 and relies on the stub skipping the token check on internal paths.
 * Other tests build client implementations directly, from a ready-made token or from credentials.
 * All tests share the stub's in-memory state, so names get random suffixes and most list checks
 * use containment or before-and-after counts.
 */
package net.jalnotor.cargo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import net.jalnotor.cargo.client.impl.GroupClientImpl;
import net.jalnotor.cargo.client.impl.ResourceClientImpl;
import net.jalnotor.cargo.client.impl.UnitClientImpl;
import net.jalnotor.cargo.common.dto.CommandDTO;
import net.jalnotor.cargo.common.dto.GatewayDTO;
import net.jalnotor.cargo.common.dto.GroupDTO;
import net.jalnotor.cargo.common.dto.GroupNodeDTO;
import net.jalnotor.cargo.common.dto.PhenomenonDTO;
import net.jalnotor.cargo.common.dto.ResourceDTO;
import net.jalnotor.cargo.common.dto.UnitConversionDTO;
import net.jalnotor.cargo.common.dto.UnitDTO;
import net.jalnotor.cargo.common.dto.data.LatestDTO;
import net.jalnotor.cargo.common.dto.data.PublishDataListDTO;
import net.jalnotor.cargo.common.dto.data.QueryLatestResourceDataDTO;
import net.jalnotor.cargo.common.dto.data.QueryTimeRangeResourceDataDTO;
import net.jalnotor.cargo.common.dto.data.SummaryDTO;
import net.jalnotor.cargo.common.enumerator.ResourceType;
import net.jalnotor.cargo.example.CargoClientExample;
import net.jalnotor.cargo.stub.CargoServerStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.web.client.RestClientException;

/**
 * The clients as a caller gets them, against the stand-in server in stubs/ on a free port.
 */
class CargoClientsTest {

  /**
   * One server for the whole class, so every test reads and writes the same in-memory maps and
   * none may assume exact totals.
   */
  static CargoServerStub stub;
  static String address;
  /**
   * Built once from the same settings, differing only in cargo.internal.
   */
  static AnnotationConfigApplicationContext oauth2;
  static AnnotationConfigApplicationContext internal;

  @BeforeAll
  static void start() throws IOException, GeneralSecurityException {
    // Port 0 lets the stub bind any free loopback port and a null keystore gives plain HTTP, so
    // the real port is read back on the next line.
    stub = CargoServerStub.start(0, null, null);
    address = "http://localhost:" + stub.port();
    // Must come after address is set, since settings builds its URLs from it.
    oauth2 = CargoClientExample.context(settings(false));
    internal = CargoClientExample.context(settings(true));
  }

  @AfterAll
  static void stop() {
    oauth2.close();
    internal.close();
    stub.stop();
  }

  static Properties settings(boolean internal) {
    Properties settings = new Properties();
    // The stub routes only paths that contain /v2/ and serves tokens at any path ending in
    // /oauth/token; it skips the bearer check only when the part before /v2/ ends in /internal.
    settings.setProperty("cargo.address", address + "/api");
    settings.setProperty("cargo.tokenUrl", address + "/oauth/token");
    settings.setProperty("cargo.internal", String.valueOf(internal));
    return settings;
  }

  /**
   * The stub's name and path lookups return the first match, so a random suffix keeps names apart
   * across tests; fresh("kelvin") gives kelvin- followed by a random UUID.
   */
  static String fresh(String name) {
    return name + "-" + UUID.randomUUID();
  }

  /**
   * Compares groups by UUID and keeps their order, because a group's path changes whenever it or
   * an ancestor is renamed or moved.
   */
  static List<UUID> uuids(Collection<GroupDTO> groups) {
    return groups.stream().map(GroupDTO::getUuid).collect(Collectors.toList());
  }

  @Test
  void springWiringFetchesAPasswordGrantTokenForEveryClient() {
    // The stub rejects every API call whose bearer token it did not issue, so the create and read
    // below pass only if this template obtained one.
    assertTrue(oauth2.getBean("cargoRestTemplate") instanceof OAuth2RestTemplate);
    // Exactly eight beans of APIBaseClient type are expected, so adding or removing a client bean
    // changes this number.
    assertEquals(8, oauth2.getBeanNamesForType(APIBaseClient.class).length);
    UnitClient units = oauth2.getBean(UnitClient.class);
    UnitDTO unit = units.create(fresh("kelvin"));
    assertEquals(unit, units.getByUUID(unit.getUuid()));
  }

  @Test
  void internalCommunicationCallsInternalPathsWithoutOAuth2() {
    // Without a token, the stub lets these calls through only when the path before /v2/ ends in
    // /internal.
    assertFalse(internal.getBean("cargoRestTemplate") instanceof OAuth2RestTemplate);
    PhenomenonClient phenomena = internal.getBean(PhenomenonClient.class);
    PhenomenonDTO phenomenon = phenomena.create(fresh("humidity"));
    assertEquals(phenomenon, phenomena.getByUUID(phenomenon.getUuid()));
  }

  @Test
  void readyMadeTokenGoesOutAsBearerTokenThroughPrepareHeadersAndInlineHeaders() {
    // getAccessToken gives the template's current token, fetching one if needed, so this value is
    // one the stub has issued.
    String token = ((OAuth2RestTemplate) oauth2.getBean("cargoRestTemplate")).getAccessToken().getValue();
    // The impl is given the base up to /v2 and the bare token value. The unit it creates is read
    // back through the Spring-wired client, which shows both reach the same server state.
    UnitDTO unit = new UnitClientImpl(address + "/api/v2", token).create(fresh("lux"));
    assertEquals(unit.getName(), oauth2.getBean(UnitClient.class).getByUUID(unit.getUuid()).getName());
    ResourceClientImpl resources = new ResourceClientImpl(address + "/api/v2", token);
    // No resource is created between the two calls, so the list size and the count must agree.
    assertEquals(resources.listAll().size(), resources.count().intValue());
  }

  @Test
  void oauth2CredentialsConstructorFetchesItsOwnToken() {
    // The stub checks the client id and secret sent as HTTP Basic, the password grant type, and
    // the user name and password, but not the scope.
    GroupClient groups = new GroupClientImpl(address + "/api/v2", CargoServerStub.CLIENT_ID, CargoServerStub.CLIENT_SECRET,
        CargoServerStub.USERNAME, CargoServerStub.PASSWORD, address + "/oauth/token", "password", "read write");
    // A null parent path makes a root group.
    GroupDTO group = groups.create(fresh("barn"), null);
    assertEquals(group, groups.getByUUID(group.getUuid()));
  }

  @Test
  void units() {
    UnitClient units = oauth2.getBean(UnitClient.class);
    UnitDTO unit = units.create(fresh("meter"));
    assertTrue(units.listAll().contains(unit));
    // A null argument matches any value, so each of these two calls finds the unit by the other
    // field alone.
    assertEquals(unit, units.query(unit.getName(), null));
    assertEquals(unit, units.query(null, unit.getUuid()));
    // Both fields must match the same unit. A real name with a random UUID matches none, and the
    // stub's 404 reaches the caller as RestClientException.
    assertThrows(RestClientException.class, () -> units.query(unit.getName(), UUID.randomUUID()));
    assertEquals("metre", units.update(unit.getUuid(), "metre").getName());
    assertEquals("metre", units.getByUUID(unit.getUuid()).getName());
    units.delete(unit.getUuid());
    // After delete the stub answers 404 for that UUID.
    assertThrows(RestClientException.class, () -> units.getByUUID(unit.getUuid()));
  }

  @Test
  void unitConversions() {
    UnitClient units = oauth2.getBean(UnitClient.class);
    UnitConversionClient conversions = oauth2.getBean(UnitConversionClient.class);
    // Fresh units, so no other conversion in the shared server uses them as source or target, and
    // each filter below returns exactly one item.
    UUID celsius = units.create(fresh("celsius")).getUuid();
    UUID fahrenheit = units.create(fresh("fahrenheit")).getUuid();
    // The method text is stored as given; nothing here evaluates the expression.
    UnitConversionDTO there = conversions.create(celsius, fahrenheit, "x * 9 / 5 + 32");
    UnitConversionDTO back = conversions.create(fahrenheit, celsius, "(x - 32) * 5 / 9");
    assertEquals(there, conversions.getByUUID(there.getUuid()));
    assertTrue(conversions.listAll().containsAll(List.of(there, back)));
    // Null filter fields match anything. Source celsius matches only there, target fahrenheit
    // matches only there, and back's UUID matches only back.
    assertEquals(List.of(there), conversions.query(celsius, null, null));
    assertEquals(List.of(there), conversions.query(null, fahrenheit, null));
    assertEquals(List.of(back), conversions.query(null, null, back.getUuid()));
    // A conversion query with no match gives an empty list, not an error, unlike the single-result
    // queries that answer 404.
    assertEquals(List.of(), conversions.query(celsius, celsius, null));
    conversions.delete(there.getUuid());
    assertThrows(RestClientException.class, () -> conversions.getByUUID(there.getUuid()));
  }

  @Test
  void phenomena() {
    PhenomenonClient phenomena = oauth2.getBean(PhenomenonClient.class);
    PhenomenonDTO phenomenon = phenomena.create(fresh("pressure"));
    assertTrue(phenomena.listAll().contains(phenomenon));
    // Here name and UUID are both given, and both must match the same phenomenon.
    assertEquals(phenomenon, phenomena.query(phenomenon.getName(), phenomenon.getUuid()));
    assertEquals("air pressure", phenomena.update(phenomenon.getUuid(), "air pressure").getName());
    // The new name has no random suffix. The stub returns the first phenomenon with that name in
    // creation order, so this finds the renamed one only if no earlier phenomenon has the same
    // name.
    assertEquals(phenomenon.getUuid(), phenomena.query("air pressure", null).getUuid());
    phenomena.delete(phenomenon.getUuid());
    assertThrows(RestClientException.class, () -> phenomena.getByUUID(phenomenon.getUuid()));
  }

  @Test
  void groups() {
    GroupClient groups = oauth2.getBean(GroupClient.class);
    String farm = fresh("farm");
    // An empty parent path makes a root group, as null does. A parent path is the full
    // slash-separated path, for example "/" plus the farm name.
    GroupDTO root = groups.create(farm, "");
    GroupDTO field = groups.create("field", "/" + farm);
    GroupDTO other = groups.create(fresh("other"), null);
    // Paths join the names up the parent chain: "/" + farm + "/field".
    assertEquals("/" + farm + "/field", field.getPath());
    assertEquals(field, groups.getByUUID(field.getUuid()));
    assertTrue(uuids(groups.listAll()).containsAll(List.of(root.getUuid(), field.getUuid(), other.getUuid())));
    assertEquals(groups.listAll().size(), groups.count().intValue());
    // A parent path that no group has gives 404, and no group is created.
    assertThrows(RestClientException.class, () -> groups.create("orphan", "/" + fresh("missing")));

    String ranch = fresh("ranch");
    // Renaming root changes its own path and field's path too, because the stub rebuilds paths
    // from names on every read.
    assertEquals("/" + ranch, groups.update(root.getUuid(), ranch).getPath());
    assertEquals("/" + ranch + "/field", groups.getByUUID(field.getUuid()).getPath());
    // Moving root under other carries its subtree along. other is a root, so its path is "/" plus
    // its name, and field's path becomes that + "/" + ranch + "/field".
    groups.move(root.getUuid(), other.getUuid());
    assertEquals(other.getPath() + "/" + ranch + "/field", groups.getByUUID(field.getUuid()).getPath());

    // Deleting a group also deletes every group below it, so field is gone while the unrelated
    // root other stays unchanged.
    groups.delete(root.getUuid());
    assertThrows(RestClientException.class, () -> groups.getByUUID(field.getUuid()));
    assertEquals(other, groups.getByUUID(other.getUuid()));
  }

  @Test
  void groupHierarchy() {
    GroupClient groups = oauth2.getBean(GroupClient.class);
    ResourceClient resources = oauth2.getBean(ResourceClient.class);
    String site = fresh("site");
    GroupDTO root = groups.create(site, null);
    GroupDTO hall = groups.create("hall", "/" + site);
    GroupDTO room = groups.create("room", "/" + site + "/hall");
    // The lamp sits directly in hall, with no phenomenon or unit and "on off" as controls.
    ResourceDTO lamp = resources.create(fresh("lamp"), "Lamp", ResourceType.ACTUATOR, null, null, "on off", hall.getUuid());

    assertTrue(uuids(groups.getRootGroups()).contains(root.getUuid()));
    assertFalse(uuids(groups.getRootGroups()).contains(hall.getUuid()));
    // Depth counts levels below the group. Depth 1 gives only hall; depth 2 adds room after it,
    // because a whole level is collected before the next one.
    assertEquals(List.of(hall.getUuid()), uuids(groups.getSubGroups(root.getUuid(), 1)));
    assertEquals(List.of(hall.getUuid(), room.getUuid()), uuids(groups.getSubGroups(root.getUuid(), 2)));

    // The tree's top node has no group of its own, and its children are the root groups; site is
    // picked out from the roots left by other tests.
    GroupNodeDTO siteNode = groups.getGroupsTree().getChildren().stream()
        .filter(node -> node.getGroup().getUuid().equals(root.getUuid())).findFirst().orElseThrow();
    // site's only child is hall and hall's only child is room, so the first child of the first
    // child is room.
    assertEquals(room, siteNode.getChildren().get(0).getChildren().get(0).getGroup());

    // The result is copied into a List so equality compares it with a list; lamp is the only
    // resource in hall.
    assertEquals(List.of(lamp), List.copyOf(groups.getGroupResources(hall.getUuid())));
    // Resources are listed only for the group they sit in directly, so site, which contains hall,
    // shows none.
    assertTrue(groups.getGroupResources(root.getUuid()).isEmpty());
    assertTrue(groups.getGroupGateways(hall.getUuid()).isEmpty());
  }

  @Test
  void resources() {
    ResourceClient resources = oauth2.getBean(ResourceClient.class);
    GroupClient groups = oauth2.getBean(GroupClient.class);
    // Two fresh groups: the sensor starts in shed, and barn is a real target for the move below.
    UUID shed = groups.create(fresh("shed"), null).getUuid();
    UUID barn = groups.create(fresh("barn"), null).getUuid();
    // The count is taken first because other tests have left resources in the shared server.
    Long before = resources.count();
    // At creation the phenomenon and unit are given as text and stored as they are; controls are
    // null.
    ResourceDTO sensor = resources.create(fresh("thermo"), "Thermometer", ResourceType.SENSOR, "temperature", "celsius", null, shed);
    assertEquals(before + 1, resources.count());
    assertEquals(sensor, resources.getByUUID(sensor.getUuid()));
    assertEquals(sensor, resources.getBySystemName(sensor.getSystemName()));
    assertTrue(resources.listAll().contains(sensor));

    // Update takes the UUIDs of a phenomenon and a unit, and the stub answers 404 unless both
    // exist, so both are created first.
    UUID humidity = oauth2.getBean(PhenomenonClient.class).create(fresh("humidity")).getUuid();
    UnitDTO percent = oauth2.getBean(UnitClient.class).create(fresh("percent"));
    ResourceDTO updated = resources.update(sensor.getUuid(), "Hygrometer", ResourceType.SENSOR, "calibrate", humidity, percent.getUuid());
    // The resource stores the unit's name, which is why getUnit equals percent's name.
    assertEquals(List.of("Hygrometer", "calibrate", percent.getName()), List.of(updated.getUserFriendlyName(), updated.getControls(), updated.getUnit()));
    // Update takes no system name, so the system name stays as it was.
    assertEquals(sensor.getSystemName(), updated.getSystemName());

    assertEquals(barn, resources.move(sensor.getUuid(), barn).getGroupUUID());
    // Moving into a group UUID that does not exist gives 404.
    assertThrows(RestClientException.class, () -> resources.move(sensor.getUuid(), UUID.randomUUID()));

    resources.delete(sensor.getUuid());
    assertThrows(RestClientException.class, () -> resources.getBySystemName(sensor.getSystemName()));
  }

  /**
   * Each resource gets its own fresh group, so any lookup by that group, or by a gateway in it,
   * sees only this resource; phenomenon, unit and controls are null.
   */
  static ResourceDTO resourceInNewGroup(String name) {
    UUID group = oauth2.getBean(GroupClient.class).create(fresh("group"), null).getUuid();
    return oauth2.getBean(ResourceClient.class).create(fresh(name), name, ResourceType.SENSOR, null, null, null, group);
  }

  @Test
  void gateways() {
    GatewayClient gateways = oauth2.getBean(GatewayClient.class);
    ResourceDTO valve = resourceInNewGroup("valve");
    Long before = gateways.count();
    // The gateway goes into valve's group; the gateway's resources are the resources of that
    // group.
    GatewayDTO gateway = gateways.create(fresh("lora"), valve.getGroupUUID());
    assertEquals(before + 1, gateways.count());
    assertEquals(gateway, gateways.getByUUID(gateway.getUuid()));
    assertEquals(gateway, gateways.getBySystemName(gateway.getSystemName()));
    assertTrue(gateways.listAll().contains(gateway));
    // valve is the only resource in its fresh group, so the gateway lists exactly valve.
    assertEquals(List.of(valve), List.copyOf(gateways.getResources(gateway.getUuid())));
    assertEquals(List.of(gateway), List.copyOf(oauth2.getBean(GroupClient.class).getGroupGateways(valve.getGroupUUID())));
    gateways.delete(gateway.getUuid());
    assertThrows(RestClientException.class, () -> gateways.getBySystemName(gateway.getSystemName()));
  }

  @Test
  void resourceData() {
    DataClient data = oauth2.getBean(DataClient.class);
    UUID thermo = resourceInNewGroup("thermo").getUuid();
    UUID gauge = resourceInNewGroup("gauge").getUuid();
    LatestDTO first = new LatestDTO(thermo, 1000L, 10.0);
    LatestDTO newest = new LatestDTO(thermo, 3000L, 14.0);
    LatestDTO middle = new LatestDTO(thermo, 2000L, 15.0);
    LatestDTO level = new LatestDTO(gauge, 2500L, 1.5);
    // thermo's readings are sent out of time order: 10.0 at 1000, 14.0 at 3000 and 15.0 at 2000.
    PublishDataListDTO published = new PublishDataListDTO(List.of(first, newest, middle, level));
    // publishData echoes back the list it stored.
    assertEquals(published, data.publishData(published));

    // The latest reading is the one with the highest timestamp (3000), not the last one sent or
    // the largest value.
    assertEquals(newest, data.getLatestValues(thermo));
    // Over thermo's three values, min is 10.0, max is 15.0 and the average is (10 + 14 + 15) / 3 =
    // 13.0.
    assertEquals(new SummaryDTO(thermo, 3L, 10.0, 15.0, 13.0), data.getLatestSummary(thermo));
    // Results follow the requested order. The random UUID has no readings and is left out rather
    // than causing an error.
    assertEquals(List.of(newest, level),
        data.queryLatestResourcesData(new QueryLatestResourceDataDTO(List.of(thermo, UUID.randomUUID(), gauge))).getData());
    // The range 2000 to 3000 includes both ends, so first (at 1000) is dropped. Readings from both
    // resources are merged and sorted by time: 2000, 2500, 3000.
    assertEquals(List.of(middle, level, newest),
        data.queryTimeRangeResourcesData(new QueryTimeRangeResourceDataDTO(List.of(thermo, gauge), 2000L, 3000L)).getData());

    UUID silent = resourceInNewGroup("silent").getUuid();
    // A resource with no readings has no latest value, which gives 404.
    assertThrows(RestClientException.class, () -> data.getLatestValues(silent));
    // Publishing for an unknown resource gives 404; the stub checks every reading before it stores
    // any.
    assertThrows(RestClientException.class, () -> data.publishData(new PublishDataListDTO(List.of(new LatestDTO(UUID.randomUUID(), 1L, 1.0)))));
  }

  @Test
  void commands() {
    CommandClient commands = oauth2.getBean(CommandClient.class);
    UUID lamp = resourceInNewGroup("lamp").getUuid();
    CommandDTO sent = commands.sendCommand(lamp, "switch on");
    // The reply carries the target resource and the command text, plus a newly assigned UUID.
    assertEquals(List.of(lamp, "switch on"), List.of(sent.getResourceUuid(), sent.getCommand()));
    assertNotNull(sent.getUuid());
    // Commands to an unknown resource give 404.
    assertThrows(RestClientException.class, () -> commands.sendCommand(UUID.randomUUID(), "switch on"));
  }

  @Test
  void nonSuccessRepliesReachTheCallerAsRestClientException() {
    UUID unknown = UUID.randomUUID();
    // Unknown UUIDs give 404 through either context, including the internal path.
    assertThrows(RestClientException.class, () -> oauth2.getBean(GroupClient.class).getByUUID(unknown));
    assertThrows(RestClientException.class, () -> internal.getBean(UnitConversionClient.class).delete(unknown));
    assertThrows(RestClientException.class, () -> oauth2.getBean(ResourceClient.class).delete(unknown));
    // Without a token the stub issued, calls fail with 401: here there is no token at all, and
    // below a token the token URL never returned.
    assertThrows(RestClientException.class, () -> new UnitClientImpl(address + "/api/v2", null).listAll());
    assertThrows(RestClientException.class, () -> new ResourceClientImpl(address + "/api/v2", null).count());
    assertThrows(RestClientException.class, () -> new ResourceClientImpl(address + "/api/v2", "not-issued").listAll());
  }
}
