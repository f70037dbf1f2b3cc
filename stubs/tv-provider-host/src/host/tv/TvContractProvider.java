// Stand-in for the host's Android TV provider (TvContract's authority "android.media.tv"), which Robolectric lacks.
package host.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the rows of TvContract's tables in an in-memory SQLite database, one table per path (channel, program,
 * preview_program, watch_next_program, recorded_program) with the columns that TvContract names, and answers insert,
 * query, update and delete by URI: a row by its id, and the query parameters of TvContract's URIs (channel, input,
 * browsable_only, start_time and end_time). Registered by the start: {@code
 * Robolectric.buildContentProvider(TvContractProvider.class).create(TvContract.AUTHORITY)}.
 */
public class TvContractProvider extends ContentProvider {
    private static final String[] TABLES =
            {"channel", "program", "preview_program", "watch_next_program", "recorded_program"};
    private static final Class<?>[] CONTRACTS = {TvContract.Channels.class, TvContract.Programs.class,
            TvContract.PreviewPrograms.class, TvContract.WatchNextPrograms.class, TvContract.RecordedPrograms.class};
    /** The query parameters of TvContract's URIs, with the condition each sets. */
    private static final String[][] PARAMETERS = {{"channel", "channel_id=?"}, {"input", "input_id=?"},
            {"end_time", "start_time_utc_millis<=?"}, {"start_time", "end_time_utc_millis>?"}};

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (int i = 0; i < TABLES.length; i++) {
            db.execSQL("CREATE TABLE " + TABLES[i] + " (" + columns(CONTRACTS[i]) + ")");
        }
        return true;
    }

    /**
     * The columns that the contract class names. Ids and numbers that are text (input_id, display_number...) keep
     * their text; the others have numeric affinity, so that the text arguments of a selection compare as numbers.
     */
    private static String columns(Class<?> contract) {
        Set<String> names = new LinkedHashSet<>();
        try {
            for (Field field : contract.getFields()) {
                if (field.getName().startsWith("COLUMN_")) {
                    field.setAccessible(true);
                    names.add((String) field.get(null));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder columns = new StringBuilder(BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String name : names) {
            boolean text = name.matches(".*_(id|number)") && !name.equals(TvContract.Programs.COLUMN_CHANNEL_ID);
            columns.append(", \"").append(name).append(text ? "\" TEXT" : "\" NUMERIC");
        }
        return columns.toString();
    }

    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty() || !Arrays.asList(TABLES).contains(path.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return path.get(0);
    }

    /** The selection joined with the conditions of the URI; args receives the arguments of both. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> terms = new ArrayList<>();
        if (!TextUtils.isEmpty(selection)) {
            terms.add("(" + selection + ")");
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        if (uri.getPathSegments().size() > 1) {
            terms.add(BaseColumns._ID + "=?");
            args.add(uri.getPathSegments().get(1));
        }
        for (String[] parameter : PARAMETERS) {
            String value = uri.getQueryParameter(parameter[0]);
            if (value != null) {
                terms.add(parameter[1]);
                args.add(value);
            }
        }
        if ("true".equals(uri.getQueryParameter("browsable_only"))) {
            terms.add("browsable=1");
        }
        return terms.isEmpty() ? null : TextUtils.join(" AND ", terms);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        Cursor cursor = db.query(table(uri), projection, where(uri, selection, selectionArgs, args),
                args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        long id = db.insertOrThrow(table, null, values);
        Uri row = ContentUris.withAppendedId(new Uri.Builder().scheme("content").authority(TvContract.AUTHORITY)
                .appendPath(table).build(), id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        int count = db.update(table(uri), values, where(uri, selection, selectionArgs, args),
                args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        int count = db.delete(table(uri), where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
