/*
 * Stand-in for the device's media store, which Robolectric does not have. The host registers it
 * under MediaStore.AUTHORITY; it keeps the inserted rows in memory and answers queries, deletes and
 * getType for them.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider
{
	private final Map<Long, ContentValues> rows = new LinkedHashMap<Long, ContentValues>();
	private long nextId = 1;

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		long id = nextId++;
		ContentValues row = new ContentValues(values);
		row.put(MediaStore.MediaColumns._ID, id);
		rows.put(id, row);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		List<Long> ids = matching(uri, selection, selectionArgs);
		for (Long id : ids)
		{
			rows.remove(id);
		}
		return ids.size();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		List<Long> ids = matching(uri, selection, selectionArgs);
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Long id : ids)
		{
			ContentValues row = rows.get(id);
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
			{
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		ContentValues row = rows.get(rowId(uri));
		return null == row ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("update");
	}

	/**
	 * The id at the end of an item URI, or null for a table URI.
	 */
	private static Long rowId(Uri uri)
	{
		String last = uri.getLastPathSegment();
		return null != last && last.matches("\\d+") ? Long.valueOf(last) : null;
	}

	/**
	 * Ids of the rows that the URI names and, given a selection "column=?", whose column holds
	 * the one argument.
	 */
	private List<Long> matching(Uri uri, String selection, String[] selectionArgs)
	{
		Long only = rowId(uri);
		String column = null == selection ? null : selection.replace("=?", "").trim();
		List<Long> ids = new ArrayList<Long>();
		for (Map.Entry<Long, ContentValues> entry : rows.entrySet())
		{
			boolean match = null == only || only.equals(entry.getKey());
			if (match && null != column)
			{
				match = selectionArgs[0].equals(entry.getValue().getAsString(column));
			}
			if (match)
			{
				ids.add(entry.getKey());
			}
		}
		return ids;
	}
}
