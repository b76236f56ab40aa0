/*
 * Tests SkyPenProvider through the application's ContentResolver under Robolectric, as an outside
 * caller would. The first test inserts a folder row, then a note row that carries the folder's id,
 * and queries both back: the note by folder id and the folder by its id URI. The second test
 * inserts a note, checks that the provider is exported, and reads the note back as a plain-text
 * stream.
 */
package com.almero.app.skypen_extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SkyPenProviderTest {

	@Test
	public void storesAFolderAndANoteInItAndReadsThemBack() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

		ContentValues folder = new ContentValues();
		folder.put(SkyPenProvider.TAG_NAME, "Trips");
		// The new folder's id is parsed from the URI that insert returns, and it becomes the
		// note's TAG_FOLDER_ID, so the later selection can find this note.
		long folderId = ContentUris.parseId(resolver.insert(SkyPenProvider.CONTENT_FOLDER_URI, folder));

		ContentValues note = new ContentValues();
		note.put(SkyPenProvider.TAG_DIR_NAME, "/sdcard/Vnote/1000");
		note.put(SkyPenProvider.TAG_NAME, "Beach");
		note.put(SkyPenProvider.TAG_FOLDER_ID, folderId);
		Uri noteUri = resolver.insert(SkyPenProvider.CONTENT_URI, note);
		assertTrue(ContentUris.parseId(noteUri) > 0);

		// The ? placeholder is bound to the folder id as a string, and a count of 1 confirms that
		// the note was filed under the new folder.
		Cursor c = resolver.query(SkyPenProvider.CONTENT_URI, null,
				SkyPenProvider.TAG_FOLDER_ID + "=?", new String[] { String.valueOf(folderId) }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Beach", c.getString(c.getColumnIndex(SkyPenProvider.TAG_NAME)));
		// the provider fills in the columns the caller left out
		assertEquals(0, c.getInt(c.getColumnIndex(SkyPenProvider.TAG_LOCK)));
		c.close();

		// Appending the id to the folder URI selects that one row, so no selection string is
		// passed.
		c = resolver.query(ContentUris.withAppendedId(SkyPenProvider.CONTENT_FOLDER_URI, folderId), null, null, null, null);
		c.moveToFirst();
		assertEquals("Trips", c.getString(c.getColumnIndex(SkyPenProvider.TAG_NAME)));
		c.close();
	}

	@Test
	public void anotherAppReadsANoteAsPlainTextByItsUri() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues note = new ContentValues();
		note.put(SkyPenProvider.TAG_DIR_NAME, "/sdcard/Vnote/1000");
		note.put(SkyPenProvider.TAG_NAME, "Beach");
		Uri noteUri = resolver.insert(SkyPenProvider.CONTENT_URI, note);
		// Another app can reach the provider only if it is exported, and this is read from the
		// package manager's record for the note URI's authority.
		assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider(noteUri.getAuthority(), 0).exported);

		// Requesting "text/plain" makes the provider hand the note back as a text stream. The
		// stream is read one byte at a time until read returns -1 at its end.
		AssetFileDescriptor text = resolver.openTypedAssetFileDescriptor(noteUri, "text/plain", null);
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		try (InputStream in = text.createInputStream()) {
			for (int b = in.read(); b != -1; b = in.read()) {
				read.write(b);
			}
		}
		// the row's dir, an empty line and the dir again
		assertEquals("/sdcard/Vnote/1000\n\n/sdcard/Vnote/1000\n", read.toString("UTF-8"));
	}
}
