package de.ixvavan.soundeditorlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Set-up that the tests share: the main screen past its EULA, and sound files made here. */
final class TestSupport {

	static File sounds(String group) {
		return new File(Environment.getExternalStorageDirectory(), "omdsoundeditor/sounds/" + group);
	}

	static void click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass in steps, so that what each step posts runs on time. */
	static void passTime(int ms) {
		for (int passed = 0; passed < ms; passed += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** Idles the main looper until the condition holds, for work that runs on other threads. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	/**
	 * Starts the main screen for the first time and accepts the EULA with its OK; the offer of the
	 * manual and the user information are then closed.
	 */
	static SoundEditorActivity startMainScreen() {
		SoundEditorActivity main = Robolectric.buildActivity(SoundEditorActivity.class).setup().get();
		Dialog eula = ShadowDialog.getShownDialogs().get(0);
		Dialog userInfo = ShadowDialog.getShownDialogs().get(1);
		click(eula, DialogInterface.BUTTON_POSITIVE);
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		click(userInfo, DialogInterface.BUTTON_POSITIVE);
		return main;
	}

	/** Taps a button of the main screen and starts the activity that it asks for. */
	static <T extends Activity> T openFromMainScreen(int button, Class<T> type) {
		SoundEditorActivity main = startMainScreen();
		main.findViewById(button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The media engine is a stand-in here: it is told each file's real duration. */
	static void registerMedia(File file, int durationMs) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** A 16-bit PCM WAV, its samples counting up so that each one tells where it stood. */
	static File writeWav(File file, int rate, int channels, int samples) throws IOException {
		ByteBuffer data = ByteBuffer.allocate(samples * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < samples * channels; i++) {
			data.putShort((short) i);
		}
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(36 + data.capacity()).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
				.putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(data.capacity());
		file.getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.write(header.array());
		out.write(data.array());
		out.close();
		return file;
	}
}
