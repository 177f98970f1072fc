/*
 * Reads a WAV file whole, walks its chunks to find the block size in fmt and the samples in data,
 * and keeps every byte up to the data size field as a header. Frames are slices of frameBytes
 * bytes of the samples; WriteFile copies a run of them after that header, with the RIFF and data
 * sizes set anew.
 */
package de.ixvavan.ringdroidapilite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A PCM WAV file split into frames of SAMPLES_PER_FRAME samples. WriteFile keeps the header of the
 * file read, with the sizes set for the frames written.
 */
public class CheapWAV {
	private static final int SAMPLES_PER_FRAME = 1024;

	private byte[] header;
	private byte[] data;
	private int frameBytes;

	public void ReadFile(File inputFile) throws IOException {
		byte[] bytes = CheapFrames.readBytes(inputFile);
		if (!"RIFF".equals(new String(bytes, 0, 4, "US-ASCII"))
				|| !"WAVE".equals(new String(bytes, 8, 4, "US-ASCII"))) {
			throw new IOException("Not a WAV file");
		}
		int blockAlign = 0;
		int pos = 12;
		// Chunks follow the RIFF header: an id, a little-endian size, the content (padded to even).
		while (pos + 8 <= bytes.length) {
			String id = new String(bytes, pos, 4, "US-ASCII");
			int size = readInt(bytes, pos + 4);
			if (id.equals("fmt ")) {
				// Block align sits 12 bytes into the fmt content, after format, channels, sample
				// rate and byte rate; 16-bit stereo gives 4.
				blockAlign = (bytes[pos + 20] & 0xff) | (bytes[pos + 21] & 0xff) << 8;
			} else if (id.equals("data")) {
				if (blockAlign == 0) {
					throw new IOException("WAV data before its fmt chunk");
				}
				// A data size larger than the rest of the file is cut to what the file holds.
				int length = Math.min(size, bytes.length - pos - 8);
				// The header ends with the data size field, so its last four bytes are the ones
				// WriteFile rewrites.
				header = new byte[pos + 8];
				System.arraycopy(bytes, 0, header, 0, header.length);
				data = new byte[length];
				System.arraycopy(bytes, pos + 8, data, 0, length);
				frameBytes = SAMPLES_PER_FRAME * blockAlign;
				return;
			}
			// An odd size is padded: a chunk of size 7 puts the next one 16 bytes on.
			pos += 8 + size + (size & 1);
		}
		throw new IOException("WAV file without data");
	}

	public int getNumFrames() {
		// Rounds up: with 4096-byte frames, 10000 bytes give (10000 + 4095) / 4096 = 3 frames, the
		// last one short.
		return (data.length + frameBytes - 1) / frameBytes;
	}

	public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
		// With 10000 bytes, frame 2 and 5 frames give start 8192 and length min(20480, 1808) =
		// 1808.
		int start = Math.min(startFrame * frameBytes, data.length);
		int length = Math.min(numFrames * frameBytes, data.length - start);
		byte[] outHeader = header.clone();
		writeInt(outHeader, 4, outHeader.length - 8 + length);
		writeInt(outHeader, outHeader.length - 4, length);
		FileOutputStream out = new FileOutputStream(outputFile);
		out.write(outHeader);
		out.write(data, start, length);
		out.close();
	}

	private static int readInt(byte[] b, int pos) {
		return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | (b[pos + 3] & 0xff) << 24;
	}

	private static void writeInt(byte[] b, int pos, int value) {
		for (int i = 0; i < 4; i++) {
			b[pos + i] = (byte) (value >> (8 * i));
		}
	}
}
