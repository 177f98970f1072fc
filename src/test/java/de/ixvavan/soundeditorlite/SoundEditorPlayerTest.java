/*
 * Tests the player screen: playback controls, picking a range on the double-thumbed bar,
 * previewing it and saving it into a category folder, and the refusal of MP3 and MIDI editing.
 * Before each test it writes a four-second WAV, registers 4000 ms for it, and collects every
 * MediaPlayer created, set to emulate a device, so a call in the wrong state breaks playback. open
 * starts the player with a FILE_PATH extra, as the sound list does. players keeps creation order:
 * index 0 is the screen's player and index 2 the preview.
 */
package de.ixvavan.soundeditorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.ixvavan.guielementslite.DoubleThumbedSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundEditorPlayerTest {
	/** 8192 Hz mono: eight frames of 1024 samples a second, four seconds. */
	private static final int RATE = 8192;

	/**
	 * Filled by the create listener in creation order.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private File wav;

	@Before
	public void makeSound() throws Exception {
		TestSupport.startMainScreen();
		wav = TestSupport.writeWav(new File(TestSupport.sounds("records"), "voice.wav"), RATE, 1, 4 * RATE);
		TestSupport.registerMedia(wav, 4000);
		// As on a device, a call in a state that does not allow it puts the player in its error state.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(player);
		});
	}

	/** Started as the sound list starts it. */
	private SoundEditorPlayer open(File file) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SoundEditorPlayer.class)
				.putExtra("FILE_PATH", file.getPath());
		return Robolectric.buildActivity(SoundEditorPlayer.class, intent).setup().get();
	}

	private static void tap(View view) {
		view.performClick();
		TestSupport.idle();
	}

	private static void touch(View view, int action, float x) {
		// Y is fixed at 10 and meta state at 0; only x and the action vary.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0));
	}

	@Test
	public void playsPausesStopsAndSeeks() {
		SoundEditorPlayer player = open(wav);
		MediaPlayer sound = players.get(0);
		tap(player.findViewById(R.id.soundeditorplayer_startbutton));
		assertTrue(sound.isPlaying());
		// After 1.5 s of play the time label reads 00:01.
		TestSupport.passTime(1500);
		assertTrue(((TextView) player.findViewById(R.id.soundfile_length_view)).getText().toString().startsWith("00:01"));

		// Each seek moves 1000 ms; 150 ms of slack covers the timing.
		tap(player.findViewById(R.id.soundeditorplayer_seekforwardbutton));
		assertEquals(2500, sound.getCurrentPosition(), 150);
		tap(player.findViewById(R.id.soundeditorplayer_seekbackwardsbutton));
		assertEquals(1500, sound.getCurrentPosition(), 150);

		tap(player.findViewById(R.id.soundeditorplayer_pausebutton));
		assertFalse(sound.isPlaying());
		int paused = sound.getCurrentPosition();
		tap(player.findViewById(R.id.soundeditorplayer_startbutton));
		assertTrue(sound.isPlaying());
		// Resuming starts from where the pause left off.
		assertEquals(paused, sound.getCurrentPosition(), 150);

		tap(player.findViewById(R.id.soundeditorplayer_stopbutton));
		assertFalse(sound.isPlaying());

		// Start, pause, stop and start again must end up playing; a call the player's state does
		// not allow would put it in its error state.
		tap(player.findViewById(R.id.soundeditorplayer_startbutton));
		tap(player.findViewById(R.id.soundeditorplayer_pausebutton));
		tap(player.findViewById(R.id.soundeditorplayer_stopbutton));
		tap(player.findViewById(R.id.soundeditorplayer_startbutton));
		assertTrue(sound.isPlaying());
	}

	@Test
	public void cutsTheChosenRangeIntoANewSound() throws Exception {
		SoundEditorPlayer player = open(wav);
		DoubleThumbedSeekBar bar = (DoubleThumbedSeekBar) player.findViewById(R.id.doubleseekbar);
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f);
		// Until editing is enabled, a touch leaves thumb 1 at 0.
		assertEquals(0.0, bar.getThumb1Position(), 0.0);

		tap(player.findViewById(R.id.enable_edit_checkbox));
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.7f);
		// A press at 0.7 of the width dragged to 0.6 puts thumb 2 at 0.6 × 4 s = 2.4 s.
		touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.6f);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.6f);
		// A touch at 0.2 of the width is 0.8 s; after the plus button thumb 1 is expected near
		// 0.82 s.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.2f);
		double end = bar.getThumb2Position();
		assertEquals(2.4, end, 0.2);
		tap(player.findViewById(R.id.thumbone_plus));
		double start = bar.getThumb1Position();
		assertEquals(0.82, start, 0.2);
		// The field shows 00:0s:mmm, so 0.82 s reads "00:00:820".
		assertEquals(String.format("00:0%d:%03d", (int) start, Math.round(start * 1000) % 1000),
				((EditText) player.findViewById(R.id.thumb_one_value_field)).getText().toString());
		// A touch past the bar's end is clamped to the full 4.0 s.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 2f);
		assertEquals(4.0, bar.getThumb2Position(), 0.0);
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.6f);
		end = bar.getThumb2Position();

		File preview = new File(TestSupport.sounds(""), "sampletest.wav");
		// The preview is written to the top sound folder; its duration is registered as the range
		// length so the shadow player can play it.
		TestSupport.registerMedia(preview, (int) ((end - start) * 1000));
		tap(player.findViewById(R.id.sample_play_button));
		// The preview is the third player created.
		TestSupport.waitFor(() -> players.size() == 3 && players.get(2).isPlaying());
		assertEquals(DataSource.toDataSource(preview.getPath()), shadowOf(players.get(2)).getDataSource());

		tap(player.findViewById(R.id.sample_save_button));
		Dialog nameDialog = ShadowDialog.getLatestDialog();
		((EditText) nameDialog.findViewById(R.id.samplename_input_view)).setText("my cut");
		tap(nameDialog.findViewById(R.id.sample_posButton));
		// A name with a space raises an alert titled with the whitespace warning, and the name
		// dialog stays open.
		assertEquals(player.getString(R.string.whitespace_warning),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(nameDialog.isShowing());
		((EditText) nameDialog.findViewById(R.id.samplename_input_view)).setText("cut");
		((Spinner) nameDialog.findViewById(R.id.categorie_spinner)).setSelection(2);
		tap(nameDialog.findViewById(R.id.sample_posButton));

		File cut = new File(TestSupport.sounds("drums"), "cut.wav");
		// Saving also removes the preview file.
		TestSupport.waitFor(() -> cut.exists() && !preview.exists());
		assertFalse(preview.exists());
		ByteBuffer saved = ByteBuffer.wrap(Files.readAllBytes(cut.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// Frames are 1024 samples at 8192 Hz, eight a second, and only whole frames are kept: 0.82
		// s → frame 6 and 2.4 s → frame 19, so 13 frames.
		int firstFrame = (int) (start * 8), lastFrame = (int) (end * 8);
		// WAV header fields: RIFF size at offset 4 is 36 plus the data size, and the data size at
		// offset 40 is 2048 bytes per frame.
		assertEquals(36 + (lastFrame - firstFrame) * 2048, saved.getInt(4));
		assertEquals((lastFrame - firstFrame) * 2048, saved.getInt(40));
		// The first saved sample must equal firstFrame × 1024, the index of its first sample in
		// the source; frame 6 gives 6144.
		assertEquals((short) (firstFrame * 1024), saved.getShort(44));
		assertEquals(44 + (lastFrame - firstFrame) * 2048, saved.capacity());
	}

	@Test
	public void mp3WarnsAndCloses_midiHasNoEditSection() throws Exception {
		File mp3 = new File(TestSupport.sounds("records"), "song.mp3");
		Files.write(mp3.toPath(), new byte[0]);
		SoundEditorPlayer player = open(mp3);
		// An MP3 gets an alert, and its positive button closes the screen.
		TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(player.isFinishing());

		File midi = new File(TestSupport.sounds("songs"), "tune.mid");
		Files.write(midi.toPath(), new byte[0]);
		player = open(midi);
		// A MIDI file opens, but with editing and saving disabled.
		assertFalse(player.findViewById(R.id.enable_edit_checkbox).isEnabled());
		assertFalse(player.findViewById(R.id.sample_save_button).isEnabled());
	}
}
