// Stand-in for Active Objects' net.java.ao.Query: the parts of a SELECT that ActiveObjects.find and
// count turn into SQL (where with ? parameters, table aliases, joins, order, limit, offset).
package net.java.ao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each setter stores one part and returns the same Query for chaining; null where-params become an
 * empty array, limit and offset stay -1 until set, and a second alias for a table replaces the
 * first.
 */
public class Query {
    private Class<? extends RawEntity<?>> from;
    private String whereClause;
    private Object[] whereParams = new Object[0];
    private final Map<Class<?>, String> aliases = new LinkedHashMap<>();
    private final List<Map.Entry<Class<?>, String>> joins = new ArrayList<>();
    private String order;
    private int limit = -1;
    private int offset = -1;

    public static Query select() {
        return new Query();
    }

    public Query where(String clause, Object... params) {
        this.whereClause = clause;
        this.whereParams = params == null ? new Object[0] : params;
        return this;
    }

    public Query alias(Class<? extends RawEntity<?>> table, String alias) {
        aliases.put(table, alias);
        return this;
    }

    public Query join(Class<? extends RawEntity<?>> table, String on) {
        joins.add(Map.entry(table, on));
        return this;
    }

    public Query from(Class<? extends RawEntity<?>> table) {
        this.from = table;
        return this;
    }

    public Query order(String order) {
        this.order = order;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    // Read by the stand-in's ActiveObjects implementation (host.ActiveObjectsOnH2).

    public Class<? extends RawEntity<?>> getFrom() {
        return from;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }

    public String getAlias(Class<?> table) {
        return aliases.get(table);
    }

    public List<Map.Entry<Class<?>, String>> getJoins() {
        return joins;
    }

    public String getOrder() {
        return order;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }
}
