/*
 * Enumerates data type tags covering numeric, text, binary, temporal, set, enum and geometry
 * kinds.
 */
package fr.brivelia.libs.mysql.cj.xdevapi;

public enum Type {
    BIT, TINYINT, SMALLINT, MEDIUMINT, INT, BIGINT, FLOAT, DECIMAL, DOUBLE, JSON, STRING, BYTES, TIME, DATE, DATETIME, TIMESTAMP, SET, ENUM, GEOMETRY
}
