/*
 * The list tones is the model: cell views, selectedCell and the marker table all refer to its
 * positions, so every change to its count, order or marks goes through cellsChanged, which
 * rewrites the table and rebuilds the views. Playing and saving both turn tones and bpm into a
 * MIDI file through writeMidiFile, playing into the cache for MediaPlayer, saving onto external
 * storage plus a song table. Loading fills tones and bpm from the rows of a table chosen in a
 * dialog. The databases opened in onCreate stay open until onDestroy.
 */
package de.ixvavan.soundeditorlite;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import de.ixvavan.savedatalite.DatabaseHelper;
import de.ixvavan.savedatalite.MarkerDatabase;
import de.ixvavan.savedatalite.MidiDataHandler;
import de.ixvavan.savedatalite.SoundDataBase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Builds a melody as a row of note cells, plays it and saves it as a MIDI song (format 0, one
 * track). Songs are kept in SoundDataBase, own tones in MidiDataHandler and marked cells in
 * MarkerDatabase; DatabaseHelper brings the sample songs from the assets.
 */
public class MidiCreateActivity extends Activity implements View.OnClickListener {
	/**
	 * With a division of 4 * 24 = 96 ticks a quarter note, a cell of length 4 lasts one beat.
	 */
	private static final int TICKS_PER_SIXTEENTH = 24;
	/** A tempo of fewer beats no longer fits the three bytes of the MIDI tempo event. */
	private static final int MIN_BPM = 4;
	/**
	 * The bpm dialog keeps the tempo in these bounds; at the low end 60000000 / 4 = 15000000
	 * microseconds a beat stays under the 16777215 of three bytes, where 3 would give 20000000.
	 */
	private static final int MAX_BPM = 300;
	/** The longest note whose ticks still fit a MIDI delta time. */
	private static final int MAX_LENGTH = 0x0fffffff / TICKS_PER_SIXTEENTH;
	/**
	 * Indexed by pitch % 12, so index 0 is C, as pitch 60 is.
	 */
	private static final String[] NOTE_NAMES = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };

	/**
	 * Cells in play order; selectedCell, the marker rows and each cell view's listener hold
	 * positions in it.
	 */
	private final ArrayList<MidiTone> tones = new ArrayList<MidiTone>();
	/**
	 * Lines up with the spinner entries after the prompt: entry n is ownToneList.get(n - 1).
	 */
	private final ArrayList<MidiTone> ownToneList = new ArrayList<MidiTone>();
	private LinearLayout cellContainer;
	private Spinner sampleSpinner;
	/**
	 * -1 for none; set back to -1 wherever a removal or a load could leave it past the row or on
	 * another cell.
	 */
	private int selectedCell = -1;
	/**
	 * Goes into every MIDI file and every saved song row; loading a song takes it from the rows.
	 */
	private int bpm = 120;
	/**
	 * Null while nothing plays; stopSong releases it before another is made.
	 */
	private MediaPlayer midiPlayer;
	private MidiDataHandler ownTones;
	private MarkerDatabase markers;

	/** One note cell: instrument, pitch and velocity 0 to 127, length in sixteenth notes. */
	private static class MidiTone {
		/**
		 * A new cell is middle C for one beat, with instrument 0 and velocity 100.
		 */
		int instrument = 0;
		int pitch = 60;
		int length = 4;
		int velocity = 100;
		/**
		 * Toggled by a long click and written to the marker table by saveMarks, which
		 * deleteMarkedCells reads back.
		 */
		boolean marked = false;

		MidiTone() {
		}

		MidiTone(int instrument, int pitch, int length, int velocity) {
			this.instrument = instrument;
			this.pitch = pitch;
			this.length = length;
			this.velocity = velocity;
		}

		/** Reads instrumentid, pitch, length and velocity, columns 2 to 5 of the song and tone tables. */
		MidiTone(Cursor row) {
			// The values are kept as text, so each is parsed; a column holding no number throws
			// NumberFormatException.
			this(Integer.parseInt(row.getString(2)), Integer.parseInt(row.getString(3)),
					Integer.parseInt(row.getString(4)), Integer.parseInt(row.getString(5)));
		}

		/**
		 * Leaves marked alone, so a cell given another tone keeps its mark.
		 */
		void setTone(MidiTone other) {
			instrument = other.instrument;
			pitch = other.pitch;
			length = other.length;
			velocity = other.velocity;
		}

		/** The note's name and octave, middle C (60) giving "C4". */
		String getName() {
			// Pitch 69 gives 69 % 12 = 9, A, and 69 / 12 - 1 = 4, so A4; pitch 0 gives C-1.
			return NOTE_NAMES[pitch % 12] + (pitch / 12 - 1);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.midi_create_view);
		int[] buttons = { R.id.add_column_button, R.id.sub_column_button, R.id.change_tone_button,
				R.id.change_bpm_button, R.id.play_sound_button, R.id.stop_sound_button,
				R.id.save_sound_button, R.id.soundeditor_load_button, R.id.soundeditor_delete_marked_button };
		// Every button here goes to onClick, which tells them apart by view id.
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		cellContainer = (LinearLayout) findViewById(R.id.main_container_view);
		ownTones = new MidiDataHandler(this).open();
		markers = new MarkerDatabase(this).open();
		// With tones still empty this leaves a new, empty marker table, so rows from an earlier
		// run don't apply to the empty row.
		saveMarks();
		sampleSpinner = (Spinner) findViewById(R.id.sample_spinner);
		sampleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The first entry is the prompt; a tone chosen goes to the selected cell, and the
				// prompt shows again so that the same tone can be chosen once more.
				if (position > 0) {
					if (selectedCell >= 0) {
						tones.get(selectedCell).setTone(ownToneList.get(position - 1));
						refreshCells();
					}
					sampleSpinner.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Needs ownTones open and sampleSpinner found, as done above.
		fillSampleSpinner();

		AdView adview = (AdView) findViewById(R.id.midi_ad_view);
		adview.loadAd(new AdRequest());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_column_button:
			tones.add(new MidiTone());
			cellsChanged();
			break;
		case R.id.sub_column_button:
			// Only the last cell is removed; a selection on it is dropped so selectedCell stays
			// inside the row.
			if (!tones.isEmpty()) {
				tones.remove(tones.size() - 1);
				if (selectedCell >= tones.size()) {
					selectedCell = -1;
				}
				cellsChanged();
			}
			break;
		case R.id.change_tone_button:
			if (selectedCell < 0) {
				showToast(R.string.no_column_selected);
			} else {
				showToneDialog(tones.get(selectedCell));
			}
			break;
		case R.id.change_bpm_button:
			showBpmDialog();
			break;
		case R.id.play_sound_button:
			playSong();
			break;
		case R.id.stop_sound_button:
			stopSong();
			break;
		case R.id.save_sound_button:
			showSaveDialog();
			break;
		case R.id.soundeditor_load_button:
			showSongDialog(false);
			break;
		case R.id.soundeditor_delete_marked_button:
			deleteMarkedCells();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.load_sample_midi_menu_item) {
			showSongDialog(true);
		}
		// Returns true for every item, so any other item is taken as handled too.
		return true;
	}

	private void showToast(int message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/** The marks changed or the cells moved: the marker table and the row are written anew. */
	private void cellsChanged() {
		saveMarks();
		refreshCells();
	}

	private void refreshCells() {
		// Every view is built anew, since each listener holds its cell's position and positions
		// shift after a removal or load.
		cellContainer.removeAllViews();
		for (int i = 0; i < tones.size(); i++) {
			final int position = i;
			MidiTone tone = tones.get(i);
			TextView cell = (TextView) getLayoutInflater().inflate(R.layout.midi_create_cell, cellContainer, false);
			cell.setText(tone.getName());
			// Marked wins over selected, so a marked selected cell shows orange.
			cell.setBackgroundColor(tone.marked ? Color.rgb(255, 170, 0)
					: position == selectedCell ? Color.rgb(0, 170, 255) : Color.LTGRAY);
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Selecting only redraws; the marker table stays as it is.
					selectedCell = position;
					refreshCells();
				}
			});
			cell.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					tones.get(position).marked = !tones.get(position).marked;
					cellsChanged();
					return true;
				}
			});
			cellContainer.addView(cell);
		}
	}

	/** One row a cell: its index and whether it is marked. */
	private void saveMarks() {
		markers.deleteTable();
		markers.createNewTable();
		for (int i = 0; i < tones.size(); i++) {
			// One row a cell: the position and "true" or "false", as deleteMarkedCells parses
			// them.
			markers.CreateMarkerDatabase(String.valueOf(i), String.valueOf(tones.get(i).marked));
		}
	}

	private void deleteMarkedCells() {
		// Positions come from the marker table, so it must match tones as saveMarks last wrote it.
		Cursor marks = markers.getMarkerDatas();
		// From the last position to the first, so that the positions still to remove stay put.
		for (marks.moveToLast(); !marks.isBeforeFirst(); marks.moveToPrevious()) {
			if (Boolean.parseBoolean(marks.getString(1))) {
				// parseInt gives an int, so remove takes it as an index, not as an element to look
				// up.
				tones.remove(Integer.parseInt(marks.getString(0)));
			}
		}
		marks.close();
		// Positions have shifted, so the old selection would point at another cell.
		selectedCell = -1;
		cellsChanged();
	}

	/**
	 * The number in the field if it lies between min and max; else a warning and null.
	 */
	private Integer readNumber(TextView field, int min, int max) {
		int value;
		try {
			// Spaces around the number are allowed.
			value = Integer.parseInt(field.getText().toString().trim());
		} catch (NumberFormatException e) {
			showToast(R.string.no_number_warning);
			return null;
		}
		if (value < min || value > max) {
			showToast(R.string.value_warning);
			return null;
		}
		return value;
	}

	/**
	 * A field without a number in range only warns; otherwise the stepped value is clamped, so 127
	 * plus 1 stays 127.
	 */
	private void stepNumber(TextView field, int step, int min, int max) {
		Integer value = readNumber(field, min, max);
		if (value != null) {
			field.setText(String.valueOf(Math.max(min, Math.min(max, value + step))));
		}
	}

	/** Names of songs and tones become file and table names: neither empty nor with a space. */
	private boolean isValidName(String name) {
		if (name.equals("")) {
			showToast(R.string.no_filename_warning);
			return false;
		}
		if (name.contains(" ")) {
			showToast(R.string.whitespace_warning);
			return false;
		}
		return true;
	}

	/** A song is kept as a table of its name: SQLite must take the name before anything is saved. */
	private boolean isTableName(String name) {
		// SQLiteDatabase.create(null) makes a database in memory, used only to try the name; a
		// name SQLite can't take as a table name, such as one with a dash or the keyword select,
		// fails CREATE TABLE.
		SQLiteDatabase nameCheck = SQLiteDatabase.create(null);
		try {
			nameCheck.execSQL("CREATE TABLE " + name + "(name TEXT)");
			return true;
		} catch (SQLiteException e) {
			showToast(R.string.save_midi_data_warning);
			return false;
		} finally {
			// Closed on both paths, the failing one included.
			nameCheck.close();
		}
	}

	private Dialog createDialog(int layout, int title) {
		Dialog dialog = new Dialog(this);
		dialog.setContentView(layout);
		dialog.setTitle(title);
		return dialog;
	}

	private void setDismissButton(final Dialog dialog, int button) {
		dialog.findViewById(button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private void showToneDialog(final MidiTone tone) {
		final Dialog dialog = createDialog(R.layout.change_miditone_dialog_layout, R.string.instr_dialog_title);
		final TextView instrumentView = (TextView) dialog.findViewById(R.id.instrument_view);
		final EditText pitchField = (EditText) dialog.findViewById(R.id.pitch_value_field);
		final EditText velocityField = (EditText) dialog.findViewById(R.id.velocity_value_field);
		final EditText lengthField = (EditText) dialog.findViewById(R.id.length_value_field);
		instrumentView.setText(String.valueOf(tone.instrument));
		pitchField.setText(String.valueOf(tone.pitch));
		velocityField.setText(String.valueOf(tone.velocity));
		lengthField.setText(String.valueOf(tone.length));
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plus and minus only change the number shown; the cell changes when the tone is
				// assumed.
				if (v.getId() == R.id.instr_plus_button || v.getId() == R.id.instr_minus_button) {
					stepNumber(instrumentView, v.getId() == R.id.instr_plus_button ? 1 : -1, 0, 127);
					return;
				}
				// Each field is read only after the one before it passed, so a single warning
				// shows at most.
				Integer instrument = readNumber(instrumentView, 0, 127);
				Integer pitch = instrument == null ? null : readNumber(pitchField, 0, 127);
				Integer velocity = pitch == null ? null : readNumber(velocityField, 0, 127);
				// MAX_LENGTH is 0x0fffffff / 24 = 11184810 sixteenths, and 11184810 * 24 =
				// 268435440 ticks still fits the four delta bytes.
				Integer length = velocity == null ? null : readNumber(lengthField, 1, MAX_LENGTH);
				if (length == null) {
					return;
				}
				MidiTone changed = new MidiTone(instrument, pitch, length, velocity);
				// The edited tone is saved under a name, while the cell and this dialog stay as
				// they are.
				if (v.getId() == R.id.save_own_midi_button) {
					showOwnToneNameDialog(changed);
				} else {
					tone.setTone(changed);
					refreshCells();
					dialog.dismiss();
				}
			}
		};
		int[] buttons = { R.id.instr_plus_button, R.id.instr_minus_button, R.id.instr_dialog_assume_button,
				R.id.save_own_midi_button };
		for (int id : buttons) {
			dialog.findViewById(id).setOnClickListener(listener);
		}
		setDismissButton(dialog, R.id.instr_dialog_cancel_button);
		dialog.show();
	}

	private void showOwnToneNameDialog(final MidiTone tone) {
		final Dialog dialog = createDialog(R.layout.get_sample_tone_dialog, R.string.set_sample_tone_name_dialog_title);
		final EditText nameField = (EditText) dialog.findViewById(R.id.set_sample_tone_name_view);
		dialog.findViewById(R.id.set_sample_tone_name_ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameField.getText().toString();
				if (isValidName(name)) {
					ownTones.CreateMidiData(name, String.valueOf(tone.instrument), String.valueOf(tone.instrument),
							String.valueOf(tone.pitch), String.valueOf(tone.length), String.valueOf(tone.velocity));
					showToast(R.string.sample_tone_saved_text);
					dialog.dismiss();
					// Refilled so the new tone shows and ownToneList keeps its order with the
					// entries.
					fillSampleSpinner();
				}
			}
		});
		setDismissButton(dialog, R.id.set_sample_tone_name_cancel_button);
		dialog.show();
	}

	private void fillSampleSpinner() {
		ArrayList<String> names = new ArrayList<String>();
		// The prompt takes position 0, which the spinner listener skips.
		names.add(getString(R.string.sample_spinner_prompt));
		ownToneList.clear();
		Cursor data = ownTones.getAllMidiData();
		// Reads from the cursor's current row on, without moving to the first, so getAllMidiData
		// must hand it over on its first row; column 0 holds the name.
		for (; !data.isAfterLast(); data.moveToNext()) {
			names.add(data.getString(0));
			ownToneList.add(new MidiTone(data));
		}
		data.close();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sampleSpinner.setAdapter(adapter);
	}

	private void showBpmDialog() {
		final Dialog dialog = createDialog(R.layout.bpm_dialog_layout, R.string.dialog_bpm_title);
		final EditText bpmField = (EditText) dialog.findViewById(R.id.bpm_value_field);
		bpmField.setText(String.valueOf(bpm));
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.bpm_dialog_ok_button) {
					Integer value = readNumber(bpmField, MIN_BPM, MAX_BPM);
					if (value != null) {
						// Only the OK button sets the tempo; plus and minus just edit the field.
						bpm = value;
						dialog.dismiss();
					}
				} else {
					stepNumber(bpmField, v.getId() == R.id.bpm_plus_button ? 1 : -1, MIN_BPM, MAX_BPM);
				}
			}
		};
		dialog.findViewById(R.id.bpm_plus_button).setOnClickListener(listener);
		dialog.findViewById(R.id.bpm_minus_button).setOnClickListener(listener);
		dialog.findViewById(R.id.bpm_dialog_ok_button).setOnClickListener(listener);
		setDismissButton(dialog, R.id.bpm_dialog_cancel_button);
		dialog.show();
	}

	private void showSaveDialog() {
		final Dialog dialog = createDialog(R.layout.save_midi_song_dialog_layout, R.string.save_sound_dialog_title);
		final EditText nameField = (EditText) dialog.findViewById(R.id.save_midi_file_view);
		dialog.findViewById(R.id.save_midi_file_ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameField.getText().toString();
				// The name checks run first so empty names and spaces get their own warnings.
				if (isValidName(name) && isTableName(name)) {
					saveSong(name);
					dialog.dismiss();
				}
			}
		});
		setDismissButton(dialog, R.id.save_midi_file_cancel_button);
		dialog.show();
	}

	/** Writes songs/<name>.mid and keeps the song as table <name>, one row a cell. */
	private void saveSong(String name) {
		// Saved under the songs folder of the app's directory on external storage, replacing a
		// file of the same name.
		File songFile = new File(Environment.getExternalStorageDirectory() + "/omdsoundeditor/sounds/"
				+ getString(R.string.songs) + "/" + name + ".mid");
		try {
			// Written before the table, so a failed write leaves the stored song unchanged.
			writeMidiFile(songFile);
		} catch (IOException e) {
			showToast(R.string.save_midi_data_warning);
			return;
		}
		SoundDataBase songData = new SoundDataBase(this, name).open();
		// Any earlier song of this name is dropped, then the row is stored afresh.
		songData.deleteTable(name);
		songData.createNewTable();
		for (MidiTone tone : tones) {
			// The tempo goes into every row; loadSong takes it from them.
			songData.CreateSongDatabase(tone.getName(), "0", String.valueOf(tone.instrument), String.valueOf(tone.pitch),
					String.valueOf(tone.length), String.valueOf(tone.velocity), String.valueOf(bpm));
		}
		songData.onClose();
	}

	/**
	 * Lists the songs kept in SoundDataBase, or the sample songs of the assets, and loads the one
	 * chosen into the cells and the tempo.
	 */
	private void showSongDialog(final boolean sampleSongs) {
		// The first save makes songs.dat: opened before that, it would be made without a table name.
		if (!sampleSongs && !new File(Environment.getExternalStorageDirectory() + "/omdsoundeditor/songdatabase/songs.dat").exists()) {
			showToast(R.string.no_such_session_data_error);
			return;
		}
		// Only one of these is made, and the dismiss listener closes that one.
		final DatabaseHelper samples = sampleSongs ? new DatabaseHelper(this) : null;
		final SoundDataBase ownSongs = sampleSongs ? null : new SoundDataBase(this).open();
		if (sampleSongs) {
			try {
				// A failure here returns before any dialog, so nothing opened is left to close.
				samples.createDataBase();
			} catch (IOException e) {
				showToast(R.string.no_such_session_data_error);
				return;
			}
			samples.openDataBase();
		}
		final Dialog dialog = createDialog(R.layout.midi_song_dialog_layout, R.string.midi_song_dialog_title);
		final RadioGroup songGroup = (RadioGroup) dialog.findViewById(R.id.midi_song_dialog_container);
		Cursor names = sampleSongs ? samples.getTableNames() : ownSongs.getTableNames();
		while (names.moveToNext()) {
			// Android keeps the database's locale in a table of its own.
			if (!names.getString(0).equals("android_metadata")) {
				RadioButton songButton = new RadioButton(this);
				songButton.setText(names.getString(0));
				songGroup.addView(songButton);
			}
		}
		names.close();
		dialog.findViewById(R.id.midi_song_dialog_ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no button checked the id is -1, which finds no view, so the dialog just
				// closes.
				RadioButton chosen = (RadioButton) dialog.findViewById(songGroup.getCheckedRadioButtonId());
				if (chosen != null) {
					String name = chosen.getText().toString();
					Cursor song;
					if (sampleSongs) {
						// The table is set statically before getAllSoundData is called, since that
						// call reads from it.
						DatabaseHelper.setTableName(name);
						song = samples.getAllSoundData();
					} else {
						SoundDataBase.setTableName(name);
						song = ownSongs.getAllSoundData();
					}
					loadSong(song);
					song.close();
				}
				dialog.dismiss();
			}
		});
		setDismissButton(dialog, R.id.midi_song_dialog_cancel_button);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// Runs on every dismiss, OK and cancel alike.
				if (sampleSongs) {
					samples.close();
				} else {
					ownSongs.onClose();
				}
			}
		});
		dialog.show();
	}

	private void loadSong(Cursor song) {
		tones.clear();
		// Needs the cursor on its first row as well; the last row's tempo wins, and an empty table
		// leaves bpm as it was with no cells.
		for (; !song.isAfterLast(); song.moveToNext()) {
			tones.add(new MidiTone(song));
			bpm = Integer.parseInt(song.getString(6));
		}
		selectedCell = -1;
		cellsChanged();
	}

	private void playSong() {
		if (tones.isEmpty()) {
			showToast(R.string.no_midi_data_warning);
			return;
		}
		// Any player still running is released first, so only one plays.
		stopSong();
		try {
			// The same cache file is overwritten on each play.
			File previewFile = new File(getCacheDir(), "midi_preview.mid");
			writeMidiFile(previewFile);
			midiPlayer = new MediaPlayer();
			midiPlayer.setDataSource(previewFile.getPath());
			midiPlayer.prepare();
			midiPlayer.start();
		} catch (Exception e) {
			showToast(R.string.not_played_warning);
		}
	}

	private void stopSong() {
		if (midiPlayer != null) {
			try {
				// stop throws IllegalStateException where the player never got to start.
				midiPlayer.stop();
			} catch (IllegalStateException e) {
				// never started: there is nothing to stop
			}
			midiPlayer.release();
			midiPlayer = null;
		}
	}

	/**
	 * Standard MIDI file, format 0, one track on channel 0: the tempo, a program change where the
	 * instrument changes, then a note on and a note off for each cell.
	 */
	private void writeMidiFile(File file) throws IOException {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		// Microseconds a quarter note: 120 bpm gives 500000, written as 0x07 0xA1 0x20.
		int tempo = 60000000 / bpm;
		// Delta 0, meta event 0x51 of length 3: the tempo.
		track.write(new byte[] { 0, (byte) 0xff, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo });
		// -1 matches no instrument, so the first cell always gets a program change.
		int instrument = -1;
		for (MidiTone tone : tones) {
			if (tone.instrument != instrument) {
				instrument = tone.instrument;
				// Program change, status 0xC0, on channel 0.
				track.write(new byte[] { 0, (byte) 0xc0, (byte) instrument });
			}
			// Note on at delta 0, right after the note before ends, so notes play back to back.
			track.write(new byte[] { 0, (byte) 0x90, (byte) tone.pitch, (byte) tone.velocity });
			writeDeltaTime(track, tone.length * TICKS_PER_SIXTEENTH);
			// Note off after the cell's length in ticks.
			track.write(new byte[] { (byte) 0x80, (byte) tone.pitch, 0 });
		}
		// End of track, which every MIDI track must close with.
		track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeBytes("MThd");
		out.writeInt(6);
		// Format 0, one track, 96 ticks a quarter note.
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(4 * TICKS_PER_SIXTEENTH);
		out.writeBytes("MTrk");
		// The track length comes before its bytes, which is why the track was built in memory
		// first.
		out.writeInt(track.size());
		track.writeTo(out);
		out.close();
	}

	/** Seven bits a byte, the highest first; every byte but the last has its top bit set. */
	private static void writeDeltaTime(ByteArrayOutputStream out, int ticks) {
		// 200 ticks: 200 >> 7 = 1 gives 0x81, then 200 & 0x7f gives 0x48; 96 ticks give only 0x60.
		for (int shift = 21; shift > 0; shift -= 7) {
			if ((ticks >> shift) != 0) {
				out.write(((ticks >> shift) & 0x7f) | 0x80);
			}
		}
		out.write(ticks & 0x7f);
	}

	@Override
	protected void onDestroy() {
		// The player stops before the databases close, and all of it before the activity ends.
		stopSong();
		ownTones.onClose();
		markers.onClose();
		super.onDestroy();
	}
}
