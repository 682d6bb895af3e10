// Stand-in for xUtils 2's query builder (com.lidroid.xutils.db.sqlite.Selector): SELECT with "=" conditions, values as parameters.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {
    private final Class<?> entityType;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<>();

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(String columnName, String op, Object value) {
        // Any operator but "=" throws here, unlike xUtils 2's Selector, which also accepts others
        // such as "<" and ">".
        if (!"=".equals(op)) {
            throw new IllegalArgumentException("unsupported operator: " + op);
        }
        where.append(where.length() == 0 ? "" : " AND ").append('"').append(columnName).append("\" = ?");
        args.add(String.valueOf(value));
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public String getWhere() {
        return where.length() == 0 ? null : where.toString();
    }

    public String[] getArgs() {
        return args.toArray(new String[0]);
    }
}
