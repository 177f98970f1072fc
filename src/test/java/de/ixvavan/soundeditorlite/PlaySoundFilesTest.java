/*
 * Tests the expandable list of sound files: each group lists the files of one folder under
 * TestSupport.sounds, sorted by name. Tapping a file opens a menu whose entries play, delete,
 * cancel or set the file as ringtone, and choose picks them by position. Before each test, three
 * WAV files are written and the list is opened from the main screen. MediaStoreStandIn takes the
 * place of the media store, so the ringtone test can inspect the row the app inserts.
 */
package de.ixvavan.soundeditorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaySoundFilesTest {
	/**
	 * Group indexes and menu positions as the list shows them.
	 */
	private static final int RECORDS = 0;
	private static final int DRUMS = 2;
	private static final int PLAY = 0, DELETE = 1, CANCEL = 2, RINGTONE = 3;

	private PlaySoundFiles list;

	@Before
	public void makeFilesAndOpenTheList() throws Exception {
		// Written b before a, so the expected a-to-b order comes from sorting by name and not from
		// write order.
		TestSupport.writeWav(new File(TestSupport.sounds("records"), "b_voice.wav"), 8000, 1, 800);
		TestSupport.writeWav(new File(TestSupport.sounds("records"), "a_voice.wav"), 8000, 1, 800);
		TestSupport.writeWav(new File(TestSupport.sounds("drums"), "kick.wav"), 8000, 1, 800);
		list = TestSupport.openFromMainScreen(R.id.listensound, PlaySoundFiles.class);
	}

	private List<String> children(int group) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			// Each child is a map whose "Child Item" key holds the file name.
			names.add(((Map<?, ?>) adapter.getChild(group, i)).get("Child Item").toString());
		}
		return names;
	}

	/** Taps a file in the list and chooses an entry of its context menu. */
	private void choose(int group, int child, int menuEntry) {
		ExpandableListView view = list.getExpandableListView();
		view.expandGroup(group);
		// Idles 100 ms after expanding, so the child rows exist before the view is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int flat = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		// The flat position counts all visible group and child rows; subtracting the first visible
		// position gives the child view's index.
		view.performItemClick(view.getChildAt(flat - view.getFirstVisiblePosition()), flat, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuEntry);
		TestSupport.idle();
	}

	@Test
	public void eachGroupListsTheFilesOfItsOwnFolderByName() {
		assertEquals(List.of("a_voice.wav", "b_voice.wav"), children(RECORDS));
		assertEquals(List.of("kick.wav"), children(DRUMS));
	}

	@Test
	public void playStartsThePlayerWithTheFullPath() {
		choose(DRUMS, 0, PLAY);
		assertEquals(new File(TestSupport.sounds("drums"), "kick.wav").getPath(),
				shadowOf(list).getNextStartedActivity().getStringExtra("FILE_PATH"));
	}

	@Test
	public void deleteAsksFirst() {
		choose(RECORDS, 0, DELETE);
		// The negative button keeps the file.
		TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(TestSupport.sounds("records"), "a_voice.wav").exists());

		choose(RECORDS, 0, DELETE);
		// The positive button deletes the file and refreshes the list.
		TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(TestSupport.sounds("records"), "a_voice.wav").exists());
		assertEquals(List.of("b_voice.wav"), children(RECORDS));
	}

	@Test
	public void cancelRebuildsTheList() throws Exception {
		// Written after the list was built, so snare.wav can only appear once cancel rebuilds the
		// list.
		TestSupport.writeWav(new File(TestSupport.sounds("drums"), "snare.wav"), 8000, 1, 800);
		choose(DRUMS, 0, CANCEL);
		assertEquals(List.of("kick.wav", "snare.wav"), children(DRUMS));
	}

	/** The device's media store: it keeps the rows inserted and tells their MIME type. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Rows in insert order; a row's id is its position plus one.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// Ids start at 1, so the first insert returns .../1.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			// Subtracting one turns the id back into a list index.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void setAsRingtoneInsertsTheFileAndMakesItTheDefault() throws Exception {
		// Registered under the media store authority, so the app's inserts reach this provider.
		MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		choose(DRUMS, 0, RINGTONE);
		ContentValues values = media.rows.get(0);
		// The title is the file name without its extension, and the MIME type is audio/wav.
		assertEquals("kick", values.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals("audio/wav", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		// The default ringtone setting must hold the content URI for the file's path plus the
		// first row id, 1.
		String inserted = MediaStore.Audio.Media.getContentUriForPath(values.getAsString(MediaStore.MediaColumns.DATA)) + "/1";
		assertEquals(inserted, Settings.System.getString(list.getContentResolver(), Settings.System.RINGTONE));

		// A file name without a dot sorts after kick.wav, and cancel rebuilds the list so it shows
		// up.
		TestSupport.writeWav(new File(TestSupport.sounds("drums"), "nodot"), 8000, 1, 800);
		choose(DRUMS, 0, CANCEL);
		choose(DRUMS, 1, RINGTONE);
		assertEquals(list.getString(R.string.set_ringtone_not_possible), ShadowToast.getTextOfLatestToast());
		// The refusal adds no second row.
		assertEquals(1, media.rows.size());
	}
}
