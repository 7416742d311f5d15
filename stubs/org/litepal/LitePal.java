package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import org.litepal.crud.async.UpdateOrDeleteExecutor;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for LitePal (an object-relational mapper over Android's SQLite; not served by any
 * registry here), with only what the project calls. The database is described by the asset
 * litepal.xml: dbname, version and one mapping per model class. A model's table is its simple
 * class name in lower case, with an id column and one column per field (name in lower case; the
 * models have int and String fields only). Async calls run on one background thread and answer
 * on the main thread.
 */
public class LitePal {
    private static final String TAG = "LitePal";
    private static Context context;
    private static SQLiteOpenHelper helper;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
        helper = null;
    }

    /** sql[0] is the statement, the rest are its arguments. */
    public static Cursor findBySQL(String... sql) {
        return database().rawQuery(sql[0], Arrays.copyOfRange(sql, 1, sql.length));
    }

    /** conditions[0] is a WHERE clause, the rest are its arguments. */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    public static UpdateOrDeleteExecutor deleteAllAsync(final Class<?> modelClass, final String... conditions) {
        return new UpdateOrDeleteExecutor(new Callable<Integer>() {
            @Override
            public Integer call() {
                return database().delete(tableName(modelClass), conditions.length > 0 ? conditions[0] : null,
                        Arrays.copyOfRange(conditions, Math.min(1, conditions.length), conditions.length));
            }
        });
    }

    /** Runs job in the background and hands its result to answer on the main thread. */
    public static <R> void runAsync(final Callable<R> job, final Answer<R> answer) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final R result = job.call();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            answer.onAnswer(result);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "async job failed", e);
                }
            }
        });
    }

    public interface Answer<R> {
        void onAnswer(R result);
    }

    public static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.ROOT);
    }

    /** The model's stored fields: its own non-static, non-transient fields. */
    public static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field f : modelClass.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    public static long insert(Object model) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field f : columns(model.getClass())) {
            Object v = f.get(model);
            String column = f.getName().toLowerCase(Locale.ROOT);
            if (v == null) {
                values.putNull(column);
            } else {
                values.put(column, v.toString());
            }
        }
        return database().insert(tableName(model.getClass()), null, values);
    }

    public static synchronized SQLiteDatabase database() {
        if (helper == null) {
            if (context == null) {
                throw new IllegalStateException("LitePal.initialize was not called");
            }
            helper = openHelper();
        }
        return helper.getWritableDatabase();
    }

    /** Reads litepal.xml: <dbname value>, <version value>, <list><mapping class/></list>. */
    private static SQLiteOpenHelper openHelper() {
        String name = "litepal";
        int version = 1;
        final List<Class<?>> models = new ArrayList<>();
        try (InputStream in = context.getAssets().open("litepal.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("dbname".equals(parser.getName())) {
                    name = parser.getAttributeValue(null, "value");
                } else if ("version".equals(parser.getName())) {
                    version = Integer.parseInt(parser.getAttributeValue(null, "value"));
                } else if ("mapping".equals(parser.getName())) {
                    models.add(Class.forName(parser.getAttributeValue(null, "class"), false, context.getClassLoader()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("litepal.xml: " + e, e);
        }
        return new SQLiteOpenHelper(context, name + ".db", null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<?> model : models) {
                    StringBuilder sql = new StringBuilder("create table if not exists ").append(tableName(model))
                            .append(" (id integer primary key autoincrement");
                    for (Field f : columns(model)) {
                        String type = f.getType().isPrimitive() ? "integer" : "text";
                        sql.append(", ").append(f.getName().toLowerCase(Locale.ROOT)).append(' ').append(type);
                    }
                    db.execSQL(sql.append(')').toString());
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                onCreate(db);
            }
        };
    }
}
