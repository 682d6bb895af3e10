// Stand-in for xUtils 2's ORM (com.lidroid.xutils.DbUtils): one table per entity class over android.database.sqlite, int "id" key.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {
    private static final String DB_NAME = "xUtils.db";
    private static final Map<String, DbUtils> INSTANCES = new HashMap<>();

    private final SQLiteDatabase database;

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    public static synchronized DbUtils create(Context context) {
        String path = context.getApplicationContext().getDatabasePath(DB_NAME).getPath();
        DbUtils dbUtils = INSTANCES.get(path);
        if (dbUtils == null || !dbUtils.database.isOpen()) {
            dbUtils = new DbUtils(context.getApplicationContext().openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null));
            INSTANCES.put(path, dbUtils);
        }
        return dbUtils;
    }

    private static String tableName(Class<?> type) {
        return type.getName().replace('.', '_');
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
        if (type == byte[].class) {
            return "BLOB";
        }
        return null;
    }

    public synchronized boolean tableIsExist(Class<?> type) throws DbException {
        try (Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{tableName(type)})) {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public synchronized void createTableIfNotExist(Class<?> type) throws DbException {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName(type)).append("\" (");
        String separator = "";
        for (Field field : columns(type)) {
            sql.append(separator).append('"').append(field.getName()).append("\" ").append(sqlType(field.getType()));
            if ("id".equals(field.getName())) {
                sql.append(" PRIMARY KEY AUTOINCREMENT");
            }
            separator = ", ";
        }
        exec(sql.append(')').toString());
    }

    public synchronized void dropTable(Class<?> type) throws DbException {
        exec("DROP TABLE IF EXISTS \"" + tableName(type) + "\"");
    }

    private void exec(String sql) {
        try {
            database.execSQL(sql);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public synchronized void save(Object entity) throws DbException {
        createTableIfNotExist(entity.getClass());
        ContentValues values = toValues(entity);
        if (Integer.valueOf(0).equals(values.getAsInteger("id"))) {
            values.remove("id");
        }
        long rowId = database.insert(tableName(entity.getClass()), null, values);
        if (rowId == -1) {
            throw new DbException("insert failed: " + entity);
        }
        setId(entity, rowId);
    }

    public synchronized void update(Object entity) throws DbException {
        if (!tableIsExist(entity.getClass())) {
            return;
        }
        ContentValues values = toValues(entity);
        database.update(tableName(entity.getClass()), values, "\"id\" = ?", new String[]{String.valueOf(values.get("id"))});
    }

    public synchronized void delete(Object entity) throws DbException {
        if (!tableIsExist(entity.getClass())) {
            return;
        }
        database.delete(tableName(entity.getClass()), "\"id\" = ?", new String[]{String.valueOf(toValues(entity).get("id"))});
    }

    public synchronized long count(Class<?> type) throws DbException {
        if (!tableIsExist(type)) {
            return 0;
        }
        try (Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM \"" + tableName(type) + "\"", null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    public synchronized <T> T findById(Class<T> type, Object id) throws DbException {
        return findFirst(Selector.from(type).where("id", "=", id));
    }

    public synchronized <T> T findFirst(Selector selector) throws DbException {
        List<T> all = query(selector, "1");
        return all == null || all.isEmpty() ? null : all.get(0);
    }

    public synchronized <T> List<T> findAll(Selector selector) throws DbException {
        return query(selector, null);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> query(Selector selector, String limit) {
        Class<T> type = (Class<T>) selector.getEntityType();
        if (!tableIsExist(type)) {
            return null;
        }
        List<T> result = new ArrayList<>();
        try (Cursor cursor = database.query(tableName(type), null, selector.getWhere(), selector.getArgs(), null, null, "\"id\"", limit)) {
            while (cursor.moveToNext()) {
                result.add(fromCursor(type, cursor));
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new DbException(e);
        }
        return result;
    }

    private static ContentValues toValues(Object entity) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(entity.getClass())) {
                Object value = field.get(entity);
                String name = field.getName();
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Date) {
                    values.put(name, ((Date) value).getTime());
                } else if (value instanceof Integer || value instanceof Long) {
                    values.put(name, ((Number) value).longValue());
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).doubleValue());
                } else if (value instanceof byte[]) {
                    values.put(name, (byte[]) value);
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
        return values;
    }

    private static <T> T fromCursor(Class<T> type, Cursor cursor) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        T entity = constructor.newInstance();
        for (Field field : columns(type)) {
            int index = cursor.getColumnIndex(field.getName());
            if (index < 0 || cursor.isNull(index)) {
                continue;
            }
            Class<?> fieldType = field.getType();
            if (fieldType == int.class || fieldType == Integer.class) {
                field.set(entity, cursor.getInt(index));
            } else if (fieldType == long.class || fieldType == Long.class) {
                field.set(entity, cursor.getLong(index));
            } else if (fieldType == boolean.class || fieldType == Boolean.class) {
                field.set(entity, cursor.getInt(index) != 0);
            } else if (fieldType == Date.class) {
                field.set(entity, new Date(cursor.getLong(index)));
            } else if (fieldType == double.class || fieldType == Double.class) {
                field.set(entity, cursor.getDouble(index));
            } else if (fieldType == float.class || fieldType == Float.class) {
                field.set(entity, cursor.getFloat(index));
            } else if (fieldType == byte[].class) {
                field.set(entity, cursor.getBlob(index));
            } else {
                field.set(entity, cursor.getString(index));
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
