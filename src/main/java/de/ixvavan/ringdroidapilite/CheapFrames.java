package de.ixvavan.ringdroidapilite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A sound file read whole and split into frames that each start at an offset of their own, as in
 * AMR and MP3. WriteFile writes a header and then the frames chosen, unchanged.
 */
abstract class CheapFrames {
	protected byte[] bytes;
	protected ArrayList<Integer> frameOffsets = new ArrayList<Integer>();
	protected ArrayList<Integer> frameSizes = new ArrayList<Integer>();

	static byte[] readBytes(File inputFile) throws IOException {
		byte[] content = new byte[(int) inputFile.length()];
		FileInputStream in = new FileInputStream(inputFile);
		int read = 0;
		while (read < content.length) {
			read += in.read(content, read, content.length - read);
		}
		in.close();
		return content;
	}

	protected void addFrame(int offset, int size) {
		frameOffsets.add(offset);
		frameSizes.add(size);
	}

	public int getNumFrames() {
		return frameOffsets.size();
	}

	protected void writeFrames(File outputFile, byte[] header, int startFrame, int numFrames) throws IOException {
		FileOutputStream out = new FileOutputStream(outputFile);
		out.write(header);
		int end = Math.min(startFrame + numFrames, getNumFrames());
		for (int i = Math.max(startFrame, 0); i < end; i++) {
			out.write(bytes, frameOffsets.get(i), frameSizes.get(i));
		}
		out.close();
	}
}
