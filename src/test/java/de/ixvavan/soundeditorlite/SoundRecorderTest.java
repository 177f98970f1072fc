/*
 * Robolectric tests of the recorder screen, each opened fresh from the main screen. Each test runs
 * a recording through the start dialog's name, format and OK, then checks either the
 * MediaRecorder's shadow for 3GP or the written WAV's header and samples. The microphone is a fake
 * AudioRecord source that is set before each test and cleared after it. Playback is checked
 * through a shadow AudioTrack that keeps its rate, plus a data listener that holds the track busy
 * until stop is pressed.
 */
package de.ixvavan.soundeditorlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Registers the rate-keeping shadow, so every AudioTrack built in these tests reports back the
 * rate it was given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundRecorderTest.RateKeepingAudioTrack.class)
public class SoundRecorderTest {

	/** The device's AudioTrack keeps the playback rate that it is given. */
	@Implements(AudioTrack.class)
	public static class RateKeepingAudioTrack extends ShadowAudioTrack {
		/**
		 * Stays 0 until the screen sets a playback rate.
		 */
		private int rate;

		@Implementation
		protected int native_set_playback_rate(int sampleRate) {
			rate = sampleRate;
			// 0 is AudioTrack.SUCCESS, so the caller takes the rate as applied.
			return 0;
		}

		@Implementation
		protected int native_get_playback_rate() {
			return rate;
		}
	}

	/** The microphone: the test's bytes at the first read, then silence that takes its time. */
	private static final byte[] MICROPHONE = new byte[4000];
	private SoundRecorder recorder;

	@Before
	public void openRecorder() {
		// The record sign fades in and out for as long as the recording runs: frames come only as
		// the clock moves, as on a device.
		ShadowChoreographer.setPaused(true);
		// A repeating, non-constant pattern, so bytes that are lost or moved show up in the
		// comparison; for example, i = 40 gives 280, stored as the byte 24.
		for (int i = 0; i < MICROPHONE.length; i++) {
			MICROPHONE[i] = (byte) (i * 7);
		}
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private boolean given = false;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Only a read large enough for all 4000 bytes receives them, and only once. So the
				// saved data is exactly these bytes, however long the recording runs.
				if (!given && size >= MICROPHONE.length) {
					given = true;
					System.arraycopy(MICROPHONE, 0, data, offset, MICROPHONE.length);
					return MICROPHONE.length;
				}
				try {
					// The short sleep keeps the recording thread from spinning; returning 0 adds
					// no samples.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the reading thread can still see it.
					Thread.currentThread().interrupt();
				}
				return 0;
			}
		});
		recorder = TestSupport.openFromMainScreen(R.id.recsound, SoundRecorder.class);
	}

	@After
	public void clearMicrophone() {
		ShadowAudioRecord.clearSource();
	}

	/** Start, a name and a format in the dialog, OK. */
	private void startRecording(String name, int format) {
		recorder.findViewById(R.id.start).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.filename_input_view)).setText(name);
		// The format is the view id of a button in the dialog.
		dialog.findViewById(format).performClick();
		dialog.findViewById(R.id.posButton).performClick();
		TestSupport.idle();
	}

	private void stopRecording(File expected) throws Exception {
		recorder.findViewById(R.id.stop).performClick();
		// Saving ends off the main thread, so this waits for the file and a closed dialog. If that
		// never happens, waitFor stops after 500 rounds without failing, and the following asserts
		// report it.
		TestSupport.waitFor(() -> expected.exists() && !ShadowDialog.getLatestDialog().isShowing());
	}

	private String text(int view) {
		return ((TextView) recorder.findViewById(view)).getText().toString();
	}

	@Test
	public void recordsA3gpWithTheMediaRecorder() throws Exception {
		startRecording("memo", R.id.three_gp_button);
		// The recorder's private field is read by reflection, because the shadow is reached only
		// through the real MediaRecorder.
		MediaRecorder mediaRecorder = (MediaRecorder) field("mRec");
		ShadowMediaRecorder shadow = shadowOf(mediaRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadow.getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AMR_NB, shadow.getAudioEncoder());
		assertEquals(new File(TestSupport.sounds("records"), "memo.3gp").getPath(), shadow.getOutputPath());
		assertEquals("memo", text(R.id.rectitle_name));
		// 2100 ms passes as 210 steps of 10 ms, and the timer shows whole seconds, so 0:02.
		TestSupport.passTime(2100);
		assertEquals("0:02", text(R.id.timer));

		recorder.findViewById(R.id.stop).performClick();
		TestSupport.waitFor(() -> shadow.getState() == ShadowMediaRecorder.STATE_RELEASED);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
	}

	private Object field(String name) throws Exception {
		java.lang.reflect.Field field = SoundRecorder.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(recorder);
	}

	private static ByteBuffer wav(File file) throws Exception {
		return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	public void recordsAWavOfTheMicrophonesSamples() throws Exception {
		File memo = new File(TestSupport.sounds("records"), "memo.wav");
		startRecording("memo", R.id.wav_button);
		stopRecording(memo);
		ByteBuffer saved = wav(memo);
		assertEquals("RIFF", new String(saved.array(), 0, 4));
		assertEquals(2, saved.getShort(22));
		assertEquals(44100, saved.getInt(24));
		assertEquals(16, saved.getShort(34));
		// Offset 40 holds the data chunk's size, which is 4000 because the silent reads add
		// nothing. Offsets 22, 24 and 34 hold the channel count, sample rate and bits per sample.
		assertEquals(MICROPHONE.length, saved.getInt(40));
		assertArrayEquals(MICROPHONE, Arrays.copyOfRange(saved.array(), 44, saved.capacity()));

		File unmoved = new File(TestSupport.sounds("records"), "plain.wav");
		// With the pitch button clicked but the bar not moved, the rate stays 44100. The expected
		// rates below fit progress plus 21050: 30000 gives 51050, and 10000 gives 31050.
		recorder.findViewById(R.id.record_pitch_button).performClick();
		startRecording("plain", R.id.wav_button);
		stopRecording(unmoved);
		assertEquals(44100, wav(unmoved).getInt(24));

		File pitched = new File(TestSupport.sounds("records"), "high.wav");
		((SeekBar) recorder.findViewById(R.id.soundrecorder_pitch_bar)).setProgress(30000);
		startRecording("high", R.id.wav_button);
		stopRecording(pitched);
		assertEquals(51050, wav(pitched).getInt(24));
	}

	@Test
	public void playsTheWavAtTheBarsPitchUntilStopped() throws Exception {
		File memo = new File(TestSupport.sounds("records"), "memo.wav");
		startRecording("memo", R.id.wav_button);
		stopRecording(memo);
		CountDownLatch stopped = new CountDownLatch(1);
		// One-element arrays let the listener, which runs on the playback thread, hand values back
		// to the test.
		byte[][] played = new byte[1][];
		AudioTrack[] track = new AudioTrack[1];
		ShadowAudioTrack.addAudioDataListener((audioTrack, data, format) -> {
			track[0] = audioTrack;
			played[0] = data;
			try {
				// Blocking here keeps the write in progress, so the track can be seen as playing.
				// The countDown after the stop releases it.
				stopped.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		recorder.findViewById(R.id.play_pitch_button).performClick();
		((SeekBar) recorder.findViewById(R.id.soundrecorder_pitch_bar)).setProgress(10000);
		recorder.findViewById(R.id.play_sound_button).performClick();
		TestSupport.waitFor(() -> track[0] != null);
		// Read back through the shadow's native_get_playback_rate.
		assertEquals(31050, track[0].getPlaybackRate());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track[0].getPlayState());
		// The whole file, header included, reaches the track.
		assertArrayEquals(Files.readAllBytes(memo.toPath()), played[0]);

		recorder.findViewById(R.id.stop_sound_button).performClick();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track[0].getPlayState());
		stopped.countDown();

		recorder.findViewById(R.id.pitchbar_reset_button).performClick();
		// The reset puts the bar at 23050, which by the same offset stands for 44100.
		assertEquals(23050, ((SeekBar) recorder.findViewById(R.id.soundrecorder_pitch_bar)).getProgress());
	}

	@Test
	public void refusesEmptyNamesAndNamesWithSpaces() throws Exception {
		startRecording("", R.id.wav_button);
		assertEquals(recorder.getString(R.string.no_title_warning), ShadowToast.getTextOfLatestToast());
		startRecording("my memo", R.id.three_gp_button);
		assertEquals(recorder.getString(R.string.whitespace_warning),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Neither name got as far as creating a MediaRecorder or any file in the records folder.
		assertNull(field("mRec"));
		assertEquals(0, TestSupport.sounds("records").list().length);
	}
}
