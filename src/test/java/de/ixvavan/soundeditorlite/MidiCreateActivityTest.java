/*
 * Drives the MIDI creator through its views and dialogs, the way a user would, and checks the
 * files, tables, toasts and players this produces. Each test opens the creator from the main
 * screen. The helpers chain clicks: tap presses a button and idles, toneDialog selects a cell
 * before opening the tone dialog, chooseSong picks a radio entry by label, save types a name, and
 * bpm reads the tempo back. Cells are TextViews in main_container_view that show note names, and
 * these names are what most asserts compare. Saved songs land in TestSupport.sounds("songs") as
 * .mid files, with a database named after the song.
 */
package de.ixvavan.soundeditorlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import de.ixvavan.savedatalite.SoundDataBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MidiCreateActivityTest {
	/**
	 * Kept so open() can start a fresh creator again within a test.
	 */
	private SoundEditorActivity main;
	private MidiCreateActivity midi;

	@Before
	public void openMidiCreator() {
		main = TestSupport.startMainScreen();
		midi = open();
	}

	/** The main screen's edit button starts the MIDI creator. */
	private MidiCreateActivity open() {
		main.findViewById(R.id.editsound).performClick();
		// Takes the next intent the main screen started, so each call must follow a click on the
		// edit button.
		return Robolectric.buildActivity(MidiCreateActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private void tap(int button) {
		midi.findViewById(button).performClick();
		// Idles after every click, so the next step sees what the click caused.
		TestSupport.idle();
	}

	private static void type(Dialog dialog, int field, String text) {
		((EditText) dialog.findViewById(field)).setText(text);
	}

	private List<String> cells() {
		ViewGroup row = (ViewGroup) midi.findViewById(R.id.main_container_view);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < row.getChildCount(); i++) {
			// Only cell text is read; the tests compare note names such as "C4" for pitch 60.
			names.add(((TextView) row.getChildAt(i)).getText().toString());
		}
		return names;
	}

	private View cell(int index) {
		return ((ViewGroup) midi.findViewById(R.id.main_container_view)).getChildAt(index);
	}

	/** Selects the cell and opens the tone dialog with the given pitch, velocity and length typed in. */
	private Dialog toneDialog(int index, String pitch, String velocity, String length) {
		// Selecting the cell first decides which cell the dialog edits.
		cell(index).performClick();
		tap(R.id.change_tone_button);
		Dialog dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.pitch_value_field, pitch);
		type(dialog, R.id.velocity_value_field, velocity);
		type(dialog, R.id.length_value_field, length);
		return dialog;
	}

	private void setTone(int index, String pitch, String velocity, String length) {
		// The assume button applies the typed values to the selected cell.
		toneDialog(index, pitch, velocity, length).findViewById(R.id.instr_dialog_assume_button).performClick();
	}

	private void chooseSong(String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		RadioGroup songs = (RadioGroup) dialog.findViewById(R.id.midi_song_dialog_container);
		for (int i = 0; i < songs.getChildCount(); i++) {
			// No break: every entry with a matching label is clicked, and OK is pressed even when
			// none matches.
			if (((TextView) songs.getChildAt(i)).getText().toString().equals(name)) {
				songs.getChildAt(i).performClick();
			}
		}
		dialog.findViewById(R.id.midi_song_dialog_ok_button).performClick();
	}

	private void save(String name) {
		tap(R.id.save_sound_button);
		Dialog dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.save_midi_file_view, name);
		dialog.findViewById(R.id.save_midi_file_ok_button).performClick();
	}

	private String bpm() {
		tap(R.id.change_bpm_button);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String value = ((EditText) dialog.findViewById(R.id.bpm_value_field)).getText().toString();
		// Cancelled so that reading the tempo leaves it unchanged.
		dialog.findViewById(R.id.bpm_dialog_cancel_button).performClick();
		return value;
	}

	@Test
	public void savesASongAsMidiFileAndTableAndLoadsItBack() throws Exception {
		// A new column starts as pitch 60, velocity 100 and program 0, which the first note of the
		// expected file shows.
		for (int i = 0; i < 3; i++) {
			tap(R.id.add_column_button);
		}
		setTone(1, "64", "90", "2");
		Dialog third = toneDialog(2, "67", "110", "8");
		// Raises the program of the third cell from 0 to 1, seen as the second 0xc0 event.
		third.findViewById(R.id.instr_plus_button).performClick();
		third.findViewById(R.id.instr_dialog_assume_button).performClick();
		tap(R.id.change_bpm_button);
		Dialog tempo = ShadowDialog.getLatestDialog();
		type(tempo, R.id.bpm_value_field, "91");
		// 91 minus one gives 90 bpm, and 60,000,000 / 90 = 666666 µs, or 0x0a2c2a.
		tempo.findViewById(R.id.bpm_minus_button).performClick();
		tempo.findViewById(R.id.bpm_dialog_ok_button).performClick();
		save("tune");

		File tune = new File(TestSupport.sounds("songs"), "tune.mid");
		// Format 0, one track, 96 ticks a beat, and a track of 7 + 11 + 8 + 12 + 4 = 42 bytes.
		// Lengths map to ticks as length × 24: 4 → 96, 2 → 48, and 8 → 192, written as the
		// variable-length pair 0x81 0x40. A program change appears only where the instrument
		// differs from the one before.
		byte[] expected = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 42,
				0, (byte) 0xff, 0x51, 3, 0x0a, 0x2c, 0x2a, // 666666 microseconds a beat: 90 bpm
				0, (byte) 0xc0, 0, 0, (byte) 0x90, 60, 100, 96, (byte) 0x80, 60, 0,
				0, (byte) 0x90, 64, 90, 48, (byte) 0x80, 64, 0,
				0, (byte) 0xc0, 1, 0, (byte) 0x90, 67, 110, (byte) 0x81, 0x40, (byte) 0x80, 67, 0,
				0, (byte) 0xff, 0x2f, 0 };
		assertArrayEquals(expected, Files.readAllBytes(tune.toPath()));
		SoundDataBase songs = new SoundDataBase(midi, "tune").open();
		// One row for each of the three cells.
		assertEquals(3, songs.getAllSoundData().getCount());
		songs.onClose();

		// A fresh creator proves the song is loaded from storage and not kept in memory.
		midi = open();
		tap(R.id.soundeditor_load_button);
		assertEquals(1, ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.midi_song_dialog_container)).getChildCount());
		chooseSong("tune");
		assertEquals(List.of("C4", "E4", "G4"), cells());
		assertEquals("90", bpm());
		// Saving the loaded song again must give the same bytes, tempo included.
		save("again");
		assertArrayEquals(expected, Files.readAllBytes(new File(TestSupport.sounds("songs"), "again.mid").toPath()));
	}

	@Test
	public void loadBeforeAnySaveWarns_aNameNoTableCanHaveIsRefused() {
		tap(R.id.add_column_button);
		tap(R.id.soundeditor_load_button);
		// With no song saved yet, loading shows a toast and lists nothing.
		assertEquals(midi.getString(R.string.no_such_session_data_error), ShadowToast.getTextOfLatestToast());

		// "song-1" is refused: a warning toast, the dialog stays open, and no file is written.
		save("song-1");
		assertEquals(midi.getString(R.string.save_midi_data_warning), ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(new File(TestSupport.sounds("songs"), "song-1.mid").exists());
		type(dialog, R.id.save_midi_file_view, "song1");
		dialog.findViewById(R.id.save_midi_file_ok_button).performClick();
		assertTrue(new File(TestSupport.sounds("songs"), "song1.mid").exists());
		tap(R.id.soundeditor_load_button);
		RadioGroup songs = (RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.midi_song_dialog_container);
		assertEquals(1, songs.getChildCount());
		assertEquals("song1", ((TextView) songs.getChildAt(0)).getText().toString());
	}

	@Test
	public void playWritesTheSongAndStartsIt_anEmptySongWarns() {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects every MediaPlayer as it is created, so the test can check that none was made.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		tap(R.id.play_sound_button);
		assertEquals(midi.getString(R.string.no_midi_data_warning), ShadowToast.getTextOfLatestToast());
		assertTrue(players.isEmpty());

		// The preview is written to the cache folder; registering it lets the shadow player
		// prepare it.
		File preview = new File(midi.getCacheDir(), "midi_preview.mid");
		TestSupport.registerMedia(preview, 500);
		tap(R.id.add_column_button);
		tap(R.id.play_sound_button);
		assertTrue(players.get(0).isPlaying());
		// Longer than 14 bytes, which is the MThd chunk alone.
		assertTrue(preview.length() > 14);
		tap(R.id.stop_sound_button);
		// Stop releases the player, which leaves it in END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
	}

	@Test
	public void theToneDialogRefusesWhatIsNoNumberOrOutOfRange() {
		tap(R.id.add_column_button);
		Dialog dialog = toneDialog(0, "abc", "100", "4");
		// A pitch that is not a number gets one warning; 200, beyond the accepted range, gets
		// another.
		dialog.findViewById(R.id.instr_dialog_assume_button).performClick();
		assertEquals(midi.getString(R.string.no_number_warning), ShadowToast.getTextOfLatestToast());
		type(dialog, R.id.pitch_value_field, "200");
		dialog.findViewById(R.id.instr_dialog_assume_button).performClick();
		assertEquals(midi.getString(R.string.value_warning), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// Refused values never reach the cell, so it stays C4.
		assertEquals(List.of("C4"), cells());
	}

	@Test
	public void loadsABundledSampleSong() {
		shadowOf(midi).clickMenuItem(R.id.load_sample_midi_menu_item);
		RadioGroup songs = (RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.midi_song_dialog_container);
		// The sample menu offers two bundled songs; fanfare loads as G4 G4 C5 at 100 bpm.
		assertEquals(2, songs.getChildCount());
		chooseSong("fanfare");
		assertEquals(List.of("G4", "G4", "C5"), cells());
		assertEquals("100", bpm());
	}

	@Test
	public void keepsOwnTonesAndGivesThemToCells() throws Exception {
		// The app folder was removed by hand before the MIDI creator opens: its databases make it
		// anew.
		Files.walk(TestSupport.sounds("").getParentFile().toPath()).sorted(Comparator.reverseOrder())
				.forEach(path -> path.toFile().delete());
		midi = open();
		tap(R.id.add_column_button);
		tap(R.id.add_column_button);
		Dialog tone = toneDialog(0, "72", "80", "2");
		// Saving the typed tone under a name goes through a second dialog.
		tone.findViewById(R.id.save_own_midi_button).performClick();
		Dialog name = ShadowDialog.getLatestDialog();
		name.findViewById(R.id.set_sample_tone_name_ok_button).performClick();
		// An empty name gets no_filename_warning, and a name with a space gets whitespace_warning.
		assertEquals(midi.getString(R.string.no_filename_warning), ShadowToast.getTextOfLatestToast());
		type(name, R.id.set_sample_tone_name_view, "my bell");
		name.findViewById(R.id.set_sample_tone_name_ok_button).performClick();
		assertEquals(midi.getString(R.string.whitespace_warning), ShadowToast.getTextOfLatestToast());
		type(name, R.id.set_sample_tone_name_view, "bell");
		name.findViewById(R.id.set_sample_tone_name_ok_button).performClick();
		assertFalse(name.isShowing());
		// Cancel leaves cell 0 at C4 even though pitch 72 was typed.
		tone.findViewById(R.id.instr_dialog_cancel_button).performClick();

		Spinner spinner = (Spinner) midi.findViewById(R.id.sample_spinner);
		// The saved tone is listed at spinner position 1.
		assertEquals("bell", spinner.getItemAtPosition(1));
		cell(1).performClick();
		// Choosing the tone gives its pitch 72, shown as C5, to the selected cell 1.
		spinner.setSelection(1);
		TestSupport.idle();
		assertEquals(List.of("C4", "C5"), cells());
	}

	@Test
	public void deletesTheMarkedCells() {
		String[] pitches = { "60", "62", "64", "65" };
		for (int i = 0; i < pitches.length; i++) {
			tap(R.id.add_column_button);
			setTone(i, pitches[i], "100", "4");
		}
		// A long click marks a cell; removing cells 1 and 3 of 60, 62, 64 and 65 leaves C4 and E4.
		cell(1).performLongClick();
		cell(3).performLongClick();
		tap(R.id.soundeditor_delete_marked_button);
		assertEquals(List.of("C4", "E4"), cells());
	}
}
