/*
 * Stores model objects in SQLite by reflection: each public instance field becomes a column and
 * each object one row. createTable builds the schema from those fields. getContentValues and
 * readRow move values between fields and rows, and query builds every read. save does an update
 * keyed by the unique column and inserts only when no row matched. loadFromJson imports a JSON
 * array inside one transaction and uses the overridable hooks to choose which values land. Every
 * database call goes through DatabaseOpenHelper.getDatabase, so a helper must have been
 * constructed before any method here touches the database.
 */
package com.bitsuites.database.modelobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bitsuites.database.DatabaseOpenHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps a model class to one SQLite table. The columns are the model's public, non-static fields
 * (long, int, double or boolean, booleans stored as 0/1), named as the fields. Each row is known by
 * the unique key column, getUniqueKeyName().
 */
public abstract class ModelObject {

    /**
     * readRow and loadFromJson fill the object this returns through Field objects taken from this
     * class. It must therefore return a fresh instance of the same class, or Field.set throws
     * IllegalArgumentException.
     */
    public abstract ModelObject createInstance();

    public String getTableName() {return getClass().getSimpleName();}

    /**
     * The class name with a lower-case first letter plus "ID", for example decoderID.
     */
    public String getUniqueKeyName() {
        String name = getClass().getSimpleName();
        // For example, a class named Decoder gives decoderID.
        return Character.toLowerCase(name.charAt(0)) + name.substring(1) + "ID";
    }

    /**
     * The JSON keys a column is read from, the first present one wins. None by default.
     */
    public List<String> getJsonKeys(String propertyName) {return new ArrayList<String>();}

    /**
     * The pattern of a date column; the base models have no date columns.
     */
    public String getDateFormat(String propertyName) {return null;}

    /**
     * loadFromJson calls this on the stored or newly created instance before setting each column
     * that has a JSON value. Returning false keeps the value the instance already holds.
     */
    public boolean shouldImportProperty(Object object, String propertyName, JsonObject jsonObject, Object jsonValue, SQLiteDatabase openDatabase) {return true;}

    /**
     * Values written along with the imported columns of one JSON object. None by default.
     */
    public ContentValues getExtraContentValues(Object object, JsonObject jsonObject, SQLiteDatabase openDatabase) {return new ContentValues();}

    /**
     * Sets the defaults of a new row that is not read from the database.
     */
    public void initDefaults() {}

    public interface LoadCallback {
        void onLoaded();
    }

    /**
     * Class.getFields also returns inherited public fields. Java does not fix their order, but
     * every method here walks the same list.
     */
    private List<Field> getColumns() {
        List<Field> columns = new ArrayList<Field>();
        for (Field field : getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                columns.add(field);
            }
        }
        return columns;
    }

    public void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS " + getTableName() + " (";
        String separator = "";
        for (Field field : getColumns()) {
            Class<?> type = field.getType();
            // Only double maps to REAL and every other type to INTEGER. Fields decoderID (long)
            // and level (double) on Decoder, in that order, give "CREATE TABLE IF NOT EXISTS
            // Decoder (decoderID INTEGER UNIQUE, level REAL)".
            sql += separator + field.getName() + (type == double.class ? " REAL" : " INTEGER");
            // UNIQUE allows at most one row per key, so a second insert with the same key fails.
            // That is why save and loadFromJson update first.
            if (field.getName().equals(getUniqueKeyName())) {
                sql += " UNIQUE";
            }
            separator = ", ";
        }
        db.execSQL(sql + ")");
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + getTableName());
    }

    private ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : getColumns()) {
                Class<?> type = field.getType();
                // Fields of any type other than these four are left out of the row.
                if (type == long.class) {
                    values.put(field.getName(), field.getLong(this));
                } else if (type == int.class) {
                    values.put(field.getName(), field.getInt(this));
                } else if (type == double.class) {
                    values.put(field.getName(), field.getDouble(this));
                } else if (type == boolean.class) {
                    // Stored as 1 or 0. readRow turns any non-zero value back into true.
                    values.put(field.getName(), field.getBoolean(this) ? 1 : 0);
                }
            }
        } catch (IllegalAccessException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        return values;
    }

    private ModelObject readRow(Cursor cursor) throws IllegalAccessException {
        // Each row becomes a new instance; the object the query was called on is not changed.
        ModelObject object = createInstance();
        for (Field field : getColumns()) {
            // Throws if the table has no column named after a field, for example a field added
            // after the table was created.
            int index = cursor.getColumnIndexOrThrow(field.getName());
            Class<?> type = field.getType();
            if (type == long.class) {
                field.setLong(object, cursor.getLong(index));
            } else if (type == int.class) {
                field.setInt(object, cursor.getInt(index));
            } else if (type == double.class) {
                field.setDouble(object, cursor.getDouble(index));
            } else if (type == boolean.class) {
                field.setBoolean(object, cursor.getInt(index) != 0);
            }
        }
        return object;
    }

    @SuppressWarnings("unchecked")
    private <T extends ModelObject> List<T> query(String where, String[] args, List<SortOrder> sortOrders, String limit) {
        String orderBy = null;
        if (sortOrders != null) {
            for (SortOrder sortOrder : sortOrders) {
                // The terms are joined in list order: [satelliteNum ascending, groupID descending]
                // gives "satelliteNum ASC, groupID DESC". A null or empty list leaves orderBy
                // null, so no ORDER BY is applied.
                orderBy = (orderBy == null ? "" : orderBy + ", ") + sortOrder.column + (sortOrder.ascending ? " ASC" : " DESC");
            }
        }
        List<T> objects = new ArrayList<T>();
        // A null column list selects all columns. A null where, orderBy or limit drops that
        // clause.
        Cursor cursor = DatabaseOpenHelper.getDatabase().query(getTableName(), null, where, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                objects.add((T) readRow(cursor));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            // The cursor is closed in finally, even when reading a row throws.
            cursor.close();
        }
        return objects;
    }

    /**
     * The where string is raw SQL with no bound arguments; null matches every row.
     */
    public <T extends ModelObject> List<T> fetchAll(String where) {return query(where, null, null, null);}

    public <T extends ModelObject> List<T> getAll() {return fetchAll(null);}

    public <T extends ModelObject> List<T> findAll(List<SortOrder> sortOrders) {return findAllWhere(sortOrders, null);}

    public <T extends ModelObject> List<T> findAllWhere(List<SortOrder> sortOrders, String where) {return query(where, null, sortOrders, null);}

    /**
     * The first row that matches, or null.
     */
    public ModelObject fetchFirst(String where) {
        // The limit of "1" means at most one row is read.
        List<ModelObject> objects = query(where, null, null, "1");
        return objects.isEmpty() ? null : objects.get(0);
    }

    public void deleteAll() {
        // A null where deletes every row but keeps the table.
        DatabaseOpenHelper.getDatabase().delete(getTableName(), null, null);
    }

    public long insert() {return insert(getContentValues());}

    private long insert(ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, for example
        // on a duplicate unique key.
        return DatabaseOpenHelper.getDatabase().insert(getTableName(), null, values);
    }

    /**
     * Writes this object over the row with the same unique key and returns the number of rows
     * changed.
     */
    public int update() {return update(getContentValues());}

    private int update(ContentValues values) {
        // The key is read back out of the values being written. For decoderID 6699 this runs
        // "decoderID = ?" with "6699", so a row whose key itself changed is not found.
        return DatabaseOpenHelper.getDatabase().update(getTableName(), values, getUniqueKeyName() + " = ?", new String[]{values.getAsString(getUniqueKeyName())});
    }

    public void save() {
        // Zero changed rows means no row has this key yet, so a new one is inserted.
        if (update() == 0) {
            insert();
        }
    }

    public void saveAll(List<? extends ModelObject> objects) {
        for (ModelObject object : objects) {
            object.save();
        }
    }

    private Object readJsonValue(Field field, JsonObject jsonObject) {
        // Keys are tried in the order getJsonKeys returns them, and the first present, non-null
        // one wins. With the default empty list every column reads null and nothing is imported.
        for (String key : getJsonKeys(field.getName())) {
            if (jsonObject.has(key) && !jsonObject.get(key).isJsonNull()) {
                JsonElement value = jsonObject.get(key);
                Class<?> type = field.getType();
                if (type == long.class) {
                    return value.getAsLong();
                } else if (type == int.class) {
                    return value.getAsInt();
                } else if (type == double.class) {
                    return value.getAsDouble();
                } else if (type == boolean.class) {
                    return value.getAsBoolean();
                }
            }
        }
        // null tells loadFromJson to leave the column as it is.
        return null;
    }

    /**
     * Imports a JSON array of objects. An object whose unique key is stored updates that row, any
     * other is inserted; rows not in the array stay. Each column takes its JSON value where the
     * stored (or new) instance's shouldImportProperty allows it.
     */
    public void loadFromJson(JsonElement json, LoadCallback callback) {
        SQLiteDatabase db = DatabaseOpenHelper.getDatabase();
        String keyName = getUniqueKeyName();
        // All rows commit together. If anything throws, endTransaction runs without
        // setTransactionSuccessful and every change from this call is rolled back.
        db.beginTransaction();
        try {
            for (JsonElement element : json.getAsJsonArray()) {
                JsonObject jsonObject = element.getAsJsonObject();
                // With no usable JSON key the object cannot match a stored row, so it is inserted
                // as new.
                Object key = readJsonValue(getClass().getField(keyName), jsonObject);
                List<ModelObject> stored = key == null ? new ArrayList<ModelObject>()
                        : query(keyName + " = ?", new String[]{String.valueOf(key)}, null, "1");
                // A stored row keeps every column the JSON does not overwrite or the hook refuses.
                ModelObject instance = stored.isEmpty() ? createInstance() : stored.get(0);

                for (Field field : getColumns()) {
                    Object value = readJsonValue(field, jsonObject);
                    if (value != null && instance.shouldImportProperty(instance, field.getName(), jsonObject, value, db)) {
                        field.set(instance, value);
                    }
                }

                ContentValues values = instance.getContentValues();
                // Extra values override any column of the same name, because putAll replaces
                // existing keys.
                values.putAll(instance.getExtraContentValues(instance, jsonObject, db));
                if (stored.isEmpty()) {
                    insert(values);
                } else {
                    // The row is matched by the key inside values, which may have just been
                    // imported from JSON.
                    update(values);
                }
            }
            db.setTransactionSuccessful();
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            db.endTransaction();
        }

        // The callback runs synchronously on the calling thread, and only after the commit. It is
        // skipped when the import throws.
        if (callback != null) {
            callback.onLoaded();
        }
    }
}
