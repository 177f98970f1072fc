package de.ixvavan.ringdroidapilite;

import java.io.File;
import java.io.IOException;

/**
 * MPEG audio layer III frames, found by their headers after an ID3v2 tag, if the file has one.
 * Bytes between frames that are no frame header are skipped. WriteFile writes the frames chosen.
 */
public class CheapMP3 extends CheapFrames {
	private static final int[] BITRATES_MPEG1 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 };
	private static final int[] BITRATES_MPEG2 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 };
	private static final int[] SAMPLE_RATES_MPEG1 = { 44100, 48000, 32000, 0 };

	public void ReadFile(File inputFile) throws IOException {
		bytes = readBytes(inputFile);
		int pos = 0;
		if (bytes.length >= 10 && bytes[0] == 'I' && bytes[1] == 'D' && bytes[2] == '3') {
			// The tag's size is stored in four bytes of seven bits each, after a 10-byte header.
			pos = 10 + ((bytes[6] & 0x7f) << 21 | (bytes[7] & 0x7f) << 14 | (bytes[8] & 0x7f) << 7 | (bytes[9] & 0x7f));
		}
		while (pos + 4 <= bytes.length) {
			int size = getFrameSize(pos);
			if (size > 0 && pos + size <= bytes.length) {
				addFrame(pos, size);
				pos += size;
			} else {
				pos++;
			}
		}
	}

	/**
	 * The length of the layer III frame whose header starts at pos, or 0 where none starts there.
	 */
	private int getFrameSize(int pos) {
		int b1 = bytes[pos + 1] & 0xff;
		int b2 = bytes[pos + 2] & 0xff;
		int version = (b1 >> 3) & 3; // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
		int layer = (b1 >> 1) & 3; // 1: layer III
		if ((bytes[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || layer != 1) {
			return 0;
		}
		int bitrate = (version == 3 ? BITRATES_MPEG1 : BITRATES_MPEG2)[b2 >> 4] * 1000;
		int sampleRate = SAMPLE_RATES_MPEG1[(b2 >> 2) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
		if (bitrate == 0 || sampleRate == 0) {
			return 0;
		}
		int padding = (b2 >> 1) & 1;
		return (version == 3 ? 144 : 72) * bitrate / sampleRate + padding;
	}

	public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
		writeFrames(outputFile, new byte[0], startFrame, numFrames);
	}
}
