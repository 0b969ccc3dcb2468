/*
 * Enumerates kinds of update operations, from plain set to item, array and merge-patch edits.
 */
package fr.brivelia.libs.mysql.cj.xdevapi;

public enum UpdateType {
    SET, ITEM_REMOVE, ITEM_SET, ITEM_REPLACE, ITEM_MERGE, ARRAY_INSERT, ARRAY_APPEND, MERGE_PATCH
}
