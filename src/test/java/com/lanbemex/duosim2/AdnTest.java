package com.lanbemex.duosim2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ADN record chunking and numbering, through a phonebook provider at content://icc/adn. */
@RunWith(RobolectricTestRunner.class)
public class AdnTest {
	static final List<String[]> records = new ArrayList<>();
	static final List<String> writes = new ArrayList<>();

	public static class Phonebook extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { "name", "number" });
			for (String[] r : records)
				c.addRow(r);
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			records.add(new String[] { v.getAsString("tag"), v.getAsString("number") });
			return uri;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			for (String[] r : records)
				if (r[0].equals(v.getAsString("tag")) && r[1].equals(v.getAsString("number"))) {
					r[0] = v.getAsString("newTag");
					r[1] = v.getAsString("newNumber");
					writes.add(r[0].length() + ":" + r[1]);
					return 1;
				}
			return 0;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@Test
	public void commandIsSplitIntoNumberedRecordsThenTheDummyIsRestored() throws Exception {
		records.clear();
		records.add(new String[] { "Alice", "12345" });
		Robolectric.setupContentProvider(Phonebook.class, "icc");
		Boolean[] supported = { null };
		ADNHelper adn = new ADNHelper(RuntimeEnvironment.getApplication(), s -> supported[0] = s);
		for (long end = System.currentTimeMillis() + 10000; supported[0] == null && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// no card answers by SMS, so every write mode was tried: four sessions, ending in CDMA hex-string
		assertFalse(supported[0]);
		assertEquals(ADNHelper.MAX_MAXTAGLEN, adn.getTagMaxLen());
		assertEquals(ADNHelper.WRITE_WITH_HEXSTR_CDMA, adn.getWriteMode());
		writes.clear();
		char[] cmd = new char[300];
		Arrays.fill(cmd, 'A');
		assertTrue(adn.writeContent(new String(cmd), 150));
		assertEquals(Arrays.asList("240:000000040201024011", "60:000000040202006011", "240:000000040101000000"), writes);
		writes.clear();
		// the length field is capped from the running total
		assertTrue(adn.writeContent(new String(cmd, 0, 60), 20));
		assertEquals("60:000000050101002011", writes.get(0));
		// a command that gets no answer stays in the CDMA family
		assertNull(adn.sendAPDU(new byte[] { (byte) 0x91, (byte) 0xB0, 0x00, 0x01, 0x0A }));
		assertEquals(ADNHelper.WRITE_WITH_HEXSTR_CDMA, adn.getWriteMode());
	}
}
