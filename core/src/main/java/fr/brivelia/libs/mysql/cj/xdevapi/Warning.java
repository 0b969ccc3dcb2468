/*
 * Re-exposes the protocol-level warning type under this package and adds no members.
 */
package fr.brivelia.libs.mysql.cj.xdevapi;

public interface Warning extends fr.brivelia.libs.mysql.cj.protocol.Warning {
}
