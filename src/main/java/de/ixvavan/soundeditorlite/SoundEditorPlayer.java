/*
 * Plays one sound file, whose path arrives in the intent extra "FILE_PATH", and lets the user mark
 * a section of it with a two-thumbed bar to preview or save as a cut. The start button runs
 * playSound, which prepares the shared soundPlayer and formats its length, then starts two handler
 * loops (updateSoundProgress and updateTime) that repost themselves every 100 ms while playback
 * runs. Thumb moves go through setTimeToView, which stores startPoint and endPoint in seconds and
 * shows them as text. The PreviewFile and SaveFile tasks hand those points to CutAndSave on a
 * worker thread; a preview is written to a fixed sampletest file in soundsPath and then played by
 * a separate samplePlayer. The isPause and isStop flags, set by the transport buttons, decide
 * whether start resumes or re-prepares and whether thumb values are accepted.
 */
package de.ixvavan.soundeditorlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import de.ixvavan.guielementslite.DoubleThumbedSeekBar;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The activity is its own click listener for the transport and thumb buttons; the three sample
 * buttons get their own anonymous listeners instead.
 */
public class SoundEditorPlayer extends Activity implements View.OnClickListener {

	/**
	 * Position bar in milliseconds: updateSoundProgress sets its maximum to the player's duration,
	 * so its progress can be passed straight to seekTo.
	 */
	private SeekBar soundSeekBar;

	private TextView titleView;
	private TextView fileLengthView;

	private Button startButton;
	private Button pauseButton;
	private Button stopButton;
	private Button seekForwardButton;
	private Button seekBackwardsButton;

	private Button thumbOnePlusButton;
	private Button thumbOneMinusButton;
	private Button thumbTwoPlusButton;
	private Button thumbTwoMinusButton;

	private Button samplePlayButton;
	private Button sampleSaveButton;
	private Button sampleStopButton;

	private EditText thumbOneValueField;
	private EditText thumbTwoValueField;

	private DoubleThumbedSeekBar doubleSeekBar;
	private CheckBox editSoundCheckbox;

	/**
	 * Drives the updateSoundProgress loop; onDestroy clears its queue before the players are
	 * released.
	 */
	private Handler soundPositionHandler = new Handler();
	/**
	 * Full path of the source file, read in onCreate and used both to play and as the source of
	 * every cut.
	 */
	private String path = "";
	private String fileName;
	/**
	 * isPause stays true from pause until the next start or stop. isStop is set only by the stop
	 * button and cleared by start or pause.
	 */
	private boolean isPause = false;

	/**
	 * Created once in initViews and reused: stopSound and a fresh playSound reset it rather than
	 * making a new one, and onDestroy releases it.
	 */
	private MediaPlayer soundPlayer;
	/**
	 * Null whenever no preview player exists; the stop button and a failed preview set it back to
	 * null.
	 */
	private MediaPlayer samplePlayer;
	/**
	 * Length of the file as "mm:ss", set by playSound and appended after the current time by
	 * setTime.
	 */
	private String totalDuration;
	/**
	 * Drives the updateTime loop that refreshes the time label.
	 */
	private Handler timeHandler = new Handler();
	private boolean isStop = false;

	/**
	 * Section bounds in seconds as given by the double seek bar; setTimeToView sets both to 0
	 * first and only then may accept new values, so a refused update leaves 0 to 0.
	 */
	private double startPoint = 0.0;
	private double endPoint = 0.0;
	/** Previews and cuts go where the recorder, the list and the main screen keep the sounds. */
	private String soundsPath = Environment.getExternalStorageDirectory() + "/omdsoundeditor/sounds/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.soundeditorplayer_layout);

		// Bundle Data from Intent
		Intent pathIntent = getIntent();
		// getExtras() is read without a null check, so the starting intent must carry the
		// FILE_PATH extra.
		this.path = pathIntent.getExtras().getString("FILE_PATH");

		// The last "/" segment is the file name, e.g. "/sdcard/music/a.wav" gives "a.wav".
		String pathParts[] = this.path.split("/");

		// Set Filename
		this.fileName = pathParts[pathParts.length - 1];

		initViews();
		// The ending keeps its dot, e.g. "a.wav" gives ".wav"; the comparisons below are case
		// sensitive, so ".MP3" matches neither branch.
		int endingPos = this.fileName.lastIndexOf(".");
		String ending = this.fileName.substring(endingPos);

		Log.d("sound", "Ending:" + ending);

		// An mp3 file gets a dialog whose only button closes the activity; a midi file keeps
		// playback but has its whole edit section, checkbox included, turned off.
		if (ending.equals(".mp3")) {
			Dialog mp3LicenseWarning = getMP3LicenseWarningDialog();
			mp3LicenseWarning.show();
		} else if (ending.equals(".mid")) {
			this.disableEditSection(true);
		}

		AdView adview = (AdView) findViewById(R.id.player_adview);
		AdRequest adRequest = new AdRequest();
		adview.loadAd(adRequest);

	}

	private void initViews() {

		// Create Objects
		soundPlayer = new MediaPlayer();
		titleView = (TextView) this.findViewById(R.id.soundtitle_title_view);
		// Set Title
		titleView.setText(fileName);

		fileLengthView = (TextView) this
				.findViewById(R.id.soundfile_length_view);

		// Start Button
		startButton = (Button) this
				.findViewById(R.id.soundeditorplayer_startbutton);
		startButton.setOnClickListener(this);

		// Pause Button
		pauseButton = (Button) this
				.findViewById(R.id.soundeditorplayer_pausebutton);
		pauseButton.setOnClickListener(this);

		// Stop Button
		stopButton = (Button) this
				.findViewById(R.id.soundeditorplayer_stopbutton);
		stopButton.setOnClickListener(this);

		// Seek Forward Button, repeats the search while the button is held down
		seekForwardButton = (Button) this
				.findViewById(R.id.soundeditorplayer_seekforwardbutton);
		seekForwardButton.setOnClickListener(this);
		// Holding the button repeats a 400 ms search: ACTION_DOWN schedules the runnable after 200
		// ms and it then reposts itself every 200 ms until ACTION_UP removes it. Returning false
		// lets the click still fire, so a short tap also gives the 1000 ms jump from onClick.
		seekForwardButton.setOnTouchListener(new View.OnTouchListener() {

			private Handler seekForwardHandler;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					// A non-null handler means a repeat is already running, so a second
					// ACTION_DOWN is consumed instead of starting a second loop.
					if (seekForwardHandler == null) {
						seekForwardHandler = new Handler();
						seekForwardHandler.postDelayed(
								this.seekForwardRunnable, 200);
					} else {
						return true;
					}
					break;
				case MotionEvent.ACTION_UP:

					if (seekForwardHandler != null) {
						seekForwardHandler
								.removeCallbacks(this.seekForwardRunnable);
						seekForwardHandler = null;
					} else {
						return true;
					}
					break;
				}
				return false;
			}

			// The runnable reposts even while nothing plays, so the loop only ends on ACTION_UP;
			// it just skips the seek when the player is idle.
			private Runnable seekForwardRunnable = new Runnable() {

				@Override
				public void run() {
					if (soundPlayer.isPlaying()) {
						searchSoundForward();
					}
					seekForwardHandler.postDelayed(this, 200);

				}
			};

		});

		// Seek Backwards Button
		seekBackwardsButton = (Button) this
				.findViewById(R.id.soundeditorplayer_seekbackwardsbutton);
		seekBackwardsButton.setOnClickListener(this);
		// Same press-and-hold pattern as the forward button, repeating a 400 ms backward search
		// every 200 ms while held.
		seekBackwardsButton.setOnTouchListener(new View.OnTouchListener() {
			private Handler seekBackwardsHandler;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					if (seekBackwardsHandler == null) {
						seekBackwardsHandler = new Handler();
						seekBackwardsHandler.postDelayed(
								this.seekBackwardsRunnable, 200);
					} else {
						return true;
					}

					break;
				case MotionEvent.ACTION_UP:

					if (seekBackwardsHandler != null) {
						seekBackwardsHandler
								.removeCallbacks(this.seekBackwardsRunnable);
						seekBackwardsHandler = null;
					} else {
						return true;
					}

					break;
				}
				return false;
			}

			private Runnable seekBackwardsRunnable = new Runnable() {

				@Override
				public void run() {
					if (soundPlayer.isPlaying()) {
						searchSoundBackward();
					}
					seekBackwardsHandler.postDelayed(this, 200);

				}
			};

		});

		// New Seek Bar
		soundSeekBar = (SeekBar) this.findViewById(R.id.soundeditor_seekbar);
		// Every touch event seeks the player to the bar's progress while playing; returning false
		// leaves the bar to move its thumb itself. Any exception is turned into a toast.
		soundSeekBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				try {
					seekSoundOnTouchEvent(view);
				} catch (Exception e) {
					Toast.makeText(SoundEditorPlayer.this,
							"Fehler 164, bitte Informieren Sie den Entwickler",
							Toast.LENGTH_SHORT).show();
				}

				return false;
			}

		});

		// Enable Edit Section Checkbox
		editSoundCheckbox = (CheckBox) this
				.findViewById(R.id.enable_edit_checkbox);
		// Unchecking turns the edit controls off; checking turns them on and also calls
		// preparePlayer.
		editSoundCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button,
					boolean isChecked) {
				if (isChecked == false) {
					disableEditSection();
				}

				if (isChecked == true) {
					enableEditSection();
				}
			}

		});

		// An alpha of 200 out of 255 makes the background partly see-through; the same value is
		// used for every control below.
		editSoundCheckbox.getBackground().setAlpha(200);

		// Thumb One Plus Button
		thumbOnePlusButton = (Button) this.findViewById(R.id.thumbone_plus);
		thumbOnePlusButton.setOnClickListener(this);
		// Holding repeats thumbOneForwardAction every 200 ms, which passes 0.1 to the bar; a short
		// tap goes through onClick to thumbOneForward, which passes 0.01.
		thumbOnePlusButton.setOnTouchListener(new View.OnTouchListener() {

			private Handler seekForwardActionHandlerOne;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					if (seekForwardActionHandlerOne == null) {
						seekForwardActionHandlerOne = new Handler();
						seekForwardActionHandlerOne.postDelayed(
								this.seekForwardActionRunnableOne, 200);
					} else {
						return true;
					}

					break;
				case MotionEvent.ACTION_UP:

					if (seekForwardActionHandlerOne != null) {
						seekForwardActionHandlerOne
								.removeCallbacks(this.seekForwardActionRunnableOne);
						seekForwardActionHandlerOne = null;
					} else {
						return true;
					}

					break;
				}
				return false;
			}

			private Runnable seekForwardActionRunnableOne = new Runnable() {

				@Override
				public void run() {
					thumbOneForwardAction();
					seekForwardActionHandlerOne.postDelayed(this, 200);
				}
			};

		});

		// Thumb One Minus Button
		thumbOneMinusButton = (Button) this.findViewById(R.id.thumbone_minus);
		thumbOneMinusButton.setOnClickListener(this);
		// Same pattern for thumb one downward: a tap passes -0.01 via onClick, holding passes -0.1
		// every 200 ms.
		thumbOneMinusButton.setOnTouchListener(new View.OnTouchListener() {

			private Handler seekBackwardActionHandlerOne;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					if (seekBackwardActionHandlerOne == null) {
						seekBackwardActionHandlerOne = new Handler();
						seekBackwardActionHandlerOne.postDelayed(
								this.seekBackwardsActionRunnableOne, 200);
					} else {
						return true;
					}

					break;
				case MotionEvent.ACTION_UP:

					if (seekBackwardActionHandlerOne != null) {
						seekBackwardActionHandlerOne
								.removeCallbacks(this.seekBackwardsActionRunnableOne);
						seekBackwardActionHandlerOne = null;
					} else {
						return true;
					}

					break;
				}
				return false;
			}

			private Runnable seekBackwardsActionRunnableOne = new Runnable() {

				@Override
				public void run() {
					thumbOneBackwardsAction();
					seekBackwardActionHandlerOne.postDelayed(this, 200);
				}
			};

		});

		// Thumb Two Plus Button
		thumbTwoPlusButton = (Button) this.findViewById(R.id.thumbtwo_plus);
		thumbTwoPlusButton.setOnClickListener(this);
		// Same pattern for thumb two upward: 0.01 on a tap, 0.1 every 200 ms while held.
		thumbTwoPlusButton.setOnTouchListener(new View.OnTouchListener() {

			private Handler seekForwardActionHandlerTwo;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					if (seekForwardActionHandlerTwo == null) {
						seekForwardActionHandlerTwo = new Handler();
						seekForwardActionHandlerTwo.postDelayed(
								this.seekForwardActionRunnableTwo, 200);
					} else {
						return true;
					}

					break;
				case MotionEvent.ACTION_UP:
					if (seekForwardActionHandlerTwo != null) {
						seekForwardActionHandlerTwo
								.removeCallbacks(this.seekForwardActionRunnableTwo);
						seekForwardActionHandlerTwo = null;
					} else {
						return true;
					}

					break;
				}

				return false;
			}

			private Runnable seekForwardActionRunnableTwo = new Runnable() {

				@Override
				public void run() {
					thumbTwoForwardAction();
					seekForwardActionHandlerTwo.postDelayed(this, 200);

				}
			};

		});

		// Thumb Two Minus Button
		thumbTwoMinusButton = (Button) this.findViewById(R.id.thumbtwo_minus);
		thumbTwoMinusButton.setOnClickListener(this);
		// Same pattern for thumb two downward: -0.01 on a tap, -0.1 every 200 ms while held.
		thumbTwoMinusButton.setOnTouchListener(new View.OnTouchListener() {

			private Handler seekBackwardActionHandlerTwo;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					if (seekBackwardActionHandlerTwo == null) {
						seekBackwardActionHandlerTwo = new Handler();
						seekBackwardActionHandlerTwo.postDelayed(
								this.seekBackwardsActionRunnableTwo, 200);
					} else {
						return true;
					}

					break;
				case MotionEvent.ACTION_UP:

					if (seekBackwardActionHandlerTwo != null) {
						seekBackwardActionHandlerTwo
								.removeCallbacks(this.seekBackwardsActionRunnableTwo);
						seekBackwardActionHandlerTwo = null;
					} else {
						return true;
					}

					break;
				}
				return false;
			}

			private Runnable seekBackwardsActionRunnableTwo = new Runnable() {

				@Override
				public void run() {
					thumbTwoBackwardsAction();
					seekBackwardActionHandlerTwo.postDelayed(this, 200);
					
				}
			};

		});

		// Seek Bar View
		thumbOneValueField = (EditText) this
				.findViewById(R.id.thumb_one_value_field);
		thumbTwoValueField = (EditText) this
				.findViewById(R.id.thumb_two_value_field);

		thumbTwoValueField.getBackground().setAlpha(200);

		doubleSeekBar = (DoubleThumbedSeekBar) this
				.findViewById(R.id.doubleseekbar);
		// Every move of either thumb goes through setTimeToView, which decides whether the new
		// bounds are kept.
		doubleSeekBar
				.setSeekBarChangeListener(new DoubleThumbedSeekBar.SeekBarChangeListener() {

					@Override
					public void SeekBarValueChanged(double Thumb1Value,
							double Thumb2Value) {
						try {
							setTimeToView(Thumb1Value, Thumb2Value);
						} catch (Exception e) {
							Toast.makeText(
									SoundEditorPlayer.this,
									"Fehler 219, bitte Informieren Sie den Entwickler",
									Toast.LENGTH_SHORT).show();
						}

					}

				});

		// Sampler Play Button
		samplePlayButton = (Button) findViewById(R.id.sample_play_button);
		// The preview uses the bounds as they stand at the click; while setTimeToView refuses them
		// these are 0 and 0.
		samplePlayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					PreviewFile pr = new PreviewFile(startPoint, endPoint);
					pr.execute();
				} catch (Exception ex) {
					Toast.makeText(
							SoundEditorPlayer.this,
							"Fehler 247 bei der Vorschau, bitte Informieren Sie den Entwickler",
							Toast.LENGTH_SHORT).show();
					ex.printStackTrace();
				}

			}
		});

		// Sampler Save Button
		sampleSaveButton = (Button) findViewById(R.id.sample_save_button);
		sampleSaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					saveSampleTrack();
				} catch (Exception e) {
					Toast.makeText(
							SoundEditorPlayer.this,
							"Fehler 258 beim Speichern, bitte Informieren Sie den Entwickler",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Sampler Stop Button
		sampleStopButton = (Button) findViewById(R.id.sample_stop_button);
		// Releasing and nulling the player lets the next preview build a fresh one; a second click
		// does nothing.
		sampleStopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (samplePlayer != null) {
					samplePlayer.stop();
					samplePlayer.reset();
					samplePlayer.release();
					samplePlayer = null;
				}
			}
		});

		sampleStopButton.getBackground().setAlpha(200);
		sampleSaveButton.getBackground().setAlpha(200);
		samplePlayButton.getBackground().setAlpha(200);

		thumbOneValueField.getBackground().setAlpha(200);

		thumbTwoMinusButton.getBackground().setAlpha(200);
		thumbTwoPlusButton.getBackground().setAlpha(200);
		thumbOneMinusButton.getBackground().setAlpha(200);
		thumbOnePlusButton.getBackground().setAlpha(200);

		seekBackwardsButton.getBackground().setAlpha(200);
		seekForwardButton.getBackground().setAlpha(200);
		stopButton.getBackground().setAlpha(200);
		pauseButton.getBackground().setAlpha(200);
		fileLengthView.getBackground().setAlpha(200);
		titleView.getBackground().setAlpha(200);
		startButton.getBackground().setAlpha(200);

	}

	@Override
	public void onClick(View v) {

		// Start is ignored while already playing; it begins the progress loop once, and that loop
		// then keeps itself going.
		if (v == startButton && soundPlayer.isPlaying() == false) {
			playSound();
			updateSoundProgress();
			isStop = false;
		}
		if (v == pauseButton) {
			pauseSound();
			isStop = false;
		}
		// isStop is set only here, which makes setTimeToView refuse thumb values until start or
		// pause clears it.
		if (v == stopButton) {
			stopSound();
			isStop = true;
		}
		if (v == seekForwardButton) {
			seekSoundForward();
		}
		if (v == seekBackwardsButton) {
			seekSoundBackward();
		}
		if (v == thumbOnePlusButton) {
			thumbOneForward();
		}
		if (v == thumbOneMinusButton) {
			thumbOneBackwards();
		}
		if (v == thumbTwoPlusButton) {
			thumbTwoForward();
		}
		if (v == thumbTwoMinusButton) {
			thumbTwoBackwards();
		}

	}

	/**
	 * Keeps the new bounds only while playing, paused or not stopped; right after the stop button
	 * both stay 0 and the fields keep their old text. Example: thumbs at 1.5 and 4.25 give 1500
	 * and 4250 ms, shown as "00:01:500" and "00:04:250".
	 */
	private void setTimeToView(double thumb1Value, double thumb2Value) {
		this.startPoint = 0.0;
		this.endPoint = 0.0;
		if (soundPlayer.isPlaying() || isPause || !isStop) {
			// Zurücksetzen alter Daten
			thumbOneValueField.setText("");
			thumbTwoValueField.setText("");

			// Anpassen der View Zeiten;
			long startPointViewText = (long) (thumb1Value * 1000);
			long endPointViewText = (long) (thumb2Value * 1000);

			this.startPoint = thumb1Value;
			this.endPoint = thumb2Value;

			Date resultDate = new Date(startPointViewText);
			// The pattern shows only the minutes within the hour, so positions of 60 minutes or
			// more wrap, e.g. 3725 s shows as "02:05:000". Durations are read in UTC, so that no
			// time zone shifts them.
			DateFormat formatter = new SimpleDateFormat("mm:ss:SSS");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			String formatted = formatter.format(resultDate);
			thumbOneValueField.setText(formatted);

			Date resultDate2 = new Date(endPointViewText);
			DateFormat formatter2 = new SimpleDateFormat("mm:ss:SSS");
			formatter2.setTimeZone(TimeZone.getTimeZone("UTC"));
			String formatted2 = formatter2.format(resultDate2);
			thumbTwoValueField.setText(formatted2);

		}

	}

	/**
	 * The thumb value in seconds is scaled to ms to compare with the duration, e.g. a thumb at
	 * 12.3 gives 12300, below a 15000 ms file, so the move goes ahead.
	 */
	private void thumbOneForward() {

		double currentPos = doubleSeekBar.getThumb1Position() * 1000;
		double totalDuration = soundPlayer.getDuration();

		if (currentPos < totalDuration) {
			try {
				doubleSeekBar.setThumb1Position(0.01);
				double thumbOne = doubleSeekBar.getThumb1Position();
				double thumbTwo = doubleSeekBar.getThumb2Position();

				setTimeToView(thumbOne, thumbTwo);
			} catch (Exception e) {
				Toast.makeText(this,
						"Fehler 364, bitte Informieren Sie den Entwickler",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Variant used while the plus button is held, passing 0.1 instead of 0.01.
	 */
	private void thumbOneForwardAction() {

		double currentPos = doubleSeekBar.getThumb1Position() * 1000;
		double totalDuration = soundPlayer.getDuration();

		if (currentPos < totalDuration) {
			try {
				doubleSeekBar.setThumb1Position(0.1);
				double thumbOne = doubleSeekBar.getThumb1Position();
				double thumbTwo = doubleSeekBar.getThumb2Position();

				setTimeToView(thumbOne, thumbTwo);
			} catch (Exception e) {
				Toast.makeText(this,
						"Fehler 364, bitte Informieren Sie den Entwickler",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Moves thumb one down only while it is above 0.
	 */
	private void thumbOneBackwards() {

		double currentPos = doubleSeekBar.getThumb1Position() * 1000;

		if (currentPos > 0) {
			try {
				doubleSeekBar.setThumb1Position(-0.01);
				double thumbOne = doubleSeekBar.getThumb1Position();
				double thumbTwo = doubleSeekBar.getThumb2Position();
				setTimeToView(thumbOne, thumbTwo);
			} catch (Exception e) {
				Toast.makeText(this,
						"Fehler 396, bitte Informieren Sie den Entwickler",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Variant used while the minus button is held, passing -0.1.
	 */
	private void thumbOneBackwardsAction() {

		double currentPos = doubleSeekBar.getThumb1Position() * 1000;

		if (currentPos > 0) {
			try {
				doubleSeekBar.setThumb1Position(-0.1);
				double thumbOne = doubleSeekBar.getThumb1Position();
				double thumbTwo = doubleSeekBar.getThumb2Position();
				setTimeToView(thumbOne, thumbTwo);
			} catch (Exception e) {
				Toast.makeText(this,
						"Fehler 396, bitte Informieren Sie den Entwickler",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Same duration check as thumbOneForward, applied to thumb two.
	 */
	private void thumbTwoForward() {
		double currentPos = doubleSeekBar.getThumb2Position() * 1000;
		double totalDuration = soundPlayer.getDuration();

		if (currentPos < totalDuration) {
			try {
				doubleSeekBar.setThumb2Position(0.01);
				double thumbOne = doubleSeekBar.getThumb1Position();
				double thumbTwo = doubleSeekBar.getThumb2Position();
				setTimeToView(thumbOne, thumbTwo);
			} catch (Exception e) {
				Toast.makeText(this,
						"Fehler 411, bitte Informieren Sie den Entwickler",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Held variant for thumb two, passing 0.1.
	 */
	private void thumbTwoForwardAction() {
		double currentPos = doubleSeekBar.getThumb2Position() * 1000;
		double totalDuration = soundPlayer.getDuration();

		if (currentPos < totalDuration) {
			try {
				doubleSeekBar.setThumb2Position(0.1);
				double thumbOne = doubleSeekBar.getThumb1Position();
				double thumbTwo = doubleSeekBar.getThumb2Position();
				setTimeToView(thumbOne, thumbTwo);
			} catch (Exception e) {
				Toast.makeText(this,
						"Fehler 411, bitte Informieren Sie den Entwickler",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Compares the raw seconds with 0, which gives the same result as the ms comparison used for
	 * thumb one.
	 */
	private void thumbTwoBackwards() {

		if ((doubleSeekBar.getThumb2Position()) > 0) {
			try {
				doubleSeekBar.setThumb2Position(-0.01);
				double thumbOne = doubleSeekBar.getThumb1Position();
				double thumbTwo = doubleSeekBar.getThumb2Position();
				setTimeToView(thumbOne, thumbTwo);
			} catch (Exception e) {
				Toast.makeText(this,
						"Fehler 428, bitte Informieren Sie den Entwickler",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Held variant for thumb two, passing -0.1.
	 */
	private void thumbTwoBackwardsAction() {

		if ((doubleSeekBar.getThumb2Position()) > 0) {
			try {
				doubleSeekBar.setThumb2Position(-0.1);
				double thumbOne = doubleSeekBar.getThumb1Position();
				double thumbTwo = doubleSeekBar.getThumb2Position();
				setTimeToView(thumbOne, thumbTwo);
			} catch (Exception e) {
				Toast.makeText(this,
						"Fehler 428, bitte Informieren Sie den Entwickler",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Jumps 1000 ms only while playing and with more than 1000 ms left, e.g. at 9200 of 10000 ms
	 * only 800 remain, so nothing happens.
	 */
	private void seekSoundForward() {
		int progress = this.soundPlayer.getCurrentPosition();

		if (this.soundPlayer.isPlaying()) {
			int currentPos = this.soundPlayer.getCurrentPosition();
			int totalTime = this.soundPlayer.getDuration();

			if ((totalTime - currentPos) > 1000) {
				this.soundPlayer.seekTo(progress + 1000);
			}

		}
	}

	/**
	 * 400 ms step used by the held forward button, with the same remaining-time check.
	 */
	private void searchSoundForward() {
		int progress = this.soundPlayer.getCurrentPosition();

		if (this.soundPlayer.isPlaying()) {
			int currentPos = this.soundPlayer.getCurrentPosition();
			int totalTime = this.soundPlayer.getDuration();

			if ((totalTime - currentPos) > 400) {
				this.soundPlayer.seekTo(progress + 400);
			}

		}

	}

	/**
	 * Only jumps back when past 1000 ms, so the target is never below 0; at 700 ms nothing
	 * happens.
	 */
	private void seekSoundBackward() {
		int progress = this.soundPlayer.getCurrentPosition();

		if (this.soundPlayer.isPlaying()) {
			if (this.soundPlayer.getCurrentPosition() > 1000) {
				this.soundPlayer.seekTo(progress - 1000);
			}
		}
	}

	/**
	 * 400 ms step used by the held backward button.
	 */
	private void searchSoundBackward() {
		int progress = this.soundPlayer.getCurrentPosition();

		if (this.soundPlayer.isPlaying()) {
			if (this.soundPlayer.getCurrentPosition() > 400) {
				this.soundPlayer.seekTo(progress - 400);
			}
		}
	}

	/**
	 * The bar's progress is already in ms because its maximum is the player's duration.
	 */
	private void seekSoundOnTouchEvent(View v) {

		if (this.soundPlayer.isPlaying()) {
			soundSeekBar = (SeekBar) v;
			this.soundPlayer.seekTo(soundSeekBar.getProgress());
		}
	}

	/**
	 * Syncs the bar with the player and reposts itself after 100 ms while playing. When playback
	 * has ended without pause, the player is paused and the bar goes back to 0; when paused, the
	 * bar keeps the current position.
	 */
	private void updateSoundProgress() {
		if (null != this.soundPlayer) {
			// Progressbar auswählen
			soundSeekBar.setMax(this.soundPlayer.getDuration());
			soundSeekBar.setProgress(this.soundPlayer.getCurrentPosition());

			if (this.soundPlayer.isPlaying()) {
				Runnable setProgressState = new Runnable() {

					@Override
					public void run() {
						updateSoundProgress();

					}
				};
				soundPositionHandler.postDelayed(setProgressState, 100);
			} else {
				if (isPause) {
					soundSeekBar.setProgress(this.soundPlayer
							.getCurrentPosition());
				} else {
					this.soundPlayer.pause();
					soundSeekBar.setProgress(0);
				}
			}
		}
	}

	/**
	 * Asks for a name and category, then saves the cut as category/name plus the source's
	 * extension, e.g. "Drums", "kick" and "a.wav" give "Drums/kick.wav" under soundsPath. A name
	 * with a space opens a warning while this dialog stays open.
	 */
	private void saveSampleTrack() {
		final Dialog sampleNameDialog = new Dialog(this);
		sampleNameDialog.setContentView(R.layout.sample_name_dialog);
		sampleNameDialog.setTitle(R.string.sample_filename_dialog_title);
		final EditText fileNameView = (EditText) sampleNameDialog
				.findViewById(R.id.samplename_input_view);

		final Spinner categorieSpinner = (Spinner) sampleNameDialog
				.findViewById(R.id.categorie_spinner);

		Button okButton = (Button) sampleNameDialog
				.findViewById(R.id.sample_posButton);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				String sampleFileName = fileNameView.getText().toString();
				String categorie = categorieSpinner.getSelectedItem()
						.toString();

				if (sampleFileName.contains(" ")) {
					Dialog wrongInputDialog = getWrongInputDialog();
					wrongInputDialog.show();

				} else if (SoundEditorPlayer.this.fileName.endsWith(".wav")) {
					String cutSampleName = categorie + "/" + sampleFileName
							+ ".wav";
					// The name dialog is dismissed before the task starts, so only the progress
					// dialog is on screen during the cut.
					sampleNameDialog.dismiss();

					SaveFile sf = new SaveFile(cutSampleName, startPoint,
							endPoint);
					sf.execute();

				} else if (SoundEditorPlayer.this.fileName.endsWith("3gp")) {
					String cutSampleName = categorie + "/" + sampleFileName
							+ ".3gp";
					sampleNameDialog.dismiss();

					SaveFile sf = new SaveFile(cutSampleName, startPoint,
							endPoint);
					sf.execute();

				} else if (SoundEditorPlayer.this.fileName.endsWith("mp3")) {
					String cutSampleName = categorie + "/" + sampleFileName
							+ ".mp3";
					sampleNameDialog.dismiss();

					SaveFile sf = new SaveFile(cutSampleName, startPoint,
							endPoint);
					sf.execute();
				} else {
					Toast.makeText(SoundEditorPlayer.this,
							R.string.unknown_file_warning, Toast.LENGTH_SHORT)
							.show();
					sampleNameDialog.dismiss();
				}
			}

		});

		Button cancelButton = (Button) sampleNameDialog
				.findViewById(R.id.sample_negButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sampleNameDialog.dismiss();
			}
		});

		sampleNameDialog.show();

	}

	/**
	 * Built fresh on each wrong input; its button only closes itself.
	 */
	private Dialog getWrongInputDialog() {
		AlertDialog.Builder wrongDialogBuilder = new AlertDialog.Builder(this);
		wrongDialogBuilder.setTitle(R.string.whitespace_warning);
		wrongDialogBuilder.setPositiveButton(R.string.positivebutton_text,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		return wrongDialogBuilder.create();
	}

	/**
	 * Runs the cut on a worker thread, while the progress dialog is shown and dismissed on the UI
	 * thread around it. A cut that fails gives "NOK", and a toast says so.
	 */
	private class SaveFile extends AsyncTask<Void, Void, String> {

		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		private ProgressDialog dialog;
		String fileName;
		double startingPoint;
		double endingPoint;

		String dialogTitle;
		String dialogText;

		/**
		 * The strings are read here, on the thread that creates the task, so doInBackground needs
		 * no resources.
		 */
		public SaveFile(String FileName, double start, double end) {
			this.fileName = FileName;

			this.startingPoint = start;

			this.endingPoint = end;

			dialogTitle = getString(R.string.progress_dialog_title);
			dialogText = getString(R.string.progress_dialog_text);
		}

		@Override
		protected void onPreExecute() {
			this.dialog = ProgressDialog.show(SoundEditorPlayer.this,
					dialogTitle, dialogText);
		}

		/**
		 * Only IllegalStateException becomes "NOK"; any other exception from the cut is not caught
		 * here.
		 */
		@Override
		protected String doInBackground(Void... params) {
			try {
				cutAudioTrack(this.fileName, this.startingPoint, this.endingPoint);
			} catch (IllegalStateException e) {
				return "NOK";
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			this.dialog.dismiss();
			if (result.equals("NOK")) {
				Toast.makeText(SoundEditorPlayer.this, R.string.unknown_file_warning, Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Writes the preview file in the background, then plays it once the progress dialog is gone.
	 * A cut that fails gives "NOK", and a toast says so instead.
	 */
	private class PreviewFile extends AsyncTask<Void, Void, String> {
		private ProgressDialog dialog;
		double sampleStartValue;
		double sampleEndValue;

		String dialogTitle;
		String dialogMessage;

		/**
		 * Takes the bounds in seconds, as stored in startPoint and endPoint.
		 */
		public PreviewFile(double startValue, double endValue) {
			this.sampleStartValue = startValue;
			this.sampleEndValue = endValue;

			dialogTitle = getString(R.string.preview_dialog_title);
			dialogMessage = getString(R.string.preview_dialog_message);
		}

		@Override
		protected void onPreExecute() {
			this.dialog = ProgressDialog.show(SoundEditorPlayer.this,
					dialogTitle, dialogMessage);
		}

		/**
		 * Writes the fixed preview file; the result string tells onPostExecute whether to play it.
		 */
		@Override
		protected String doInBackground(Void... arg0) {
			try {
				createSampleTrack(this.sampleStartValue, this.sampleEndValue);
			} catch (IllegalStateException e) {
				return "NOK";
			}

			return "";
		}

		@Override
		protected void onPostExecute(String Result) {
			// The preview is played only after the progress dialog is gone and the file is
			// complete.
			this.dialog.dismiss();
			if (Result.equals("NOK")) {
				Toast.makeText(SoundEditorPlayer.this, R.string.unknown_file_warning, Toast.LENGTH_SHORT).show();
			} else {
				playSamplePreview();
			}
		}

	}

	/**
	 * Cuts from the source path into soundsPath plus the given category/name, then deletes the
	 * preview file of the same extension so the fixed sampletest file does not stay behind after a
	 * save.
	 */
	private void cutAudioTrack(String sampleName, double start, double end) {
		// Cutting the File

		String cutFile = soundsPath + sampleName;
		CutAndSave cns = new CutAndSave(this.path, cutFile, start, end);

		cns.startSave();

		// Delete Sampletrack
		String tempFileName = "";
		if (this.fileName.endsWith(".wav")) {
			tempFileName = soundsPath + "sampletest.wav";
		} else if (this.fileName.endsWith(".3gp")) {
			tempFileName = soundsPath + "sampletest.3gp";
		} else if (this.fileName.endsWith(".mp3")) {
			tempFileName = soundsPath + "sampletest.mp3";
		}

		File tempFile = new File(tempFileName);
		if (tempFile.exists()) {
			tempFile.delete();
		}

	}

	/**
	 * Each preview overwrites the same sampletest file in soundsPath; playSamplePreview and
	 * cutAudioTrack must build the same name for each extension.
	 */
	private void createSampleTrack(double start, double end) {
		// Cutting the File
		String cutFile = "";

		if (this.fileName.endsWith(".wav")) {
			cutFile = soundsPath + "sampletest.wav";
		} else if (this.fileName.endsWith(".3gp")) {
			cutFile = soundsPath + "sampletest.3gp";
		} else if (this.fileName.endsWith(".mp3")) {
			cutFile = soundsPath + "sampletest.mp3";
		}

		CutAndSave cns = new CutAndSave(this.path, cutFile, start, end);

		cns.startSave();

	}

	/**
	 * Runs from PreviewFile.onPostExecute on the UI thread, after the cut has finished. A preview
	 * that cannot be played is let go, and a toast says so.
	 */
	private void playSamplePreview() {
		// The player of an earlier preview is let go first.
		if (samplePlayer != null) {
			samplePlayer.release();
		}
		// A new player for every preview, so setDataSource always meets an idle player.
		samplePlayer = new MediaPlayer();

		try {

			String cutFile = "";
			if (this.fileName.endsWith(".wav")) {
				cutFile = soundsPath + "sampletest.wav";
			} else if (this.fileName.endsWith(".3gp")) {
				cutFile = soundsPath + "sampletest.3gp";
			} else if (this.fileName.endsWith(".mp3")) {
				cutFile = soundsPath + "sampletest.mp3";
			}

			// prepare is synchronous, so the file is loaded on the UI thread before start.
			samplePlayer.setDataSource(cutFile);
			samplePlayer.prepare();
			samplePlayer.start();

		} catch (Exception e) {
			// The player is released on any failure, so no half-set-up player is kept.
			samplePlayer.release();
			samplePlayer = null;
			Toast.makeText(this, R.string.pitchbar_play_error_message, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Öffnen der in path beschriebenen Datei zum Abspielen; false, wenn das nicht gelingt
	 * */
	private boolean preparePlayer() {

		if (soundPlayer != null) {
			try {
				// setDataSource needs an idle player, which a new MediaPlayer or one after reset
				// is; the bar's maximum is set in seconds, e.g. 83500 ms gives 83.5.
				soundPlayer.setDataSource(path);
				soundPlayer.prepare();
				doubleSeekBar.setMaxValue(soundPlayer.getDuration() / 1000.0);
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}

		}
		return true;
	}

	/**
	 * Initalisieren und starten des MediaPlayers Param IN: keine
	 * */
	private void playSound() {
		// Without a pause the player is reset and prepared again, which stopSound requires; after
		// a pause it resumes where it stopped.
		if (isPause == false) {
			this.soundPlayer.reset();
			try {
				// A file that cannot be opened is not started; a toast says so.
				if (!this.preparePlayer()) {
					Toast.makeText(this, R.string.pitchbar_play_error_message, Toast.LENGTH_SHORT).show();
					return;
				}
				doubleSeekBar.setMaxValue(soundPlayer.getDuration() / 1000.0);

				// Create total Duration
				long dur = soundPlayer.getDuration();
				Date totalDur = new Date(dur);
				DateFormat durationFormatter = new SimpleDateFormat("mm:ss");
				durationFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				// Length as minutes and seconds in UTC, e.g. 83500 ms gives "01:23"; minutes wrap
				// past one hour.
				totalDuration = durationFormatter.format(totalDur);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			// The time loop is started anew with each start, since it ends on its own once
			// playback stops.
			soundPlayer.start();
			updateTime();
		} else {
			// Resume keeps the prepared source and position; clearing isPause makes the next start
			// after a stop prepare again.
			soundPlayer.start();
			updateTime();
			isPause = false;
		}
	}

	/**
	 * Anhalten des MediaPlayers Param IN: keine
	 * */

	private void pauseSound() {
		this.soundPlayer.pause();
		// isPause makes the next start resume and makes updateSoundProgress keep the bar position
		// instead of resetting it.
		isPause = true;
	}

	/**
	 * Stoppen des MediaPlayers Param IN: keine
	 * */

	private void stopSound() {
		// After reset the player is idle and has no source, so the next start has to go through
		// preparePlayer.
		this.soundPlayer.stop();
		this.soundPlayer.reset();
		isPause = false;
	}

	@Override
	public void onBackPressed() {
		// Only a playing player is paused and reset before the screen closes; onDestroy still
		// releases it.
		if (soundPlayer.isPlaying()) {
			try {
				soundPlayer.pause();
				soundPlayer.reset();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The loops stop before the players that they ask are let go.
		soundPositionHandler.removeCallbacksAndMessages(null);
		timeHandler.removeCallbacksAndMessages(null);
		// Release comes after both handler queues are cleared, so no queued runnable reaches a
		// released player.
		soundPlayer.release();
		if (samplePlayer != null) {
			samplePlayer.release();
		}
		super.onDestroy();
	}

	/**
	 * Shows the bar's progress, not the player's position, as "mm:ss.SS" in UTC; SS pads
	 * milliseconds to at least two digits, e.g. 65432 ms gives "01:05.432".
	 */
	public void setTime() {
		if (this.soundPlayer.isPlaying()) {
			long pr = soundSeekBar.getProgress();

			// Current Progress
			Date resultDate = new Date(pr);
			DateFormat formater = new SimpleDateFormat("mm:ss.SS");
			formater.setTimeZone(TimeZone.getTimeZone("UTC"));
			String formatted = formater.format(resultDate);

			// Total Progress

			fileLengthView.setText(formatted + "/" + totalDuration);
		}
	}

	/**
	 * First update after 20 ms, then every 100 ms; the runnable stops reposting as soon as the
	 * player is no longer playing.
	 */
	private void updateTime() {

		Runnable playTime = new Runnable() {

			@Override
			public void run() {
				if (soundPlayer.isPlaying()) {
					setTime();
					timeHandler.postDelayed(this, 100);
				}

			}
		};
		this.timeHandler.postDelayed(playTime, 20);

	}

	// View Logic Functions
	private void enableEditSection() {

		// Besides enabling the controls, this prepares the player from path so a duration exists
		// for the thumb checks.
		this.thumbOnePlusButton.setEnabled(true);
		this.thumbOneMinusButton.setEnabled(true);
		this.thumbTwoPlusButton.setEnabled(true);
		this.thumbTwoMinusButton.setEnabled(true);
		this.thumbOneValueField.setEnabled(true);
		this.thumbTwoValueField.setEnabled(true);
		this.doubleSeekBar.setEnabled(true);
		this.samplePlayButton.setEnabled(true);
		this.sampleSaveButton.setEnabled(true);
		this.sampleStopButton.setEnabled(true);
		this.preparePlayer();
	}

	/**
	 * The checkbox itself stays enabled, so the section can be turned on again.
	 */
	private void disableEditSection() {
		this.thumbOnePlusButton.setEnabled(false);
		this.thumbOneMinusButton.setEnabled(false);
		this.thumbTwoPlusButton.setEnabled(false);
		this.thumbTwoMinusButton.setEnabled(false);
		this.thumbOneValueField.setEnabled(false);
		this.thumbTwoValueField.setEnabled(false);
		this.doubleSeekBar.setEnabled(false);
		this.samplePlayButton.setEnabled(false);
		this.sampleSaveButton.setEnabled(false);
		this.sampleStopButton.setEnabled(false);
	}

	/**
	 * Used for midi files: the checkbox is disabled too, so the section cannot be turned on; the
	 * parameter is not read.
	 */
	private void disableEditSection(boolean midiTrack) {
		this.editSoundCheckbox.setEnabled(false);
		this.thumbOnePlusButton.setEnabled(false);
		this.thumbOneMinusButton.setEnabled(false);
		this.thumbTwoPlusButton.setEnabled(false);
		this.thumbTwoMinusButton.setEnabled(false);
		this.thumbOneValueField.setEnabled(false);
		this.thumbTwoValueField.setEnabled(false);
		this.doubleSeekBar.setEnabled(false);
		this.samplePlayButton.setEnabled(false);
		this.sampleSaveButton.setEnabled(false);
		this.sampleStopButton.setEnabled(false);
	}

	/**
	 * The first Dialog is replaced by the builder's result; the dialog cannot be cancelled, and
	 * its button closes the activity.
	 */
	private Dialog getMP3LicenseWarningDialog() {
		Dialog mp3LicenseWarning = new Dialog(this);
		AlertDialog.Builder mp3WarningBuilder = new AlertDialog.Builder(this);
		mp3WarningBuilder.setMessage(R.string.mp3_license_warning_dialog);
		mp3WarningBuilder.setCancelable(false);
		mp3WarningBuilder.setPositiveButton(R.string.positivebutton_text,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SoundEditorPlayer.this.finish();
					}
				});

		mp3LicenseWarning = mp3WarningBuilder.create();

		return mp3LicenseWarning;
	}

}
