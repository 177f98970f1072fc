package de.ixvavan.soundeditorlite;

import android.media.MediaPlayer;

import de.ixvavan.ringdroidapilite.CheapAMR;
import de.ixvavan.ringdroidapilite.CheapMP3;
import de.ixvavan.ringdroidapilite.CheapWAV;

import java.io.File;
import java.io.IOException;

/**
 * Cuts a time range out of an audio file and writes it to a new file. The format is chosen by the
 * input's extension.
 */
public class CutAndSave {
	private String pathIn;
	private String pathOut;
	private double start;
	private double stop;
	
	public CutAndSave(String inputPath, String outputPath, double startSecond, double endSecond){
		this.pathIn = inputPath;
		this.pathOut = outputPath;
		this.start = startSecond;
		this.stop = endSecond;
		
	}
	
	/**
	 * The extension comparison is case-sensitive. Only wav, 3gp and mp3 produce output; any other
	 * ending writes nothing. A wav, 3gp or mp3 that cannot be read, timed or written throws an
	 * IllegalStateException.
	 */
	public void startSave(){
		String fileExtension = getEndings(this.pathIn);
		
		if(fileExtension.equals("wav")){
			saveCutWAVFile(this.pathIn, this.pathOut, this.start, this.stop);
		}
		
		else if(fileExtension.equals("3gp")){
			saveCutThreeGPFile(this.pathIn, this.pathOut, this.start, this.stop);
		}
		else if(fileExtension.equals("mp4")){
			//Not implemented
		}
			
		else if(fileExtension.equals("mp3")){
			saveCutMP3File(this.pathIn, this.pathOut, this.start, this.stop);
		}
	}
	
	/**
	 * Returns the text after the last dot. With no dot, the whole path comes back.
	 */
	private String getEndings(String filePath){
    	// Get file extension of the file
		int pointPosition = filePath.lastIndexOf(".");
    	String ending = filePath.substring(pointPosition + 1, filePath.length());
    	return ending;
    }
	
	private double getDuration() throws IOException{
		MediaPlayer mp = new MediaPlayer();
		double seconds = 0.0;
		try{
			mp.setDataSource(this.pathIn);
			mp.prepare();
			// The result stays 0.0 if the player cannot open or prepare the file.
			seconds = mp.getDuration()/1000.0;
		}
		catch(Exception e){
		}
		// Reached on both the success and the failure path, so the player is always released.
		mp.reset();
		mp.release();
		// No frame can be found in a sound without a duration.
		if (seconds <= 0.0) {
			throw new IOException("No duration for " + this.pathIn);
		}
		return seconds;
	}
	
	private void saveCutWAVFile(String inputFilePath, String outputFilePath, double startSecond, double endSecond){
		try{
			CheapWAV cw = new CheapWAV();
			File wavFile = new File(inputFilePath);
			cw.ReadFile(wavFile);
			File outputFile = new File(outputFilePath);
			double seconds = getDuration();
			int totalFrames = cw.getNumFrames();
			// Average frame rate over the whole file: 1500 frames over 30 s gives 50, and 2.7 s then
			// gives frame 135.
			double FramesPerSecond = totalFrames/seconds;
			int startFrame = (int)(startSecond * FramesPerSecond);
			int endFrame = (int)(endSecond * FramesPerSecond);
			int numFrames = endFrame - startFrame;
			
			cw.WriteFile(outputFile, startFrame, numFrames);
		}
		
		catch(Exception e){
			throw new IllegalStateException(e);
		}
	}
	
	private void saveCutThreeGPFile(String inputFilePath, String outputFilePath, double startSecond, double endSecond){
		try{
			CheapAMR amr = new CheapAMR();
			File threeGPFile = new File(inputFilePath);
			amr.ReadFile(threeGPFile);
			File outputFile = new File(outputFilePath);
			double seconds = getDuration();
			int totalFrames = amr.getNumFrames();
			double FramesPerSecond = totalFrames/seconds;
			int startFrame = (int)(startSecond * FramesPerSecond);
			int endFrame = (int)(endSecond * FramesPerSecond);
			int numFrames = endFrame - startFrame;
			
			amr.WriteFile(outputFile, startFrame, numFrames);
		}
		
		catch(Exception e){
			throw new IllegalStateException(e);
		}
		
	}
	
	private void saveCutMP3File(String inputFilePath, String outputFilePath, double startSecond, double endSecond){
		try{
			CheapMP3 mp3 = new CheapMP3();
			File mp3File = new File(inputFilePath);
			mp3.ReadFile(mp3File);
			File outputFile = new File(outputFilePath);
			double seconds = getDuration();
			int totalFrames = mp3.getNumFrames();
			double FramesPerSecond = totalFrames/seconds;
			int startFrames = (int)(startSecond * FramesPerSecond);
			int endFrames = (int)(endSecond * FramesPerSecond);
			int numFrames = endFrames - startFrames;
			
			mp3.WriteFile(outputFile, startFrames, numFrames);
		}
		catch(Exception e){
			throw new IllegalStateException(e);
		}
		
	}
}
