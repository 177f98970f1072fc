/*
 * Tests the main screen. On first start it makes one folder for each group name and shows the EULA
 * and a user information dialog, and it shows neither once the EULA is accepted. Cancelling the
 * EULA closes the screen, and the three buttons start the creator, the list and the recorder. The
 * menu shows texts from raw resources and opens the bundled manual. The manual is copied to
 * external storage and opened with a PDF viewer, or a market search is offered when no viewer
 * exists.
 */
package de.ixvavan.soundeditorlite;

import static de.ixvavan.soundeditorlite.TestSupport.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SoundEditorActivityTest {

	private static String raw(int resource) throws Exception {
		InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(resource);
		// ISO-8859-1 turns each byte into exactly one char, and the asserts expect the dialogs to
		// show that text unchanged.
		return new String(in.readAllBytes(), "ISO-8859-1");
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void firstStartMakesTheFoldersAndAsksForTheEulaOnce() throws Exception {
		SoundEditorActivity main = Robolectric.buildActivity(SoundEditorActivity.class).setup().get();
		for (String group : main.getResources().getStringArray(R.array.grouplist_array)) {
			assertTrue(group, TestSupport.sounds(group).isDirectory());
		}
		// The EULA is shown first and the user information second.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		Dialog eula = ShadowDialog.getShownDialogs().get(0);
		assertEquals(raw(R.raw.eula), message(eula));
		assertEquals(main.getString(R.string.user_information), message(ShadowDialog.getShownDialogs().get(1)));

		click(eula, DialogInterface.BUTTON_POSITIVE);
		// Accepting the EULA leads on to the dialog that offers the manual.
		assertEquals(main.getString(R.string.start_manual_dialog_message), message(ShadowDialog.getLatestDialog()));

		// Clears the list of shown dialogs, so the second start is checked on its own: the
		// accepted EULA must keep every dialog away.
		ShadowDialog.reset();
		Robolectric.buildActivity(SoundEditorActivity.class).setup();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void cancellingTheEulaClosesTheApp() {
		SoundEditorActivity main = Robolectric.buildActivity(SoundEditorActivity.class).setup().get();
		// The negative button on the EULA finishes the activity.
		click(ShadowDialog.getShownDialogs().get(0), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void theButtonsStartMidiListAndRecorder() {
		SoundEditorActivity main = TestSupport.startMainScreen();
		int[] buttons = { R.id.editsound, R.id.listensound, R.id.recsound };
		Class<?>[] started = { MidiCreateActivity.class, PlaySoundFiles.class, SoundRecorder.class };
		// Each click takes the next started intent, so the buttons and the classes must stay in
		// the same order.
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(started[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void menuShowsTextsAndOpensTheManual() throws Exception {
		SoundEditorActivity main = TestSupport.startMainScreen();
		// The EULA entry must come first in the options menu.
		assertEquals(R.id.show_eula_item, shadowOf(main).getOptionsMenu().getItem(0).getItemId());
		shadowOf(main).clickMenuItem(R.id.show_eula_item);
		assertEquals(raw(R.raw.eula), message(ShadowDialog.getLatestDialog()));
		shadowOf(main).clickMenuItem(R.id.show_license_item);
		assertEquals(raw(R.raw.contact_and_license), message(ShadowDialog.getLatestDialog()));

		shadowOf(main).clickMenuItem(R.id.show_manual_item);
		File manual = new File(Environment.getExternalStorageDirectory(), "omdsoundeditor/manual.pdf");
		// The viewer intent appears some time after the click, so the test polls for it.
		TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// A file URI to the copy, whose bytes must equal the raw manual.
		assertEquals(Uri.fromFile(manual), view.getData());
		InputStream pdf = main.getResources().openRawResource(R.raw.manual);
		assertArrayEquals(pdf.readAllBytes(), Files.readAllBytes(manual.toPath()));
	}

	@Test
	public void withoutPdfViewerTheMarketSearchIsOffered() throws Exception {
		SoundEditorActivity main = TestSupport.startMainScreen();
		// With checking on, starting an activity that nothing resolves fails, as on a device
		// without a PDF viewer.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(main).clickMenuItem(R.id.show_manual_item);
		String offer = main.getString(R.string.problem_using_manual);
		TestSupport.waitFor(() -> message(ShadowDialog.getLatestDialog()).equals(offer));
		assertEquals(offer, message(ShadowDialog.getLatestDialog()));
	}
}
