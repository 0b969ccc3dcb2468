/*
 * Declares a fluent update builder in which each set, where, orderBy and limit call returns an
 * UpdateStatement, so calls can be chained.
 */
package fr.brivelia.libs.mysql.cj.xdevapi;

import java.util.Map;

public interface UpdateStatement extends Statement<UpdateStatement, Result> {

    public UpdateStatement set(Map<String, Object> fieldsAndValues);

    public UpdateStatement set(String field, Object value);

    public UpdateStatement where(String searchCondition);

    public UpdateStatement orderBy(String... sortFields);

    public UpdateStatement limit(long numberOfRows);

}
