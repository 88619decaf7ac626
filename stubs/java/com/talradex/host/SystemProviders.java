/*
 * Stand-ins for the two Android system providers the app queries and writes, which Robolectric
 * does not have: the call log (content://call_log/calls) and the contacts with their phone
 * numbers (content://com.android.contacts/contacts and /data/phones). Each keeps its rows in an
 * in-memory SQLite database with the columns the app uses; the host registers them under the
 * system authorities and fills the contacts from stubs/data/contacts (the device owner's phone book);
 * every contact has the same placeholder photo, stubs/data/photo.png.
 */
package com.talradex.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SystemProviders {
	/** A provider whose URI paths name its tables; unknown paths give no rows. */
	public abstract static class TableProvider extends ContentProvider {
		protected SQLiteDatabase db;

		protected abstract String table(Uri uri);

		protected abstract String[] schema();

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			for (String sql : schema()) db.execSQL(sql);
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String table = table(uri);
			if (table == null) return null;
			// LOCALIZED collation is stripped, so rows sort in plain SQLite order rather than by
			// locale as the system providers do.
			if (sort != null) sort = sort.replaceAll("(?i)\\s*COLLATE\\s+LOCALIZED", "");
			return db.query(table, projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			String table = table(uri);
			return table == null ? null : Uri.withAppendedPath(uri, String.valueOf(db.insert(table, null, values)));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			String table = table(uri);
			return table == null ? 0 : db.update(table, values, selection, args);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			String table = table(uri);
			return table == null ? 0 : db.delete(table, selection, args);
		}

		@Override
		public String getType(Uri uri) {
			// Every URI gives a null type here, where the system providers return MIME types such
			// as vnd.android.cursor.dir/calls.
			return null;
		}
	}

	public static class CallLogProvider extends TableProvider {
		@Override
		protected String table(Uri uri) {
			return uri.getPathSegments().size() == 1 && uri.getLastPathSegment().equals("calls") ? "calls" : null;
		}

		@Override
		protected String[] schema() {
			return new String[] {"CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER, type INTEGER, new INTEGER, name TEXT)"};
		}
	}

	public static class ContactsProvider extends TableProvider {
		private byte[] photo;

		/** A contact's photo (content://com.android.contacts/contacts/ID/photo), as the photo column. */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			java.util.List<String> path = uri.getPathSegments();
			if (path.size() == 3 && path.get(0).equals("contacts") && path.get(2).equals("photo")) {
				android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] {ContactsContract.Contacts.Photo.PHOTO});
				try (Cursor known = db.rawQuery("SELECT _id FROM contacts WHERE _id = ?", new String[] {path.get(1)})) {
					if (known.moveToFirst()) c.addRow(new Object[] {photo});
				}
				return c;
			}
			return super.query(uri, projection, selection, args, sort);
		}

		@Override
		protected String table(Uri uri) {
			String path = uri.getPath();
			return "/contacts".equals(path) ? "contacts" : "/data/phones".equals(path) ? "phones" : null;
		}

		@Override
		protected String[] schema() {
			return new String[] {
				"CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, has_phone_number INTEGER)",
				"CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, is_super_primary INTEGER, data1 TEXT, data2 INTEGER, display_name TEXT)"
			};
		}

		/** Lines "name|number,number..." become contacts with their phones. */
		public void load(File file, File photoFile) throws Exception {
			photo = Files.readAllBytes(photoFile.toPath());
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (line.isBlank() || line.startsWith("#")) continue;
				String[] f = line.split("\\|");
				ContentValues contact = new ContentValues();
				contact.put("display_name", f[0]);
				contact.put("has_phone_number", 1);
				long id = db.insert("contacts", null, contact);
				String[] phones = f[1].split(",");
				for (int i = 0; i < phones.length; i++) {
					ContentValues phone = new ContentValues();
					phone.put("contact_id", id);
					phone.put("is_super_primary", i == 0 ? 1 : 0);
					phone.put("data1", phones[i]);
					phone.put("data2", 2);
					phone.put("display_name", f[0]);
					db.insert("phones", null, phone);
				}
			}
		}
	}
}
