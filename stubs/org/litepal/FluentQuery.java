/*
 * Queries rows matching a WHERE clause and builds model objects from them by reflection.
 */
package org.litepal;

import android.database.Cursor;

import org.litepal.crud.async.FindMultiExecutor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Stand-in for LitePal's query builder: a WHERE clause and its arguments.
 */
public class FluentQuery {
    private final String[] conditions;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    /** Reads the matching rows of modelClass's table into new model objects. */
    public <T> FindMultiExecutor<T> findAsync(final Class<T> modelClass) {
        return new FindMultiExecutor<>(new Callable<List<T>>() {
            @Override
            public List<T> call() throws Exception {
                List<T> found = new ArrayList<>();
                try (Cursor c = LitePal.database().query(LitePal.tableName(modelClass), null,
                        conditions.length > 0 ? conditions[0] : null,
                        Arrays.copyOfRange(conditions, Math.min(1, conditions.length), conditions.length),
                        null, null, null)) {
                    while (c.moveToNext()) {
                        T model = modelClass.getDeclaredConstructor().newInstance();
                        for (Field f : LitePal.columns(modelClass)) {
                            int i = c.getColumnIndex(f.getName().toLowerCase(Locale.ROOT));
                            Class<?> t = f.getType();
                            if (i < 0 || c.isNull(i)) {
                                continue;
                            } else if (t == int.class) {
                                f.setInt(model, c.getInt(i));
                            } else if (t == String.class) {
                                f.set(model, c.getString(i));
                            }
                        }
                        found.add(model);
                    }
                }
                return found;
            }
        });
    }
}
