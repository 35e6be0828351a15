/*
 * Copies values from JSON objects or JDBC result rows into the fields of new or existing instances
 * by reflection, using each field's name as the JSON key or column label. getObject and
 * getObjectList create instances through the no-arg constructor and hand them to setJSONValue or
 * setResultSetValue. Those walk getFields, skip what filterField rejects, and pick a typed getter
 * from the field's declared type. A field that fails to map is reset by setNullValue when
 * Configure.nullable is set. Errors inside the mapping loops are printed or swallowed rather than
 * rethrown. Nested JSON objects and arrays recurse with the default Configure.
 */
package org.df.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectRuntime {

    public static <T> List<T> getObjectList(Class<T> clazz, JSONArray jsonArray) {
        return ObjectRuntime.getObjectList(clazz, jsonArray, null);
    }

    /**
     * The array length is used only as a capacity hint, so the returned list can be shorter than
     * the array.
     */
    public static <T> List<T> getObjectList(Class<T> clazz, JSONArray jsonArray, Configure c) {
        final int size = jsonArray.length();
        final ArrayList<T> datas = new ArrayList<T>(size);
        for (int i = 0; i < size; i++) {
            try {
                // A non-object element throws here and is skipped. getObject itself never throws,
                // so an element it cannot build is added as null.
                JSONObject jo = jsonArray.getJSONObject(i);
                datas.add(getObject(clazz, jo, c));
            } catch (Exception e) {
                e.printStackTrace();
                // The elements after it are still mapped.
                continue;
            }
        }
        return datas;
    }

    public static <T> List<T> getObjectList(Class<T> clazz, ResultSet rs) {
        return getObjectList(clazz, rs, null);
    }

    /**
     * Reads from the cursor's current position to the end, making one new instance per row. The
     * try wraps the whole while, so an exception such as a failed constructor stops the loop and
     * returns the rows mapped so far. Field-level errors are caught inside setResultSetValue and
     * do not stop it.
     */
    public static <T> List<T> getObjectList(Class<T> clazz, ResultSet rs, Configure c) {
        ArrayList<T> list = new ArrayList<T>();
        try {
            while (rs.next()) {
                T value = clazz.newInstance();
                setResultSetValue(value, rs, c);
                list.add(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public static <T> T getObject(Class<T> clazz, JSONObject json) {
        return getObject(clazz, json, null);
    }

    /**
     * Returns null only when instantiation or setJSONValue throws. setJSONValue catches per-field
     * errors itself, so a partly filled object is still returned.
     */
    public static <T> T getObject(Class<T> clazz, JSONObject json, Configure c) {
        T v = null;
        try {
            v = clazz.newInstance();
            setJSONValue(v, json, c);
        } catch (Exception e) {
            e.printStackTrace();
            // Needed because newInstance may already have assigned v before setJSONValue threw.
            v = null;
        }
        return v;
    }

    public static <T> T getObject(Class<T> clazz, ResultSet rs) {
        return getObject(clazz, rs, null);
    }

    /**
     * Advances the cursor once and maps only that row, so a later call reads the following row.
     * Returns null when there is no next row or on any exception.
     */
    public static <T> T getObject(Class<T> clazz, ResultSet rs, Configure c) {
        T v = null;
        try {
            if (rs.next()) {
                v = clazz.newInstance();
                setResultSetValue(v, rs, c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    public static <T> void setResultSetValue(T value, ResultSet rs) {
        setResultSetValue(value, rs, null);
    }

    /**
     * Each mapped field needs a column with the same label. A missing column makes the getter
     * throw SQLException, which the catch below handles as a failed field.
     */
    public static <T> void setResultSetValue(T value, ResultSet rs, Configure c) {
        // A null Configure falls back to the defaults: nullable on and the two filtered names.
        c = (c != null) ? c : new Configure();
        Class clazz = value.getClass();
        List<Field> fields = getFields(clazz);
        for (Field field : fields) {
            try {
                if (filterField(field, c)) continue;
                field.setAccessible(true);
                String name = field.getName();
                Class fieldClass = field.getType();
                // For boxed fields, a SQL NULL still arrives as false or 0, because JDBC primitive
                // getters return the zero value for NULL.
                if (fieldClass == boolean.class || Boolean.class.isAssignableFrom(fieldClass)) {
                    field.set(value, rs.getBoolean(name));
                } else if (fieldClass == byte.class || Byte.class.isAssignableFrom(fieldClass)) {
                    field.set(value, rs.getByte(name));
                } else if (fieldClass == short.class || Short.class.isAssignableFrom(fieldClass)) {
                    field.set(value, rs.getShort(name));
                } else if (fieldClass == int.class || Integer.class.isAssignableFrom(fieldClass)) {
                    field.set(value, rs.getInt(name));
                } else if (fieldClass == long.class || Long.class.isAssignableFrom(fieldClass)) {
                    field.set(value, rs.getLong(name));
                } else if (fieldClass == double.class || Double.class.isAssignableFrom(fieldClass)) {
                    field.set(value, rs.getDouble(name));
                } else if (fieldClass == float.class || Float.class.isAssignableFrom(fieldClass)) {
                    field.set(value, rs.getFloat(name));
                } else if (fieldClass == byte[].class || fieldClass == Byte[].class) {
                    byte[] bytes = rs.getBytes(name);
                    Object array = bytes;
                    // A Byte[] field takes the bytes boxed one by one.
                    if (fieldClass == Byte[].class && bytes != null) {
                        Byte[] boxed = new Byte[bytes.length];
                        for (int i = 0; i < bytes.length; i++) {
                            boxed[i] = bytes[i];
                        }
                        array = boxed;
                    }
                    field.set(value, array);
                } else if (String.class.isAssignableFrom(fieldClass)) {
                    field.set(value, rs.getString(name));
                } else if (Timestamp.class.isAssignableFrom(fieldClass)) {
                    field.set(value, rs.getTimestamp(name));
                } else if (Time.class.isAssignableFrom(fieldClass)) {
                    field.set(value, rs.getTime(name));
                } else if (Date.class.isAssignableFrom(fieldClass)) {
                    field.set(value, rs.getDate(name));
                } else if (URL.class.isAssignableFrom(fieldClass)) {
                    field.set(value, rs.getURL(name));
                } else if (Array.class.isAssignableFrom(fieldClass)) {
                    field.set(value, rs.getArray(name));
                } else if (BigDecimal.class.isAssignableFrom(fieldClass)) {
                    field.set(value, rs.getBigDecimal(name));
                } else if (Blob.class.isAssignableFrom(fieldClass)) {
                    field.set(value, rs.getBlob(name));
                } else if (NClob.class.isAssignableFrom(fieldClass)) {
                    field.set(value, rs.getNClob(name));
                } else if (Clob.class.isAssignableFrom(fieldClass)) {
                    field.set(value, rs.getClob(name));
                } else if (Ref.class.isAssignableFrom(fieldClass)) {
                    field.set(value, rs.getRef(name));
                } else if (RowId.class.isAssignableFrom(fieldClass)) {
                    field.set(value, rs.getRowId(name));
                } else if (SQLXML.class.isAssignableFrom(fieldClass)) {
                    field.set(value, rs.getSQLXML(name));
                } else {
                    // For any other type, the raw column object is stored when its class fits the
                    // field. A SQL NULL gives null, getClass throws, and the catch below resets
                    // the field when nullable is set.
                    Object obj = rs.getObject(name);
                    Class objClass = obj.getClass();
                    if (fieldClass.isAssignableFrom(objClass)) {
                        field.set(value, obj);
                    } else if (setConvertValue(clazz, field, rs.getObject(name))) {
                        //可以转换
                    } else if (c.nullable) {
                        setNullValue(value, field);
                    }
                }
            } catch (Exception e) {
                // With nullable off, a failed field keeps whatever value the instance already
                // held, such as a constructor default.
                if (c.nullable) {
                    setNullValue(value, field);
                }
            }
        }
    }


    public static <T> void setJSONValue(T value, JSONObject data) {
        setJSONValue(value, data, null);
    }

    /**
     * Any JSON getter throws JSONException for a missing key or an unconvertible value, and the
     * catch below treats that as a failed field.
     */
    public static <T> void setJSONValue(T value, JSONObject data, Configure c) {
        c = (c != null) ? c : new Configure();
        Class clazz = value.getClass();
        List<Field> fields = getFields(clazz);
        for (Field field : fields) {
            try {
                if (filterField(field, c)) continue;
                field.setAccessible(true);
                String name = field.getName();
                Class fieldClass = field.getType();
                // Direct getters exist only for int, long, boolean, double, String, JSONObject and
                // JSONArray. Types such as float, short or Date take the generic branch below.
                if (fieldClass == int.class || Integer.class.isAssignableFrom(fieldClass)) {
                    field.set(value, data.getInt(name));
                } else if (fieldClass == long.class || Long.class.isAssignableFrom(fieldClass)) {
                    field.set(value, data.getLong(name));
                } else if (fieldClass == boolean.class || Boolean.class.isAssignableFrom(fieldClass)) {
                    field.set(value, data.getBoolean(name));
                } else if (fieldClass == double.class || Double.class.isAssignableFrom(fieldClass)) {
                    field.set(value, data.getDouble(name));
                } else if (String.class.isAssignableFrom(fieldClass)) {
                    field.set(value, data.getString(name));
                } else if (JSONObject.class.isAssignableFrom(fieldClass)) {
                    field.set(value, data.getJSONObject(name));
                } else if (JSONArray.class.isAssignableFrom(fieldClass)) {
                    field.set(value, data.getJSONArray(name));
                } else {
                    // A JSON null comes back as JSONObject.NULL. It matches none of the cases
                    // below, so it ends at the nullable reset.
                    Object obj = data.get(name);
                    Class objClass = obj.getClass();
                    if (fieldClass.isAssignableFrom(objClass)) {
                        field.set(value, obj);
                    } else if (JSONObject.class.isAssignableFrom(objClass)) {
                        // The nested object is mapped with the default Configure, not c. If it
                        // cannot be built, the field gets null.
                        field.set(value, getObject(fieldClass, (JSONObject) obj));
                    } else if (JSONArray.class.isAssignableFrom(objClass)
                            && Collection.class.isAssignableFrom(fieldClass)) {
                        // An existing collection is cleared and reused, so one created in the
                        // constructor keeps its concrete class. Otherwise the field's class is
                        // instantiated, which throws for interface types such as List and so
                        // reaches the catch.
                        Collection vs = (Collection) field.get(value);
                        if (vs != null) {
                            vs.clear();
                        } else {
                            vs = (Collection) fieldClass.newInstance();
                        }
                        // The field is set before filling. If an element read then throws, the
                        // catch resets the field when nullable is set; otherwise the field keeps
                        // the elements added so far.
                        field.set(value, vs);

                        JSONArray ja = (JSONArray) obj;
                        // element type taken from the field's declared generic argument
                        ParameterizedType type = (ParameterizedType) field.getGenericType();
                        // A raw collection field fails the ParameterizedType cast. A wildcard or
                        // type-variable argument fails the Class cast. Both reach the catch.
                        Class subClass = (Class<?>) type.getActualTypeArguments()[0];
                        if (subClass == String.class) {
                            for (int i = 0; i < ja.length(); i++) {
                                vs.add(ja.getString(i));
                            }
                        } else if (subClass == Integer.class) {
                            for (int i = 0; i < ja.length(); i++) {
                                vs.add(ja.getInt(i));
                            }
                        } else if (subClass == Long.class) {
                            for (int i = 0; i < ja.length(); i++) {
                                vs.add(ja.getLong(i));
                            }
                        } else if (subClass == Double.class) {
                            for (int i = 0; i < ja.length(); i++) {
                                vs.add(ja.getDouble(i));
                            }
                        } else if (subClass == Boolean.class) {
                            for (int i = 0; i < ja.length(); i++) {
                                vs.add(ja.getBoolean(i));
                            }
                        } else if (subClass == JSONObject.class) {
                            for (int i = 0; i < ja.length(); i++) {
                                vs.add(ja.getJSONObject(i));
                            }
                        } else if (subClass == JSONArray.class) {
                            for (int i = 0; i < ja.length(); i++) {
                                vs.add(ja.getJSONArray(i));
                            }
                        } else {
                            // Elements are mapped with the default Configure, and a non-object
                            // element is skipped as in getObjectList.
                            vs.addAll(getObjectList(subClass, ja));
                        }
                    } else if (setConvertValue(clazz, field, data.get(name))) {
                        //可以转换
                    } else if (c.nullable) {
                        setNullValue(value, field);
                    }
                }
            } catch (Exception e) {
                if (c.nullable) {
                    setNullValue(value, field);
                }
            }
        }
    }

    /**
     * Callers treat a true result as the field being handled and skip their nullable reset.
     */
    public static boolean setConvertValue(Object obj, Field field, Object value) {
        return false;
    }

    /**
     * Primitive fields get their zero value, because Field.set with null on a primitive throws
     * IllegalArgumentException. All other types get null. For example, a failed int field becomes
     * 0 and a failed Integer field becomes null.
     */
    public static void setNullValue(Object obj, Field field) {
        try {
            Class fieldClass = field.getType();
            if (fieldClass == char.class) {
                field.set(obj, (char) 0);
            } else if (fieldClass == byte.class) {
                field.set(obj, (byte) 0);
            } else if (fieldClass == short.class) {
                field.set(obj, (short) 0);
            } else if (fieldClass == int.class) {
                field.set(obj, (int) 0);
            } else if (fieldClass == long.class) {
                field.set(obj, 0L);
            } else if (fieldClass == boolean.class) {
                field.set(obj, false);
            } else if (fieldClass == double.class) {
                field.set(obj, 0d);
            } else if (fieldClass == float.class) {
                field.set(obj, 0f);
            } else {
                field.set(obj, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static List<Field> getFields(Class clazz) {
        List<Field> fields = new ArrayList<Field>();
        getFields(clazz, fields);
        return fields;
    }

    /**
     * The subclass's own fields come first, then each superclass up to Object. A field hidden by a
     * subclass field of the same name therefore appears twice, and both copies are read from the
     * same key or column.
     */
    public static void getFields(Class clazz, Collection<Field> fields) {
        Field[] fs = clazz.getDeclaredFields();
        fields.addAll(Arrays.asList(fs));
        Class superClass = clazz.getSuperclass();
        if (superClass != null) {
            getFields(superClass, fields);
        }
    }

    /**
     * Returns the first field with that name walking up from clazz, or null when no class in the
     * chain declares it.
     */
    public static Field getField(Class clazz, String name) {
        Field field = null;
        try {
            field = clazz.getDeclaredField(name);
        } catch (Exception e) {
            // not declared here, look in the superclass chain
            Class superClass = clazz.getSuperclass();
            if (superClass != null) {
                field = getField(superClass, name);
            }
        }
        return field;
    }

    /**
     * Static and final fields are never written. Names in filterFieldNames are matched exactly,
     * and a null list turns off name filtering.
     */
    private static boolean filterField(Field field, Configure c) {
        int modifiers = field.getModifiers();
        return Modifier.isStatic(modifiers)
                || Modifier.isFinal(modifiers)
                || (c.filterFieldNames != null && c.filterFieldNames.contains(field.getName()));
    }

}
