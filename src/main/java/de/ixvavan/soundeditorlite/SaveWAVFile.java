package de.ixvavan.soundeditorlite;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records 16-bit PCM at 44100 Hz stereo from the microphone and writes it as <fileName>.wav when
 * the recording stops. With the record-pitch status on, the header gives the rate set with
 * setSamplerate, so the same samples play faster or slower.
 */
public class SaveWAVFile {
	private static final int RECORDER_RATE = 44100;
	private static final int CHANNELS = 2;
	private static final int BITS = 16;
	/** Bytes of one frame: a sample for each channel. */
	private static final int BLOCK_ALIGN = CHANNELS * BITS / 8;

	private String fileName = "";
	private int sampleRate = RECORDER_RATE;
	private boolean recSelected = false;
	private AudioRecord recorder;
	private Thread recordThread;
	private volatile boolean isRecording = false;
	private ByteArrayOutputStream recorded;

	public void setFileName(String name) {
		this.fileName = name;
	}

	public void setSamplerate(int rate) {
		this.sampleRate = rate;
	}

	public void setRecSelectedStatus(boolean status) {
		this.recSelected = status;
	}

	/**
	 * Throws where the microphone cannot be opened or does not start recording.
	 */
	public void startRecording() {
		// AudioRecord takes a buffer of whole frames, at least the smallest that it names.
		final int bufferSize = (AudioRecord.getMinBufferSize(RECORDER_RATE, AudioFormat.CHANNEL_IN_STEREO,
				AudioFormat.ENCODING_PCM_16BIT) + BLOCK_ALIGN - 1) / BLOCK_ALIGN * BLOCK_ALIGN;
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_RATE,
				AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		recorder.startRecording();
		if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			recorder.release();
			throw new IllegalStateException("AudioRecord did not start");
		}
		recorded = new ByteArrayOutputStream();
		isRecording = true;
		recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[bufferSize];
				while (isRecording) {
					int read = recorder.read(buffer, 0, buffer.length);
					if (read > 0) {
						recorded.write(buffer, 0, read);
					}
				}
			}
		});
		recordThread.start();
	}

	public void stopRecording() throws IOException, InterruptedException {
		isRecording = false;
		recordThread.join();
		recorder.stop();
		recorder.release();
		int rate = recSelected ? sampleRate : RECORDER_RATE;
		byte[] data = recorded.toByteArray();
		FileOutputStream out = new FileOutputStream(fileName + ".wav");
		out.write(getHeader(data.length, rate));
		out.write(data);
		out.close();
	}

	private static byte[] getHeader(int dataLength, int rate) {
		byte[] header = new byte[44];
		putText(header, 0, "RIFF");
		putInt(header, 4, 36 + dataLength, 4);
		putText(header, 8, "WAVEfmt ");
		putInt(header, 16, 16, 4);
		putInt(header, 20, 1, 2);
		putInt(header, 22, CHANNELS, 2);
		putInt(header, 24, rate, 4);
		putInt(header, 28, rate * BLOCK_ALIGN, 4);
		putInt(header, 32, BLOCK_ALIGN, 2);
		putInt(header, 34, BITS, 2);
		putText(header, 36, "data");
		putInt(header, 40, dataLength, 4);
		return header;
	}

	private static void putText(byte[] target, int offset, String text) {
		for (int i = 0; i < text.length(); i++) {
			target[offset + i] = (byte) text.charAt(i);
		}
	}

	/** Little-endian, as RIFF wants. */
	private static void putInt(byte[] target, int offset, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			target[offset + i] = (byte) (value >> (8 * i));
		}
	}
}
