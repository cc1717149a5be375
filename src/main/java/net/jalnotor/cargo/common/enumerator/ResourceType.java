/*
 * The two kinds a resource can have: SENSOR or ACTUATOR.
 */
package net.jalnotor.cargo.common.enumerator;

public enum ResourceType {
  SENSOR,
  ACTUATOR
}
