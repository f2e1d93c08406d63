/*
 * Keeps download records in one SQLite table in the file ttze.db, created at version 1. save
 * writes an entity and, on its first insert, stores the new row id back into it. findAll reads
 * every row back as fresh entities, ordered by id.
 */
package com.fw.ttze.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fw.ttze.model.bean.DownloadInfoEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored downloads, in SQLite.
 */
public class EntityDao<T extends DownloadInfoEntity> extends SQLiteOpenHelper {

	public EntityDao(Context context) {
		super(context, "ttze.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE download_info (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, path TEXT, complete INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Inserts a new entity, or updates the stored one with its id. */
	public void save(T entity) {
		ContentValues values = new ContentValues();
		values.put("url", entity.url);
		values.put("path", entity.path);
		values.put("complete", entity.complete ? 1 : 0);
		// An id of 0 means the entity was never stored: insert returns the new row id, which is
		// kept in the entity so its next save updates that row.
		if (entity.id == 0) {
			entity.id = getWritableDatabase().insert("download_info", null, values);
		} else {
			getWritableDatabase().update("download_info", values, "id = ?", new String[] {Long.toString(entity.id)});
		}
	}

	@SuppressWarnings("unchecked")
	public List<T> findAll() {
		List<T> list = new ArrayList<T>();
		try (Cursor c = getReadableDatabase().query("download_info", new String[] {"id", "url", "path", "complete"}, null, null, null, null, "id")) {
			while (c.moveToNext()) {
				DownloadInfoEntity e = new DownloadInfoEntity(c.getString(1), c.getString(2));
				e.id = c.getLong(0);
				e.complete = c.getInt(3) != 0;
				// Every element is built as a plain DownloadInfoEntity, so the cast holds only
				// when T is DownloadInfoEntity itself.
				list.add((T) e);
			}
		}
		return list;
	}
}
