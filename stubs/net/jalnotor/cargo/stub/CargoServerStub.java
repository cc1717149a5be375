/*
 * A plain stand-in for the CaRGO server and its OAuth2 token service, for the tests and the
 * example: not the real server. All state is in memory; it listens on loopback only.
 * Settings (system properties): cargo.stub.port (default 8089, 0 picks a free one),
 * cargo.stub.clientId, cargo.stub.clientSecret, cargo.stub.username, cargo.stub.password, and
 * cargo.stub.keystore with cargo.stub.keystorePassword to serve HTTPS.
 */
package net.jalnotor.cargo.stub;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.jalnotor.cargo.common.dto.CommandDTO;
import net.jalnotor.cargo.common.dto.GatewayCreateDTO;
import net.jalnotor.cargo.common.dto.GatewayDTO;
import net.jalnotor.cargo.common.dto.GatewayQueryDTO;
import net.jalnotor.cargo.common.dto.GroupCreateDTO;
import net.jalnotor.cargo.common.dto.GroupDTO;
import net.jalnotor.cargo.common.dto.GroupNodeDTO;
import net.jalnotor.cargo.common.dto.GroupUpdateDTO;
import net.jalnotor.cargo.common.dto.PhenomenonCreateDTO;
import net.jalnotor.cargo.common.dto.PhenomenonDTO;
import net.jalnotor.cargo.common.dto.PhenomenonQueryDTO;
import net.jalnotor.cargo.common.dto.PhenomenonUpdateDTO;
import net.jalnotor.cargo.common.dto.ResourceCreateDTO;
import net.jalnotor.cargo.common.dto.ResourceDTO;
import net.jalnotor.cargo.common.dto.ResourceQueryDTO;
import net.jalnotor.cargo.common.dto.ResourceUpdateDTO;
import net.jalnotor.cargo.common.dto.UnitConversionCreateDTO;
import net.jalnotor.cargo.common.dto.UnitConversionDTO;
import net.jalnotor.cargo.common.dto.UnitConversionQueryDTO;
import net.jalnotor.cargo.common.dto.UnitCreateDTO;
import net.jalnotor.cargo.common.dto.UnitDTO;
import net.jalnotor.cargo.common.dto.UnitQueryDTO;
import net.jalnotor.cargo.common.dto.UnitUpdateDTO;
import net.jalnotor.cargo.common.dto.data.LatestDTO;
import net.jalnotor.cargo.common.dto.data.PublishDataListDTO;
import net.jalnotor.cargo.common.dto.data.QueryLatestResourceDataDTO;
import net.jalnotor.cargo.common.dto.data.QueryLatestResourceDataResultDTO;
import net.jalnotor.cargo.common.dto.data.QueryTimeRangeResourceDataDTO;
import net.jalnotor.cargo.common.dto.data.QueryTimeRangeResourceDataResultDTO;
import net.jalnotor.cargo.common.dto.data.SummaryDTO;

public class CargoServerStub {

  public static final String CLIENT_ID = System.getProperty("cargo.stub.clientId", "cargo-client");
  public static final String CLIENT_SECRET = System.getProperty("cargo.stub.clientSecret", "cargo-secret");
  public static final String USERNAME = System.getProperty("cargo.stub.username", "cargo-user");
  public static final String PASSWORD = System.getProperty("cargo.stub.password", "cargo-password");

  /** Thrown by a route to answer with this status and no body. */
  private static class Status extends RuntimeException {
    final int code;

    Status(int code) {
      this.code = code;
    }
  }

  private final ObjectMapper mapper = new ObjectMapper();
  private final HttpServer server;
  private final Set<String> tokens = new HashSet<>();
  private final Map<UUID, UnitDTO> units = new LinkedHashMap<>();
  private final Map<UUID, PhenomenonDTO> phenomena = new LinkedHashMap<>();
  private final Map<UUID, UnitConversionDTO> conversions = new LinkedHashMap<>();
  private final Map<UUID, String> groupNames = new LinkedHashMap<>();
  private final Map<UUID, UUID> groupParents = new HashMap<>();
  private final Map<UUID, ResourceDTO> resources = new LinkedHashMap<>();
  private final Map<UUID, GatewayDTO> gateways = new LinkedHashMap<>();
  private final Map<UUID, List<LatestDTO>> readings = new HashMap<>();
  private final List<CommandDTO> commands = new ArrayList<>();

  public static void main(String[] args) throws IOException, GeneralSecurityException {
    CargoServerStub stub = start(Integer.getInteger("cargo.stub.port", 8089), System.getProperty("cargo.stub.keystore"),
        System.getProperty("cargo.stub.keystorePassword"));
    System.out.println("CaRGO stand-in listening on port " + stub.port());
  }

  /** Serves HTTP, or HTTPS with the key in the given keystore when one is given. */
  public static CargoServerStub start(int port, String keystore, String keystorePassword) throws IOException, GeneralSecurityException {
    InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    if (keystore == null) {
      return new CargoServerStub(HttpServer.create(address, 0));
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(KeyStore.getInstance(new File(keystore), keystorePassword.toCharArray()), keystorePassword.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(address, 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    return new CargoServerStub(server);
  }

  private CargoServerStub(HttpServer server) {
    this.server = server;
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      Object answer;
      if (path.endsWith("/oauth/token")) {
        answer = token(exchange);
      } else {
        int v2 = path.indexOf("/v2/");
        if (v2 < 0) {
          throw new Status(404);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!path.substring(0, v2).endsWith("/internal")
            && (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", "")))) {
          throw new Status(401);
        }
        answer = route(exchange.getRequestMethod(), path.substring(v2 + 4).split("/"), exchange);
      }
      byte[] body = answer == null ? new byte[0] : mapper.writeValueAsBytes(answer);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
    } catch (Status status) {
      exchange.sendResponseHeaders(status.code, -1);
    } catch (RuntimeException | IOException e) {
      exchange.sendResponseHeaders(400, -1);
    } finally {
      exchange.close();
    }
  }

  private Map<String, ?> token(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
      String[] kv = pair.split("=", 2);
      form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    String basic = "Basic " + Base64.getEncoder().encodeToString((CLIENT_ID + ":" + CLIENT_SECRET).getBytes(StandardCharsets.UTF_8));
    if (!basic.equals(exchange.getRequestHeaders().getFirst("Authorization")) || !"password".equals(form.get("grant_type"))
        || !USERNAME.equals(form.get("username")) || !PASSWORD.equals(form.get("password"))) {
      throw new Status(401);
    }
    String token = UUID.randomUUID().toString();
    tokens.add(token);
    return Map.of("access_token", token, "token_type", "bearer", "expires_in", 3600);
  }

  private <T> T read(HttpExchange exchange, Class<T> type) throws IOException {
    return mapper.readValue(exchange.getRequestBody(), type);
  }

  private static <T> T found(T value) {
    if (value == null) {
      throw new Status(404);
    }
    return value;
  }

  /** Every call, as the method and the path's segments with each uuid as {uuid} and each number as {n}. */
  private Object route(String method, String[] s, HttpExchange exchange) throws IOException {
    String call = method + Arrays.stream(s).map(segment -> segment.matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}") ? " {uuid}"
        : segment.matches("-?\\d+") ? " {n}" : " " + segment).collect(Collectors.joining());
    switch (call) {
      case "GET unit":
        return units.values();
      case "POST unit": {
        UnitDTO unit = new UnitDTO(UUID.randomUUID(), read(exchange, UnitCreateDTO.class).getName());
        units.put(unit.getUuid(), unit);
        return unit;
      }
      case "POST unit query": {
        UnitQueryDTO query = read(exchange, UnitQueryDTO.class);
        return found(units.values().stream().filter(u -> matches(query.getName(), u.getName()) && matches(query.getUuid(), u.getUuid())).findFirst().orElse(null));
      }
      case "GET unit {uuid}":
        return found(units.get(UUID.fromString(s[1])));
      case "POST unit {uuid}": {
        UnitDTO unit = found(units.get(UUID.fromString(s[1])));
        unit.setName(read(exchange, UnitUpdateDTO.class).getName());
        return unit;
      }
      case "DELETE unit {uuid}":
        found(units.remove(UUID.fromString(s[1])));
        return null;
      case "GET phenomenon":
        return phenomena.values();
      case "POST phenomenon": {
        PhenomenonDTO phenomenon = new PhenomenonDTO(UUID.randomUUID(), read(exchange, PhenomenonCreateDTO.class).getName());
        phenomena.put(phenomenon.getUuid(), phenomenon);
        return phenomenon;
      }
      case "POST phenomenon query": {
        PhenomenonQueryDTO query = read(exchange, PhenomenonQueryDTO.class);
        return found(phenomena.values().stream().filter(p -> matches(query.getName(), p.getName()) && matches(query.getUuid(), p.getUuid())).findFirst().orElse(null));
      }
      case "GET phenomenon {uuid}":
        return found(phenomena.get(UUID.fromString(s[1])));
      case "POST phenomenon {uuid}": {
        PhenomenonDTO phenomenon = found(phenomena.get(UUID.fromString(s[1])));
        phenomenon.setName(read(exchange, PhenomenonUpdateDTO.class).getName());
        return phenomenon;
      }
      case "DELETE phenomenon {uuid}":
        found(phenomena.remove(UUID.fromString(s[1])));
        return null;
      case "GET conversion":
        return conversions.values();
      case "POST conversion": {
        UnitConversionCreateDTO create = read(exchange, UnitConversionCreateDTO.class);
        UnitConversionDTO conversion = new UnitConversionDTO(UUID.randomUUID(), create.getSourceUuid(), create.getTargetUuid(), create.getMethod());
        conversions.put(conversion.getUuid(), conversion);
        return conversion;
      }
      case "POST conversion query": {
        UnitConversionQueryDTO query = read(exchange, UnitConversionQueryDTO.class);
        return conversions.values().stream().filter(c -> matches(query.getSourceUuid(), c.getSourceUuid())
            && matches(query.getTargetUuid(), c.getTargetUuid()) && matches(query.getUuid(), c.getUuid())).collect(Collectors.toList());
      }
      case "GET conversion {uuid}":
        return found(conversions.get(UUID.fromString(s[1])));
      case "DELETE conversion {uuid}":
        found(conversions.remove(UUID.fromString(s[1])));
        return null;
      case "GET group":
        return groupNames.keySet().stream().map(this::group).collect(Collectors.toList());
      case "POST group":
        return createGroup(read(exchange, GroupCreateDTO.class));
      case "GET group count":
        return groupNames.size();
      case "GET group main":
        return groupNames.keySet().stream().filter(g -> groupParents.get(g) == null).map(this::group).collect(Collectors.toList());
      case "GET group tree":
        return new GroupNodeDTO(null, children(null));
      case "GET group {uuid}":
        return group(found(uuidIn(groupNames, s[1])));
      case "POST group {uuid}": {
        UUID uuid = found(uuidIn(groupNames, s[1]));
        groupNames.put(uuid, read(exchange, GroupUpdateDTO.class).getName());
        return group(uuid);
      }
      case "DELETE group {uuid}":
        deleteGroup(found(uuidIn(groupNames, s[1])));
        return null;
      case "POST group move {uuid} {uuid}": {
        UUID source = found(uuidIn(groupNames, s[2]));
        UUID target = found(uuidIn(groupNames, s[3]));
        for (UUID above = target; above != null; above = groupParents.get(above)) {
          if (above.equals(source)) {
            throw new Status(400);
          }
        }
        groupParents.put(source, target);
        return null;
      }
      case "GET group {uuid} subgroup {n}": {
        List<UUID> level = Collections.singletonList(found(uuidIn(groupNames, s[1])));
        List<GroupDTO> below = new ArrayList<>();
        for (int depth = Integer.parseInt(s[3]); depth > 0 && !level.isEmpty(); depth--) {
          List<UUID> parents = level;
          level = groupNames.keySet().stream().filter(g -> parents.contains(groupParents.get(g))).collect(Collectors.toList());
          level.forEach(g -> below.add(group(g)));
        }
        return below;
      }
      case "GET group {uuid} resource":
        return resourcesIn(found(uuidIn(groupNames, s[1])));
      case "GET group {uuid} gateway": {
        UUID uuid = found(uuidIn(groupNames, s[1]));
        return gateways.values().stream().filter(g -> uuid.equals(g.getGroupUuid())).collect(Collectors.toList());
      }
      case "GET resource":
        return resources.values();
      case "POST resource": {
        ResourceCreateDTO create = read(exchange, ResourceCreateDTO.class);
        ResourceDTO resource = new ResourceDTO(UUID.randomUUID(), create.getSystemName(), create.getUserFriendlyName(), create.getType(),
            create.getPhenomenon(), create.getUnit(), create.getControls(), create.getGroupUUID());
        resources.put(resource.getUuid(), resource);
        return resource;
      }
      case "POST resource query": {
        String systemName = read(exchange, ResourceQueryDTO.class).getSystemName();
        return found(resources.values().stream().filter(r -> r.getSystemName().equals(systemName)).findFirst().orElse(null));
      }
      case "GET resource count":
        return resources.size();
      case "GET resource {uuid}":
        return found(resources.get(UUID.fromString(s[1])));
      case "POST resource {uuid}": {
        ResourceDTO resource = found(resources.get(UUID.fromString(s[1])));
        ResourceUpdateDTO update = read(exchange, ResourceUpdateDTO.class);
        resource.setUserFriendlyName(update.getUserFriendlyName());
        resource.setType(update.getType());
        resource.setControls(update.getControls());
        resource.setPhenomenon(found(phenomena.get(update.getPhenomenonUuid())).getName());
        resource.setUnit(found(units.get(update.getUnitUuid())).getName());
        return resource;
      }
      case "DELETE resource {uuid}":
        found(resources.remove(UUID.fromString(s[1])));
        return null;
      case "POST resource {uuid} move {uuid}": {
        ResourceDTO resource = found(resources.get(UUID.fromString(s[1])));
        resource.setGroupUUID(found(uuidIn(groupNames, s[3])));
        return resource;
      }
      case "POST resource {uuid} command": {
        UUID uuid = found(uuidIn(resources, s[1]));
        CommandDTO command = new CommandDTO(UUID.randomUUID(), uuid, read(exchange, CommandDTO.class).getCommand());
        commands.add(command);
        return command;
      }
      case "GET gateway":
        return gateways.values();
      case "POST gateway": {
        GatewayCreateDTO create = read(exchange, GatewayCreateDTO.class);
        GatewayDTO gateway = new GatewayDTO(UUID.randomUUID(), create.getSystemName(), create.getGroupUuid());
        gateways.put(gateway.getUuid(), gateway);
        return gateway;
      }
      case "POST gateway query": {
        String systemName = read(exchange, GatewayQueryDTO.class).getSystemName();
        return found(gateways.values().stream().filter(g -> g.getSystemName().equals(systemName)).findFirst().orElse(null));
      }
      case "GET gateway count":
        return gateways.size();
      case "GET gateway {uuid}":
        return found(gateways.get(UUID.fromString(s[1])));
      case "DELETE gateway {uuid}":
        found(gateways.remove(UUID.fromString(s[1])));
        return null;
      case "GET gateway {uuid} resource":
        return resourcesIn(found(gateways.get(UUID.fromString(s[1]))).getGroupUuid());
      case "POST data": {
        PublishDataListDTO publish = read(exchange, PublishDataListDTO.class);
        publish.getData().forEach(reading -> found(resources.get(reading.getResourceUuid())));
        publish.getData().forEach(reading -> readings.computeIfAbsent(reading.getResourceUuid(), r -> new ArrayList<>()).add(reading));
        return publish;
      }
      case "GET data {uuid} latest":
        return found(latest(found(uuidIn(resources, s[1]))));
      case "GET data {uuid} summary": {
        UUID uuid = found(uuidIn(resources, s[1]));
        DoubleSummaryStatistics values = readings.getOrDefault(uuid, List.of()).stream().mapToDouble(LatestDTO::getValue).summaryStatistics();
        return values.getCount() == 0 ? new SummaryDTO(uuid, 0L, null, null, null)
            : new SummaryDTO(uuid, values.getCount(), values.getMin(), values.getMax(), values.getAverage());
      }
      case "POST data query latest":
        return new QueryLatestResourceDataResultDTO(read(exchange, QueryLatestResourceDataDTO.class).getResourceUuids().stream()
            .map(this::latest).filter(Objects::nonNull).collect(Collectors.toList()));
      case "POST data query timerange": {
        QueryTimeRangeResourceDataDTO query = read(exchange, QueryTimeRangeResourceDataDTO.class);
        return new QueryTimeRangeResourceDataResultDTO(query.getResourceUuids().stream().flatMap(r -> readings.getOrDefault(r, List.of()).stream())
            .filter(d -> query.getFrom() <= d.getTimestamp() && d.getTimestamp() <= query.getTo())
            .sorted(Comparator.comparing(LatestDTO::getTimestamp)).collect(Collectors.toList()));
      }
      default:
        throw new Status(404);
    }
  }

  private LatestDTO latest(UUID resource) {
    return readings.getOrDefault(resource, List.of()).stream().max(Comparator.comparing(LatestDTO::getTimestamp)).orElse(null);
  }

  private List<ResourceDTO> resourcesIn(UUID group) {
    return resources.values().stream().filter(r -> group.equals(r.getGroupUUID())).collect(Collectors.toList());
  }

  private static boolean matches(Object wanted, Object actual) {
    return wanted == null || wanted.equals(actual);
  }

  private static UUID uuidIn(Map<UUID, ?> map, String text) {
    UUID uuid = UUID.fromString(text);
    return map.containsKey(uuid) ? uuid : null;
  }

  private String pathOf(UUID group) {
    UUID parent = groupParents.get(group);
    return (parent == null ? "" : pathOf(parent)) + "/" + groupNames.get(group);
  }

  private GroupDTO group(UUID uuid) {
    return new GroupDTO(uuid, groupNames.get(uuid), pathOf(uuid));
  }

  private GroupDTO createGroup(GroupCreateDTO create) {
    UUID parent = null;
    if (create.getParentPath() != null && !create.getParentPath().isEmpty()) {
      parent = found(groupNames.keySet().stream().filter(g -> pathOf(g).equals(create.getParentPath())).findFirst().orElse(null));
    }
    UUID uuid = UUID.randomUUID();
    groupNames.put(uuid, create.getName());
    groupParents.put(uuid, parent);
    return group(uuid);
  }

  private List<GroupNodeDTO> children(UUID parent) {
    return groupNames.keySet().stream().filter(g -> Objects.equals(groupParents.get(g), parent))
        .map(g -> new GroupNodeDTO(group(g), children(g))).collect(Collectors.toList());
  }

  /** Deletes the group and every group below it. */
  private void deleteGroup(UUID uuid) {
    List<UUID> below = groupNames.keySet().stream().filter(g -> uuid.equals(groupParents.get(g))).collect(Collectors.toList());
    below.forEach(this::deleteGroup);
    groupNames.remove(uuid);
    groupParents.remove(uuid);
  }
}
