/*
 * Records the microphone to a 3GP file through MediaRecorder or to a WAV file through SaveWAVFile,
 * and plays the WAV back through an AudioTrack at a rate set on a seek bar. Start opens a dialog
 * for a name and format, and its OK handler sets filename and mode and then begins recording, a
 * blinking icon and a once-a-second timer that keep going while isRecording is true. Stop runs
 * RecordTrack, which calls stopRec off the UI thread behind a progress dialog. The pitch field is
 * shared: it is the playback rate, and it is the rate handed to the WAV writer when the record
 * radio button is checked at stop.
 */
package de.ixvavan.soundeditorlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SoundRecorder extends Activity implements OnClickListener {

	/**
	 * Replaced by a new track on each playback; before the first playback it is null, so the
	 * getPlayState calls that stop it throw, and their empty catches swallow that.
	 */
	private AudioTrack audioTrack;
	private TextView recNameField;
	private TextView statusView;
	private TextView timerView;
	private ImageView recStatusView;
	private Button editButton;
	private Button startButton;
	private Button stopButton;
	private Button playSoundButton;
	private Button stopSoundButton;
	private Button pitchResetButton;
	private SeekBar pitchBar;
	private RadioButton recordRadioButton;
	private RadioButton playRadioButton;
	private TextView pitchView;
	private Animation recordAnimationIn;
	private Animation recordAnimationOut;
	/**
	 * Gates the timer runnable and the icon animation loop, which both end once this turns false.
	 */
	private boolean isRecording = false;
	private SaveWAVFile saveWav;
	private MediaRecorder mRec;
	private File audioFile = null;
	private String path;
	private String filename = "";
	private Handler timeIntervall = new Handler();
	private Handler timeHandler = new Handler();
	/**
	 * Elapsed recording time shown by setTime, reset to zero when Start is pressed.
	 */
	private int sec = 0;
	private int min = 0;
	/**
	 * Stays -1 until a format is chosen in the dialog; stopRec's switch has no case for -1 and
	 * does nothing.
	 */
	private int mode = -1;
	private final static int THREEGP_SELECTED = 0;
	private final static int WAV_SELECTED = 2;
	private Thread stopAnimationThread = null;
	private String pitchViewText = "WAV-Pitch";
	/**
	 * Always 21050 plus the seek bar's progress, in Hz.
	 */
	private int pitch = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soundrecorder_layout);
		init();
		String[] folders = getResources().getStringArray(R.array.grouplist_array);
		// Relative to the external storage root; it ends with "/" so the file name can be appended
		// directly.
		path = "/omdsoundeditor/sounds/" + folders[0].toString() + "/";
		saveWav = new SaveWAVFile();
		AdView adview = (AdView) findViewById(R.id.recorder_adview);
		AdRequest adRequest = new AdRequest();
		adview.loadAd(adRequest);
	}

	private void init() {
		startButton = (Button) findViewById(R.id.start);
		startButton.setOnClickListener(this);
		stopButton = (Button) findViewById(R.id.stop);
		stopButton.setOnClickListener(this);
		playSoundButton = (Button) findViewById(R.id.play_sound_button);
		playSoundButton.setOnClickListener(this);
		stopSoundButton = (Button) findViewById(R.id.stop_sound_button);
		stopSoundButton.setOnClickListener(this);
		recordRadioButton = (RadioButton) findViewById(R.id.record_pitch_button);
		playRadioButton = (RadioButton) findViewById(R.id.play_pitch_button);
		pitchResetButton = (Button) findViewById(R.id.pitchbar_reset_button);
		pitchResetButton.setOnClickListener(this);
		timerView = (TextView) findViewById(R.id.timer);
		statusView = (TextView) findViewById(R.id.rec_status);
		recStatusView = (ImageView) findViewById(R.id.rec_status_imageview);
		recNameField = (TextView) findViewById(R.id.rectitle_name);
		pitchView = (TextView) findViewById(R.id.soundrecorder_pitchview);
		pitchBar = (SeekBar) findViewById(R.id.soundrecorder_pitch_bar);
		pitchBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// For example, progress 0 gives 21050 and progress 1000 gives 22050.
				pitch = 21050 + progress;
				pitchView.setText(pitchViewText + ":" + pitch);
			}
		});
		// Until the bar is moved, pitch is the rate of the bar's starting place.
		pitch = 21050 + pitchBar.getProgress();
	}

	@Override
	public void onClick(View v) {
		// Only the timer and the flag are set here; recording itself begins in the dialog's OK
		// handler.
		if (v == startButton) {
			sec = 0;
			min = 0;
			isRecording = true;
			statusView.setText(getString(R.string.statusview_startrec_text));
			setFileNameDialog();
		}
		if (v == stopButton) {
			// If no recording has started, recordAnimationIn is still null and its cancel throws;
			// the empty catch ends the block after the status text and isRecording have already
			// been set.
			try {
				RecordTrack rt = new RecordTrack();
				rt.execute();
				statusView.setText(getString(R.string.statusview_stoprec_text));
				isRecording = false;
				recordAnimationIn.cancel();
				recordAnimationIn.reset();
				recordAnimationOut.cancel();
				recordAnimationOut.reset();
			} catch (Exception e) {}
		}
		if (v == playSoundButton) {
			// Playback needs the play radio button checked, a name set by the dialog, and WAV as
			// the last chosen format.
			if (playRadioButton.isChecked() && filename != "" && mode == WAV_SELECTED) {
				try {
					// Built from the same storage root, folder and name that were given to the WAV
					// writer.
					String fileName = Environment.getExternalStorageDirectory() + path + filename + ".wav";
					playAudioSound playSound = new playAudioSound(fileName, pitch);
					playSound.execute();
				} catch (Exception e) {
					Toast.makeText(this, R.string.pitchbar_play_error_message, Toast.LENGTH_SHORT).show();
				}
			}	
		}
		if (v == stopSoundButton) {
			try {
				if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					audioTrack.stop();
				}
			} catch (Exception e) {}
		}
		if (v == pitchResetButton) {
			// Through the listener above, this sets pitch to 21050 + 23050 = 44100.
			pitchBar.setProgress(23050);
		}
	}
	
	/**
	 * Runs playLongFile on a worker thread, because its stream writes block until the audio is
	 * queued; an IOException is only logged.
	 */
	private class playAudioSound extends AsyncTask<Void, Void, Void> {

		String mFilePath;
		int sampleRate;
		
		public playAudioSound(String filePath, int rate) {
			mFilePath = filePath;
			sampleRate = rate;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				playLongFile(mFilePath, sampleRate);
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("sound", "Problem");
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}		
	}
	
	private void playLongFile(String filePath, int sampleRate) throws IOException {
		
		// The track is built for 44100 Hz stereo 16-bit data with the smallest buffer the device
		// allows.
		int mediaSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, mediaSize, AudioTrack.MODE_STREAM);
		// Changing the playback rate resamples the same bytes, so 22050 plays at half speed and
		// lower pitch, and 44100 plays at the built rate.
		audioTrack.setPlaybackRate(sampleRate);
		// The file is read and written in chunks of 512 KiB.
		int count = 512 * 1024;
		
		File file = new File(filePath);
		byte[] byteData = new byte[count];
		FileInputStream in = null;
		
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if(in != null) {
			int bytesread = 0, ret = 0;
			// The loop's end is taken from the file's length at open time, cast to int.
			int size = (int) file.length();
			audioTrack.play();
			// The loop ends when the file's length has been written or read returns -1, whichever
			// comes first. The file and the track are let go also when a read fails.
			try {
				while (bytesread < size) {
					ret = in.read(byteData, 0, count);
					if (ret != -1) {
						audioTrack.write(byteData, 0, ret);
						bytesread += ret;
					} else break;
				}
			} finally {
				in.close();
				audioTrack.stop();
				audioTrack.release();
			}
		} else {
			// The file could not be opened, so the unplayed track is released at once.
			audioTrack.release();
		}
	}

	private void recThreeGP() {
		File soundFile = Environment.getExternalStorageDirectory();
		// The file goes under the external storage root, in the folder chosen in onCreate, named
		// after the dialog's input plus ".3gp".
		File dir = new File(soundFile + path);
		try {
			audioFile = new File(dir.getPath(), filename + ".3gp");
		} catch (Exception e) {
			return;
		}
		mRec = new MediaRecorder();
		// MediaRecorder needs source, then output format, then encoder and output file, all before
		// prepare and start.
		mRec.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRec.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRec.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRec.setOutputFile(audioFile.getPath());
		try {
			mRec.prepare();
			mRec.start();
			// The icon and timer start only after the recorder has started.
			setAnimationFadeIn();
			updateTime();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Nothing records: the recorder is let go and the screen says so.
			mRec.release();
			mRec = null;
			isRecording = false;
			statusView.setText(getString(R.string.recstatus_default_text));
			Toast.makeText(this, R.string.save_failed_frequency, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called from RecordTrack's worker thread, so it touches no views, only the recorder and the
	 * WAV writer.
	 */
	private void stopRec() {
		switch (mode) {
		case THREEGP_SELECTED:
			if (mRec != null) {
				try {
					mRec.stop();
					mRec.release();
					mRec = null;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			break;
		case WAV_SELECTED:
			// With the record radio button checked, the WAV file is written with the seek bar's
			// rate instead of the writer's current rate.
			if (recordRadioButton.isChecked()) {
				saveWav.setRecSelectedStatus(true);
				saveWav.setSamplerate(pitch);
			}
			try {
				saveWav.stopRecording();
				isRecording = false;
			} catch (Exception ex) {
				ex.getStackTrace();
			}
			break;
		}
	}

	/**
	 * The dialog stays open on a name with a space or an empty name; only a valid name with a
	 * checked format dismisses it.
	 */
	private void setFileNameDialog() {
		final Dialog fileNameDialog = new Dialog(SoundRecorder.this);
		fileNameDialog.setContentView(R.layout.sound_chooser_dialog);
		fileNameDialog.setTitle(getString(R.string.filenamedialog_title));

		final RadioGroup soundRadioGroup = (RadioGroup) fileNameDialog.findViewById(R.id.sound_radio_group);
		final EditText fileNameInputView = (EditText) fileNameDialog.findViewById(R.id.filename_input_view);
		Button okButton = (Button) fileNameDialog.findViewById(R.id.posButton);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The group's first child is taken as the 3GP choice and its second as the WAV
				// choice.
				int threeGPId = soundRadioGroup.getChildAt(0).getId();
				int wavId = soundRadioGroup.getChildAt(1).getId();
				// Returns -1 when no radio button is checked; then neither branch below runs,
				// filename is still set, and the dialog stays open.
				int selectedButtonId = soundRadioGroup.getCheckedRadioButtonId();
				String fileNameInput = fileNameInputView.getText().toString();
				
				if (fileNameInput.contains(" ")) {
					Dialog wrongInputWarning = getWrongInputDialog();
					wrongInputWarning.show();
				} else if (!fileNameInput.equals("")) {
					filename = fileNameInput;
					if (selectedButtonId == threeGPId) {
						mode = THREEGP_SELECTED;
						fileNameDialog.dismiss();
						recThreeGP();
						recNameField.setText(filename);
					} else if (selectedButtonId == wavId) {
						try {
							mode = WAV_SELECTED;
							fileNameDialog.dismiss();
							// The writer gets the full path without an extension.
							saveWav.setFileName(Environment.getExternalStorageDirectory() + path + filename);
							saveWav.startRecording();
							setAnimationFadeIn();
							updateTime();
							recNameField.setText(filename);
						} catch (Exception e) {
							isRecording = false;
							statusView.setText(getString(R.string.recstatus_default_text));
							Toast.makeText(SoundRecorder.this, R.string.save_failed_frequency, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(SoundRecorder.this, getString(R.string.no_title_warning), Toast.LENGTH_SHORT).show();
				}
			}
		});
		Button cancelButton = (Button) fileNameDialog.findViewById(R.id.negButton);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fileNameDialog.dismiss();
			}
		});
		fileNameDialog.show();
	}
	
	private Dialog getWrongInputDialog() {
		AlertDialog.Builder wrongDialogBuilder = new AlertDialog.Builder(this);
		wrongDialogBuilder.setTitle(R.string.whitespace_warning);
		wrongDialogBuilder.setPositiveButton(R.string.positivebutton_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return wrongDialogBuilder.create();
	}

	private void setRecordSign() {
		ImageView recStatusView = (ImageView) findViewById(R.id.rec_status_imageview);
		recStatusView.setImageResource(R.drawable.record_sign);
		recStatusView.invalidate();
	}

	/**
	 * Both animations are reloaded on each call, so an earlier recording's listeners are not
	 * reused.
	 */
	private void setAnimationFadeIn() {
		recordAnimationIn = AnimationUtils.loadAnimation(this, R.anim.record_fade_out);
		recStatusView.startAnimation(recordAnimationIn);
		recordAnimationOut = AnimationUtils.loadAnimation(this, R.anim.record_fade_in);
		// The two animations chain: when the first ends the second starts, and when the second
		// ends the first restarts only while recording, so stopping ends the loop after the
		// current pass.
		recordAnimationIn.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				recStatusView.startAnimation(recordAnimationOut);
				recordAnimationOut.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						if (isRecording) {
							recStatusView.startAnimation(recordAnimationIn);
						}
					}
				});
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
	}

	/**
	 * Shows the current value and then counts up, so the first call shows 0:00; for example, sec 9
	 * shows m:09 and becomes 10, and after 59 is shown sec reaches 60 and rolls over to the next
	 * minute.
	 */
	public void setTime() {
		if (isRecording) {
			if (sec <= 9) {
				timerView.setText(min + ":" + "0" + sec);
				sec++;
			} else if (sec >= 10) {
				timerView.setText(min + ":" + sec);
				sec++;
			}
			if (sec > 59) {
				min++;
				sec = 0;
			}
		}
	}

	private void updateTime() {
		// The runnable posts itself again each second and stops posting once isRecording is false.
		Runnable recTime = new Runnable() {
			@Override
			public void run() {
				if (isRecording) {
					setTime();
					timeHandler.postDelayed(this, 1000);
				}
			}
		};
		// The first tick runs after 20 ms, so 0:00 appears almost at once.
		timeHandler.postDelayed(recTime, 20);
	}

	/**
	 * This only resets the MediaRecorder used for 3GP; onDestroy releases it. A WAV recording is
	 * not touched here.
	 */
	private void stopSuddenly() {
		if (mRec != null) {
			try {
				mRec.reset();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// A 3GP recording in progress is reset before leaving, and any playback is stopped.
		stopSuddenly();
		try {
			if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				audioTrack.stop();
			}
		} catch (Exception e) {}
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// Recording and playback stop whenever the activity leaves the foreground.
		stopSuddenly();
		try {
			if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				audioTrack.stop();
			}
		} catch (Exception e) {}
		super.onPause();
	}

	@Override
	protected void onStop() {
		stopSuddenly();
		try {
			if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				audioTrack.stop();
			}
		} catch (Exception e) {}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Releasing frees the recorder's native resources; the field is cleared so later checks
		// see no recorder.
		if (mRec != null) {
			mRec.release();
			mRec = null;
		}
		super.onDestroy();
	}

	/**
	 * Stops the recording behind a progress dialog, so the dialog shows on the UI thread while
	 * stopRec runs on a worker thread.
	 */
	private class RecordTrack extends AsyncTask<Void, Void, String> {
		private ProgressDialog dialog;
		String dialogTitle = getString(R.string.progress_dialog_title);;
		String dialogMessage = getString(R.string.progress_dialog_text);

		public RecordTrack() {}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(SoundRecorder.this, dialogTitle, dialogMessage);
		}

		@Override
		protected String doInBackground(Void... params) {
			stopRec();
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// Restores the writer's default rate and clears its record flag, so the next recording
			// starts at 44100 Hz unless the record radio button is checked again at stop.
			saveWav.setSamplerate(44100);
			saveWav.setRecSelectedStatus(false);
		}
	}
}
