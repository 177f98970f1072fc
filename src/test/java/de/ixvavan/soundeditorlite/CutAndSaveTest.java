/*
 * Checks that CutAndSave copies only the chosen time range of encoded frames into a new file,
 * using inputs built in memory. amrFrames makes AMR frames whose bytes carry their index, threeGp
 * wraps them in an ftyp box and an mdat box, and each test compares the output with a slice of the
 * same frames. The 3GP test expects the AMR magic line followed by whole frames. The MP3 test
 * expects the ID3 tag to be dropped and only whole frames to be kept. TestSupport.registerMedia
 * gives each input a duration in milliseconds before the cut runs.
 */
package de.ixvavan.soundeditorlite;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CutAndSaveTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** AMR-NB 12.2 kbit/s frames of 20 ms: a header byte and 31 bytes, each filled with its index. */
	private static byte[] amrFrames(int count) {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (int i = 0; i < count; i++) {
			byte[] frame = new byte[32];
			// Every byte carries the frame index, so a slice that starts or ends off a frame
			// boundary fails the comparison.
			Arrays.fill(frame, (byte) i);
			// Set after the fill, so only bytes 1 to 31 carry the index.
			frame[0] = 0x3c;
			frames.write(frame, 0, frame.length);
		}
		return frames.toByteArray();
	}

	/** An ftyp box of 24 bytes, then the mdat box that holds the frames. */
	private static byte[] threeGp(byte[] payload) {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.writeBytes(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4', 0, 0, 0, 0,
				'i', 's', 'o', 'm', '3', 'g', 'p', '4' });
		// The box size counts its own 8-byte header: 5 frames give 160 + 8 = 168.
		int size = payload.length + 8;
		// Big-endian size, then the box type.
		file.writeBytes(new byte[] { (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size,
				'm', 'd', 'a', 't' });
		file.writeBytes(payload);
		return file.toByteArray();
	}

	private static byte[] concat(byte[] first, byte[] second) {
		// copyOf pads the tail with zeros, and arraycopy then fills that tail with the second
		// array.
		byte[] both = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		return both;
	}

	@Test
	public void convert3gpDataToAmrGivesTheHeaderAndTheMdatPayload() {
		byte[] frames = amrFrames(5);
		// The mdat payload comes out unchanged behind the six-byte AMR magic line.
		assertArrayEquals(concat("#!AMR\n".getBytes(), frames), new ExtractingAMR().convert3gpDataToAmr(threeGp(frames)));
	}

	@Test
	public void cutsAThreeGpInsideItsFirstSecond() throws Exception {
		File in = folder.newFile("voice.3gp");
		Files.write(in.toPath(), threeGp(amrFrames(50)));
		// 50 frames of 20 ms make 1000 ms.
		TestSupport.registerMedia(in, 1000);
		File out = new File(folder.getRoot(), "cut.3gp");
		new CutAndSave(in.getPath(), out.getPath(), 0.2, 0.6).startSave();
		// 0.2 s / 20 ms is frame 10 and 0.6 s is frame 30, with the end exclusive: bytes 320 to
		// 960.
		byte[] range = Arrays.copyOfRange(amrFrames(50), 10 * 32, 30 * 32);
		assertArrayEquals(concat("#!AMR\n".getBytes(), range), Files.readAllBytes(out.toPath()));
	}

	@Test
	public void cutsAnMp3AfterItsTag() throws Exception {
		// MPEG 1 layer III, 128 kbit/s, 44100 Hz: 417 bytes and 1152 samples a frame.
		ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		// ID3v2 header of 10 bytes whose last size byte says 20, so the 20 zero bytes after it
		// form the tag body.
		mp3.writeBytes(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20 });
		mp3.writeBytes(new byte[20]);
		byte[][] frames = new byte[40][];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = new byte[417];
			Arrays.fill(frames[i], (byte) i);
			// The 4-byte frame header overwrites the start of the index fill.
			System.arraycopy(new byte[] { (byte) 0xff, (byte) 0xfb, (byte) 0x90, 0 }, 0, frames[i], 0, 4);
			mp3.writeBytes(frames[i]);
		}
		File in = folder.newFile("song.mp3");
		Files.write(in.toPath(), mp3.toByteArray());
		// 46080000 / 44100 gives 1044 ms after integer division.
		TestSupport.registerMedia(in, 40 * 1152 * 1000 / 44100);
		File out = new File(folder.getRoot(), "cut.mp3");
		new CutAndSave(in.getPath(), out.getPath(), 0.5, 0.9).startSave();
		// 0.5 s lies in frame 19 and 0.9 s in frame 34.
		ByteArrayOutputStream range = new ByteArrayOutputStream();
		// A frame lasts 1152 / 44100 ≈ 26.12 ms: 0.5 s ≈ 19.1 frames and 0.9 s ≈ 34.5 frames, and
		// frame 34 itself is not expected.
		for (int i = 19; i < 34; i++) {
			range.writeBytes(frames[i]);
		}
		assertArrayEquals(range.toByteArray(), Files.readAllBytes(out.toPath()));
	}
}
