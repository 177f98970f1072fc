package de.ixvavan.ringdroidapilite;

import de.ixvavan.soundeditorlite.ExtractingAMR;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * AMR-NB frames of 20 ms, read from an AMR file or from the mdat box of a 3GP. Each frame's size
 * follows from the frame type in its header byte. WriteFile writes an AMR file.
 */
public class CheapAMR extends CheapFrames {
	private static final byte[] AMR_HEADER = { '#', '!', 'A', 'M', 'R', '\n' };
	/** Payload bytes of each AMR-NB frame type; the header byte comes on top. */
	private static final int[] FRAME_PAYLOAD = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };

	public void ReadFile(File inputFile) throws IOException {
		bytes = readBytes(inputFile);
		if (!startsWithAmrHeader(bytes)) {
			bytes = new ExtractingAMR().convert3gpDataToAmr(bytes);
		}
		int pos = AMR_HEADER.length;
		while (pos < bytes.length) {
			int size = 1 + FRAME_PAYLOAD[(bytes[pos] >> 3) & 0x0f];
			if (pos + size > bytes.length) {
				break;
			}
			addFrame(pos, size);
			pos += size;
		}
	}

	private static boolean startsWithAmrHeader(byte[] content) {
		return content.length >= AMR_HEADER.length
				&& Arrays.equals(Arrays.copyOf(content, AMR_HEADER.length), AMR_HEADER);
	}

	public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
		writeFrames(outputFile, AMR_HEADER, startFrame, numFrames);
	}
}
