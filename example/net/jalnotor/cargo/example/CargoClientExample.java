/*
 * Builds a Spring context from a Properties object and then drives the client beans through one
 * end-to-end run. The four config beans are registered before the client package is scanned and
 * before refresh, because refresh instantiates the scanned clients and their constructors need
 * those beans. The run has a fixed order: create a unit and a phenomenon, create a group, then
 * create a resource that refers to those three. After that it reads each one back, publishes two
 * readings, reads the latest value and summary, and sends one command. Try-with-resources closes
 * the context when the run ends.
 */
package net.jalnotor.cargo.example;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import net.jalnotor.cargo.client.CommandClient;
import net.jalnotor.cargo.client.DataClient;
import net.jalnotor.cargo.client.GroupClient;
import net.jalnotor.cargo.client.PhenomenonClient;
import net.jalnotor.cargo.client.ResourceClient;
import net.jalnotor.cargo.client.UnitClient;
import net.jalnotor.cargo.client.config.CargoClientAuthConfig;
import net.jalnotor.cargo.client.config.CargoClientConfig;
import net.jalnotor.cargo.client.config.CargoInternalCommunicationConfiguration;
import net.jalnotor.cargo.client.config.CargoSslConfiguration;
import net.jalnotor.cargo.common.dto.GroupDTO;
import net.jalnotor.cargo.common.dto.PhenomenonDTO;
import net.jalnotor.cargo.common.dto.ResourceDTO;
import net.jalnotor.cargo.common.dto.UnitDTO;
import net.jalnotor.cargo.common.dto.data.LatestDTO;
import net.jalnotor.cargo.common.dto.data.PublishDataListDTO;
import net.jalnotor.cargo.common.enumerator.ResourceType;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does what a calling application does: scans the client package, hands in the four config beans
 * and uses the clients: creates a unit, a phenomenon, a group and a resource, publishes two readings
 * and sends the resource a command. The settings are system properties whose defaults fit the stand-in in
 * stubs/: cargo.address, cargo.tokenUrl, cargo.clientId, cargo.clientSecret, cargo.username,
 * cargo.password, cargo.scope, cargo.internal, cargo.disableCertValidation, cargo.disableCnCheck.
 */
public class CargoClientExample {

  /**
   * Each config method reads the Properties object when it is called, not when it is registered.
   * The client impls call getAddress once in their constructors, so the base URL is fixed at
   * refresh.
   */
  public static AnnotationConfigApplicationContext context(Properties settings) {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    // The outer lambda is the bean supplier and the inner lambda is the config itself, which
    // implements the interface's single method.
    context.registerBean(CargoClientConfig.class, () -> () -> settings.getProperty("cargo.address", "http://localhost:8089/api"));
    // Boolean.parseBoolean(null) is false, so an unset cargo.internal leaves "/internal" out of
    // the base URL. Only "true", in any letter case, turns it on.
    context.registerBean(CargoInternalCommunicationConfiguration.class, () -> () -> Boolean.parseBoolean(settings.getProperty("cargo.internal")));
    // Both flags follow the same parse rule: they are false unless the property says "true".
    context.registerBean(CargoSslConfiguration.class, () -> new CargoSslConfiguration() {
      public boolean isDisableCertValidation() {
        return Boolean.parseBoolean(settings.getProperty("cargo.disableCertValidation"));
      }

      public boolean isDisableCnCheck() {
        return Boolean.parseBoolean(settings.getProperty("cargo.disableCnCheck"));
      }
    });
    context.registerBean(CargoClientAuthConfig.class, () -> new CargoClientAuthConfig() {
      public String getAccessTokenUrl() {
        return settings.getProperty("cargo.tokenUrl", "http://localhost:8089/oauth/token");
      }

      public String getClientId() {
        return settings.getProperty("cargo.clientId", "cargo-client");
      }

      public String getClientSecret() {
        return settings.getProperty("cargo.clientSecret", "cargo-secret");
      }

      // The grant type is fixed and cannot be changed through the settings.
      public String getGrantType() {
        return "password";
      }

      // The scope string is split on single spaces, so "read write" becomes [read, write]. A
      // double space would add an empty scope entry.
      public List getScope() {
        return Arrays.asList(settings.getProperty("cargo.scope", "read write").split(" "));
      }

      public String getUsername() {
        return settings.getProperty("cargo.username", "cargo-user");
      }

      public String getPassword() {
        return settings.getProperty("cargo.password", "cargo-password");
      }
    });
    // The scan must come after registerBean and before refresh, so that the scanned impls are
    // created with the config beans already in place.
    context.scan(CargoClientConfig.CARGO_CLIENT_BASE_PACKAGE_NAME);
    context.refresh();
    return context;
  }

  public static void main(String[] args) {
    try (AnnotationConfigApplicationContext context = context(System.getProperties())) {
      UnitClient units = context.getBean(UnitClient.class);
      PhenomenonClient phenomena = context.getBean(PhenomenonClient.class);
      GroupClient groups = context.getBean(GroupClient.class);
      ResourceClient resources = context.getBean(ResourceClient.class);

      UnitDTO unit = units.create("celsius");
      PhenomenonDTO phenomenon = phenomena.create("temperature");
      // The second argument is passed as null.
      GroupDTO group = groups.create("greenhouse", null);
      // The phenomenon and unit are passed by the names the server returned, and the group by its
      // UUID. This is why the three creates above must run first.
      ResourceDTO resource = resources.create("thermometer-1", "Greenhouse thermometer", ResourceType.SENSOR,
          phenomenon.getName(), unit.getName(), null, group.getUuid());

      // Each entity is fetched again by the UUID from its create response, which shows the server
      // stored it.
      System.out.println("unit:       " + units.getByUUID(unit.getUuid()));
      System.out.println("phenomenon: " + phenomena.getByUUID(phenomenon.getUuid()));
      System.out.println("group:      " + groups.getByUUID(group.getUuid()));
      System.out.println("resource:   " + resources.getByUUID(resource.getUuid()));

      DataClient data = context.getBean(DataClient.class);
      // One timestamp is reused so the two readings are exactly 60000 ms apart. For example, now =
      // 1000000 gives 940000 → 21.5 and 1000000 → 22.5.
      long now = System.currentTimeMillis();
      data.publishData(PublishDataListDTO.builder().data(List.of(
          LatestDTO.builder().resourceUuid(resource.getUuid()).timestamp(now - 60000).value(21.5).build(),
          LatestDTO.builder().resourceUuid(resource.getUuid()).timestamp(now).value(22.5).build())).build());
      // This runs after publishData has returned, so the request is made once the server has
      // answered the publish.
      System.out.println("latest:     " + data.getLatestValues(resource.getUuid()));
      System.out.println("summary:    " + data.getLatestSummary(resource.getUuid()));
      // The command bean is looked up inline, and the "calibrate" text is posted to this
      // resource's command path.
      System.out.println("command:    " + context.getBean(CommandClient.class).sendCommand(resource.getUuid(), "calibrate"));
    }
  }
}
