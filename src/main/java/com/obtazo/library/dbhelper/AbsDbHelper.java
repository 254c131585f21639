/*
 * Maps one bean class to one SQLite table in a database file that every helper shares. The table
 * is named after the class's simple name, gets an autoincrement _id, and has one column per
 * instance field of type String, integer, boolean or floating point. The constructor makes sure
 * its table exists. query builds beans from rows in _id order, while saveOrUpdate and delete
 * select rows through the same equality WHERE builder, which binds values as arguments. Booleans
 * are stored as 1 or 0, both when writing and when matching.
 */
package com.obtazo.library.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obtazo.library.abs.AbsApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 通用数据库帮助类: 每个注册的bean一张表(表名为类名), 列为bean的字段, 值都以参数绑定.
 * keyColumns 是确定一行的列: saveOrUpdate 在这些列相同的行存在时更新该行, 否则插入.
 */
public abstract class AbsDbHelper<T> extends SQLiteOpenHelper {

	private static final String DB_NAME = "obtazo_library.db";

	private static final int DB_VERSION = 1;

	private final Class<T> beanClass;

	private final String[] keyColumns;

	private final ArrayList<Field> fields;

	protected AbsDbHelper(Class<T> beanClass, String... keyColumns) {
		this(AbsApplication.getInstance(), beanClass, keyColumns);
	}

	protected AbsDbHelper(Context context, Class<T> beanClass, String... keyColumns) {
		super(context, DB_NAME, null, DB_VERSION);
		this.beanClass = beanClass;
		this.keyColumns = keyColumns;
		this.fields = getFields(beanClass);
		// onCreate runs only when the database file is first made, so this call covers a bean
		// registered after that. CREATE TABLE IF NOT EXISTS makes it harmless when the table is
		// already there.
		getWritableDatabase().execSQL(createSql(beanClass));
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every helper opens the same file, so whichever helper opens it first creates tables for
		// all registered beans, not just its own.
		for (Class<?> bean : AbsApplication.getRegisteredBeans()) {
			db.execSQL(createSql(bean));
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static ArrayList<Field> getFields(Class<?> clazz) {
		ArrayList<Field> list = new ArrayList<>();
		// Walks up the class chain so that inherited fields become columns too. Fields that are
		// static, transient or synthetic, or whose type has no column type, are left out of both
		// the table and the reads.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
						|| columnType(field.getType()) == null) {
					continue;
				}
				field.setAccessible(true);
				list.add(field);
			}
		}
		return list;
	}

	private static String columnType(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		}
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == boolean.class || type == Boolean.class || type == short.class || type == Short.class) {
			return "INTEGER";
		}
		if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return "REAL";
		}
		return null;
	}

	private static String createSql(Class<?> bean) {
		// For DownloadInfo this gives a table named DownloadInfo with _id plus columns such as url
		// TEXT, start INTEGER and newPercent REAL.
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(bean.getSimpleName())
				.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : getFields(bean)) {
			sb.append(", ").append(field.getName()).append(' ').append(columnType(field.getType()));
		}
		return sb.append(')').toString();
	}

	protected final String getTableName() {
		return beanClass.getSimpleName();
	}

	/**
	 * 条件为所有给出的列都相等
	 */
	private String where(Map<String, ?> condition, ArrayList<String> args) {
		if (condition == null || condition.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ?> entry : condition.entrySet()) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			// Each argument is added in the same loop as its placeholder, so the nth ? lines up
			// with the nth argument. For {url: "a"} the result is url=? with args ["a"].
			sb.append(entry.getKey()).append("=?");
			args.add(toArg(entry.getValue()));
		}
		return sb.toString();
	}

	private static String toArg(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value ? "1" : "0";
		}
		return String.valueOf(value);
	}

	public ArrayList<T> query() {
		return query(null);
	}

	public ArrayList<T> query(HashMap<String, Object> condition) {
		ArrayList<T> list = new ArrayList<>();
		ArrayList<String> args = new ArrayList<>();
		String where = where(condition, args);
		// A null where selects every row, and ordering by _id returns rows in insertion order.
		Cursor cursor = getReadableDatabase().query(getTableName(), null, where, args.toArray(new String[0]), null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				list.add(read(cursor));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	private T read(Cursor cursor) throws Exception {
		// The bean needs a no-argument constructor, which may be non-public because setAccessible
		// is called.
		Constructor<T> constructor = beanClass.getDeclaredConstructor();
		constructor.setAccessible(true);
		T bean = constructor.newInstance();
		for (Field field : fields) {
			int index = cursor.getColumnIndex(field.getName());
			// A missing or NULL column leaves the field at the value the constructor gave it.
			if (index < 0 || cursor.isNull(index)) {
				continue;
			}
			Class<?> type = field.getType();
			if (type == String.class) {
				field.set(bean, cursor.getString(index));
			} else if (type == int.class || type == Integer.class) {
				field.set(bean, cursor.getInt(index));
			} else if (type == long.class || type == Long.class) {
				field.set(bean, cursor.getLong(index));
			} else if (type == short.class || type == Short.class) {
				field.set(bean, cursor.getShort(index));
			} else if (type == boolean.class || type == Boolean.class) {
				field.set(bean, cursor.getInt(index) != 0);
			} else if (type == float.class || type == Float.class) {
				field.set(bean, cursor.getFloat(index));
			} else {
				// Only double and Double reach this branch, because getFields keeps no other
				// types.
				field.set(bean, cursor.getDouble(index));
			}
		}
		return bean;
	}

	/**
	 * 保存或更新: 与keyColumns相同的行存在时更新该行(行保持不变), 否则插入
	 *
	 * @param saveNull 为false时不写入值为null的字段
	 * @return 是否成功
	 */
	public boolean saveOrUpdate(T bean, boolean saveNull) {
		ContentValues values = new ContentValues();
		HashMap<String, Object> key = new HashMap<>();
		try {
			for (Field field : fields) {
				Object value = field.get(bean);
				String name = field.getName();
				// A field named in keyColumns goes into the match condition with its current
				// value, and also into the written values.
				for (String keyColumn : keyColumns) {
					if (keyColumn.equals(name)) {
						key.put(name, value);
					}
				}
				if (value == null) {
					if (saveNull) {
						values.putNull(name);
					}
				} else if (value instanceof Boolean) {
					values.put(name, (Boolean) value ? 1 : 0);
				} else if (value instanceof Float || value instanceof Double) {
					values.put(name, ((Number) value).doubleValue());
				} else if (value instanceof Number) {
					values.put(name, ((Number) value).longValue());
				} else {
					values.put(name, value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			return false;
		}
		SQLiteDatabase db = getWritableDatabase();
		// With no key columns every call inserts a new row. Otherwise an update that touches at
		// least one row counts as success, and no insert happens.
		if (!key.isEmpty()) {
			ArrayList<String> args = new ArrayList<>();
			String where = where(key, args);
			if (db.update(getTableName(), values, where, args.toArray(new String[0])) > 0) {
				return true;
			}
		}
		// insert returns -1 on failure, which becomes false.
		return db.insert(getTableName(), null, values) != -1;
	}

	/**
	 * 删除所有给出的列都相等的行
	 *
	 * @return 删除的行数
	 */
	public int delete(HashMap<String, Object> condition) {
		ArrayList<String> args = new ArrayList<>();
		String where = where(condition, args);
		return getWritableDatabase().delete(getTableName(), where, args.toArray(new String[0]));
	}
}
