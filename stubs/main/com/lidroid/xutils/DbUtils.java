// Stand-in for xUtils 2's ORM (com.lidroid.xutils.DbUtils): one SQLite table per entity class, int "id" key, parameterised SQL over sqlite-jdbc (Robolectric has no SQLite runtime on Linux arm64).
package com.lidroid.xutils;

import android.content.Context;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {
    private static final String DB_NAME = "xUtils.db";
    private static final Map<String, DbUtils> INSTANCES = new HashMap<>();

    private final Connection connection;

    private DbUtils(Connection connection) {
        this.connection = connection;
    }

    public static synchronized DbUtils create(Context context) {
        File file = context.getApplicationContext().getDatabasePath(DB_NAME);
        DbUtils dbUtils = INSTANCES.get(file.getPath());
        if (dbUtils == null) {
            file.getParentFile().mkdirs();
            try {
                dbUtils = new DbUtils(DriverManager.getConnection("jdbc:sqlite:" + file.getPath()));
            } catch (SQLException e) {
                throw new DbException(e);
            }
            INSTANCES.put(file.getPath(), dbUtils);
        }
        return dbUtils;
    }

    private static String tableName(Class<?> type) {
        return "\"" + type.getName().replace('.', '_') + "\"";
    }

    /** the fields stored as columns: instance fields of plain types */
    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || sqlType(field.getType()) == null) {
                continue;
            }
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class || type == Date.class) {
            return "INTEGER";
        }
        if (type == String.class) {
            return "TEXT";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        // Fields of any other type give null and are not stored; xUtils 2 also stores byte, short,
        // char and java.sql.Date fields through its column converters.
        return type == byte[].class ? "BLOB" : null;
    }

    public synchronized boolean tableIsExist(Class<?> type) throws DbException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?")) {
            statement.setString(1, type.getName().replace('.', '_'));
            try (ResultSet result = statement.executeQuery()) {
                return result.next() && result.getInt(1) > 0;
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public synchronized void createTableIfNotExist(Class<?> type) throws DbException {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type)).append(" (");
        String separator = "";
        for (Field field : columns(type)) {
            sql.append(separator).append('"').append(field.getName()).append("\" ").append(sqlType(field.getType()));
            // Only a field named "id" becomes the auto-increment key, while xUtils 2 also takes a
            // field named "_id" or one marked with its @Id annotation.
            if ("id".equals(field.getName())) {
                sql.append(" PRIMARY KEY AUTOINCREMENT");
            }
            separator = ", ";
        }
        exec(sql.append(')').toString());
    }

    public synchronized void dropTable(Class<?> type) throws DbException {
        exec("DROP TABLE IF EXISTS " + tableName(type));
    }

    private void exec(String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public synchronized void save(Object entity) throws DbException {
        createTableIfNotExist(entity.getClass());
        List<Field> fields = new ArrayList<>();
        for (Field field : columns(entity.getClass())) {
            if (!"id".equals(field.getName()) || !Integer.valueOf(0).equals(value(field, entity))) {
                fields.add(field);
            }
        }
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Field field : fields) {
            names.append(names.length() == 0 ? "" : ", ").append('"').append(field.getName()).append('"');
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        String sql = "INSERT INTO " + tableName(entity.getClass()) + " (" + names + ") VALUES (" + marks + ")";
        try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(statement, fields, entity);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                if (keys.next()) {
                    // The generated key is written back into the entity on every save; in xUtils 2
                    // only saveBindingId does that, and plain save leaves the id field as it was.
                    setId(entity, keys.getLong(1));
                }
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public synchronized void update(Object entity) throws DbException {
        if (!tableIsExist(entity.getClass())) {
            return;
        }
        List<Field> fields = columns(entity.getClass());
        StringBuilder sets = new StringBuilder();
        for (Field field : fields) {
            sets.append(sets.length() == 0 ? "" : ", ").append('"').append(field.getName()).append("\" = ?");
        }
        String sql = "UPDATE " + tableName(entity.getClass()) + " SET " + sets + " WHERE \"id\" = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, fields, entity);
            statement.setObject(fields.size() + 1, idOf(entity));
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public synchronized void delete(Object entity) throws DbException {
        if (!tableIsExist(entity.getClass())) {
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM " + tableName(entity.getClass()) + " WHERE \"id\" = ?")) {
            statement.setObject(1, idOf(entity));
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public synchronized long count(Class<?> type) throws DbException {
        if (!tableIsExist(type)) {
            return 0;
        }
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM " + tableName(type))) {
            return result.next() ? result.getLong(1) : 0;
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public synchronized <T> T findById(Class<T> type, Object id) throws DbException {
        return findFirst(Selector.from(type).where("id", "=", id));
    }

    public synchronized <T> T findFirst(Selector selector) throws DbException {
        List<T> all = query(selector, " LIMIT 1");
        return all == null || all.isEmpty() ? null : all.get(0);
    }

    public synchronized <T> List<T> findAll(Selector selector) throws DbException {
        return query(selector, "");
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> query(Selector selector, String limit) {
        Class<T> type = (Class<T>) selector.getEntityType();
        if (!tableIsExist(type)) {
            return null;
        }
        String where = selector.getWhere() == null ? "" : " WHERE " + selector.getWhere();
        // Rows always come sorted by id in this stub, while xUtils 2 adds an ORDER BY only when
        // the Selector asks for one.
        String sql = "SELECT * FROM " + tableName(type) + where + " ORDER BY \"id\"" + limit;
        List<T> rows = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            String[] args = selector.getArgs();
            for (int i = 0; i < args.length; i++) {
                statement.setString(i + 1, args[i]);
            }
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    rows.add(fromRow(type, result));
                }
            }
        } catch (SQLException | ReflectiveOperationException e) {
            throw new DbException(e);
        }
        return rows;
    }

    private static Object value(Field field, Object entity) {
        try {
            Object value = field.get(entity);
            if (value instanceof Boolean) {
                return (Boolean) value ? 1 : 0;
            }
            return value instanceof Date ? ((Date) value).getTime() : value;
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private static void bind(PreparedStatement statement, List<Field> fields, Object entity) throws SQLException {
        for (int i = 0; i < fields.size(); i++) {
            statement.setObject(i + 1, value(fields.get(i), entity));
        }
    }

    private static Object idOf(Object entity) {
        try {
            Field id = entity.getClass().getDeclaredField("id");
            id.setAccessible(true);
            return id.get(entity);
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        }
    }

    private static <T> T fromRow(Class<T> type, ResultSet row) throws SQLException, ReflectiveOperationException {
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        T entity = constructor.newInstance();
        for (Field field : columns(type)) {
            Object value = row.getObject(field.getName());
            if (value == null) {
                continue;
            }
            Class<?> fieldType = field.getType();
            if (fieldType == int.class || fieldType == Integer.class) {
                field.set(entity, ((Number) value).intValue());
            } else if (fieldType == long.class || fieldType == Long.class) {
                field.set(entity, ((Number) value).longValue());
            } else if (fieldType == boolean.class || fieldType == Boolean.class) {
                field.set(entity, ((Number) value).intValue() != 0);
            } else if (fieldType == Date.class) {
                field.set(entity, new Date(((Number) value).longValue()));
            } else if (fieldType == double.class || fieldType == Double.class) {
                field.set(entity, ((Number) value).doubleValue());
            } else if (fieldType == float.class || fieldType == Float.class) {
                field.set(entity, ((Number) value).floatValue());
            } else {
                field.set(entity, value);
            }
        }
        return entity;
    }

    private static void setId(Object entity, long rowId) {
        try {
            Field id = entity.getClass().getDeclaredField("id");
            id.setAccessible(true);
            if (id.getType() == int.class) {
                id.setInt(entity, (int) rowId);
            } else if (id.getType() == long.class) {
                id.setLong(entity, rowId);
            }
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        }
    }
}
