/*
 * Declares the table-level entry points: factories for insert, select, update and delete
 * statements, plus count and view queries.
 */
package fr.brivelia.libs.mysql.cj.xdevapi;

import java.util.Map;

public interface Table extends DatabaseObject {

    public InsertStatement insert();

    public InsertStatement insert(String... columns);

    public InsertStatement insert(Map<String, Object> fieldsAndValues);

    public SelectStatement select(String... columns);

    public UpdateStatement update();

    public DeleteStatement delete();

    public long count();

    public boolean isView();

}
