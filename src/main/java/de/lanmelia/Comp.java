/*
 * Reduces loud stretches of a WAV file. The constructor opens the input and its tag and creates an
 * output in the same format. maxWavFileLevel decides whether any sample exceeds a level, and
 * peakCompress then copies the audio frame by frame. During the copy, channel 0 goes to
 * oscillator, whose sign tracking flips the shared passed flag at each zero crossing; peakCompress
 * closes a segment where the crossing frame is quiet, scales it toward amount if its loudest
 * sample is above that, and writes it. main runs these steps in order and appends a summary line
 * to the log.
 */
package de.lanmelia;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.wav.WavTag;

import com.github.psambit9791.wavfile.WavFile;
import com.github.psambit9791.wavfile.WavFileException;

public class Comp {
	private Path inPath;
	private Path outPath;
	private Path logPath;

	private enum WaveState {
		POSITIVE,
		ZERO,
		NEGATIVE
	}

	/**
	 * Set only when the input and output paths are equal; it holds the path that the finished .tmp
	 * output is moved back onto.
	 */
	private Path   originalPath = null;
	private WavFile inFile;
	private WavFile outFile;
	private AudioFile tagFile;
	private WavTag    tag;
	/**
	 * True only between oscillator flagging a zero crossing and peakCompress clearing it in the
	 * same loop iteration.
	 */
	private boolean    passed;
	/**
	 * Ceiling, in sample units, that the loudest sample of a scaled segment is brought down to.
	 */
	private int             amount;
	private WaveState       rightState;
	private ArrayList<Integer[]> samples;
	/**
	 * Number of segments scaled down; it is reported by toString and in the output's comment.
	 */
	private int     count;
	private boolean needsReplace = false;
	/**
	 * Set by main from maxWavFileLevel; when true, peakCompress also appends the peak count to the
	 * comment.
	 */
	public  boolean needsRecomp = false;

	public Comp(String inPath, String outPath, String logPath, String level) {
		this.inPath = Paths.get(inPath);
		// The comparison is on the raw strings; when they match, output goes to a sibling .tmp
		// file that peakCompress later moves onto the input path.
		if (inPath.equals(outPath)) {
			this.originalPath = Paths.get(outPath);
			this.outPath = Paths.get(outPath + ".tmp");
			this.needsReplace = true;
		} else {
			this.outPath = Paths.get(outPath);
		}

		this.logPath = Paths.get(logPath);

		// A non-numeric level throws NumberFormatException here, and numeric levels other than 6
		// to 9 keep amount 20000.
		int parsed = Integer.parseInt(level);
		this.amount = 20000;

		if (parsed == 9) { this.amount = 11626; }
		if (parsed == 8) { this.amount = 13045; }
		if (parsed == 7) { this.amount = 14636; }
		if (parsed == 6) { this.amount = 16422; }

		passed = false;



		try {
			// Tag failures are only reported and leave tag null, while the wav itself is still
			// opened in the outer try.
			try {
				this.tagFile = AudioFileIO.read (this.inPath.toFile());
				this.tag = (WavTag) tagFile.getTagAndConvertOrCreateAndSetDefault();
			} catch (CannotReadException e) {
				System.err.println("Audio tagger can't read that one.");
			} catch (TagException e) {
				System.err.println("I don't know. Something went wrong.");
			} catch (ReadOnlyFileException e) {
				System.err.println("Lameness. Can't open a read only file.");
			} catch (InvalidAudioFrameException e) {
				System.err.println("Are you sure that's an audio file?");
			}
			this.inFile   = WavFile.openWavFile(this.inPath.toFile());
		} catch (IOException e) {
			System.err.println("Reading this file broke everything!");
		} catch (WavFileException e) {
			System.err.println("There's something very wrong with this wav file.");
		}

		// Example: level 9 and an empty comment give "ReComp -9", while an existing comment "abc"
		// becomes "abc, ReComp -9". The change stays in memory until peakCompress writes the tag.
		String comments = tag.getFirst(FieldKey.COMMENT);
		if ("".equals(comments)) {
			comments = "ReComp -" + level;
		} else {
			comments += ", ReComp -" + level;
		}

		try {
			tag.setField(FieldKey.COMMENT, comments);
		} catch (KeyNotFoundException | FieldDataInvalidException e) {
			System.err.println("Setting the comment broke everything!");
		}

		// Starting in ZERO lets the first clear sign set the direction without counting a
		// crossing.
		this.rightState   = WaveState.ZERO;

		try {
			// The output copies the input's channel count, frame count, bit depth and sample rate;
			// main deletes it again when no compression is needed.
			this.outFile = WavFile.newWavFile(
			                   new File(this.outPath.toString()),
			                   this.inFile.getNumChannels(),
			                   this.inFile.getNumFrames(),
			                   this.inFile.getValidBits(),
			                   this.inFile.getSampleRate()
			               );
		} catch (IOException e) {
			System.err.println("Yeah... Making that wav file is going to be a problem.");
		} catch (WavFileException e) {
			System.err.println("Those paramaters are pretty bad.");
		}

	}

	public void peakCompress() {
		long fileLength = this.inFile.getNumFrames();
		ArrayList<Integer[]> peak = new ArrayList<Integer[]>();

		int     lowLevel;
		int     levelIs;

		for (long i = 0; i < fileLength; i++) {
			int[][] sample = new int[this.inFile.getNumChannels()][1];
			try {
				this.inFile.readFrames(sample, 1);
			} catch (IOException e) {
				System.err.println("Tried to read the next frame and failed.");
			} catch (WavFileException e) {
				System.err.println("Tried to read the next frame and failed.");
			}
			Integer[] toAdd = new Integer[2];

			toAdd[0] = sample[0][0];
			// Reads channel index 1, or channel 0 again for a mono file.
			toAdd[1] = sample[(sample.length > 1) ? 1 : 0][0];

			peak.add(toAdd);
			// Only channel 0 drives crossing detection; channel 1 is scaled along with it but
			// never ends a segment.
			this.oscillator(sample[0][0]);

			// passed is false at the start of every iteration, because both branches below toggle
			// it back, so this is true only on a frame where oscillator saw a crossing.
			if (this.passed) {
				lowLevel = this.minLevel(peak);

				// The crossing frame, already added to peak, ends the segment only if both
				// channels are below 500 in magnitude: (-120, 300) ends it, while (-120, 800) lets
				// it grow to the next crossing.
				if (lowLevel < 500) {
					levelIs = this.maxLevel(peak);

					// Segments whose peak is at or below amount are written unchanged.
					if (levelIs > this.amount) {
						peak = this.volumeChange(peak, levelIs);
						this.count++;
					}

					this.addSamplesToFinal(peak);
					peak = new ArrayList<Integer[]>();

					this.togglePassed();
				} else {
					this.togglePassed();
				}
			}
		}

		// Writes the frames after the last closed segment without scaling; the size check keeps
		// addSamplesToFinal from calling get(0) on an empty list.
		if (peak.size() > 0)
			this.addSamplesToFinal(peak);

		try {
			this.inFile.close();
			this.outFile.close();
		} catch (IOException e) {
			System.err.println("Ye can't close this file!");
		}

		if (this.needsReplace) {
			Process deleting;
			Runtime runTime = Runtime.getRuntime();
			try {
				// The delete runs as an external command and is awaited, but its exit status is
				// not checked; the rename below decides what happens next.
				String commands = "del \"" + this.originalPath.toString() + "\"";
				deleting = runTime.exec(commands);
				deleting.waitFor();

				File fileToMove = this.outPath.toFile();

				// Once a rename or move succeeds, outPath points at the original location, so the
				// tag step reads the final file.
				if (fileToMove.renameTo(this.originalPath.toFile())) {
					this.outPath = Paths.get(this.originalPath.toString());
				} else {
					try {
						Files.move(this.outPath, this.originalPath, StandardCopyOption.REPLACE_EXISTING);
						this.outPath = Paths.get(this.originalPath.toString());
					} catch (IOException e) {
						System.err.println("Tried extra hard to move that file. Still failed.");
					}

				}

				// After a successful move above, outPath equals originalPath and this move has no
				// effect; it matters only when both earlier attempts left the .tmp file in place.
				try {
					Files.move(this.outPath, this.originalPath, StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					System.err.println("Delete failed, so, tried to replace. Still failed.");
				}
			} catch (IOException e1) {
				System.err.println("del \"" + this.originalPath.toString() + "\"");
				System.err.println("Is the delete command and it failed.");
				try {
					Files.move(this.outPath, this.originalPath, StandardCopyOption.REPLACE_EXISTING);
					this.outPath = Paths.get(this.originalPath.toString());
				} catch (IOException e) {
					System.err.println("Delete command failed, so, tried to replace. Failed again.");
				}
			} catch (InterruptedException e1) {
				System.err.println("Couldn't wait.");
			}

		}

		// Reads the finished output back and attaches the input's tag, including the comment set
		// in the constructor; if replacement failed, this tags the .tmp file.
		try {
			AudioFile tagOut     = AudioFileIO.read(this.outPath.toFile());
			// Example: the comment "ReComp -9" with 3 scaled segments becomes "ReComp -9, Peaks:
			// 3".
			if (this.needsRecomp) {
				String comments = tag.getFirst(FieldKey.COMMENT);

				tag.setField(FieldKey.COMMENT, comments + ", Peaks: " + this.count);
			}
			tagOut.setTag(this.tag);

			try {
				AudioFileIO.write(tagOut);
			} catch (CannotWriteException e) {
				System.err.println("Fialed to commit the tag to the wav.");
			}
		} catch (CannotReadException e) {
			System.err.println("Audio tagger can't read that one.");
		} catch (TagException e) {
			System.err.println("I don't know. Something went wrong.");
		} catch (ReadOnlyFileException e) {
			System.err.println("Lameness. Can't open a read only file.");
		} catch (InvalidAudioFrameException e) {
			System.err.println("Are you sure that's an audio file?");
		} catch (IOException e) {
			System.err.println("Tagger IO died.");
		}

	}

	/**
	 * Transposes frame pairs into the channel-major array that writeFrames takes and writes the
	 * whole segment in one call. Every pair has length 2, so the array always has two rows, even
	 * for mono input.
	 */
	public void addSamplesToFinal(ArrayList<Integer[]> section) {
		int    [][] toFile = new int    [section.get(0).length][section.size()];
		int counter      = 0;
		for (Integer[] frame: section) {
			toFile[0][counter] = frame[0];
			toFile[1][counter] = frame[1];
			counter++;
		}

		try {
			this.outFile.writeFrames(toFile, section.size());
		} catch (IOException | WavFileException e) {
			System.err.println("Tried but failed to write to the output file.");
		}
	}

	/**
	 * Returns a new list in which each channel value beyond ±3 is multiplied by amount divided by
	 * the segment peak and truncated toward zero by the int cast. Example: peak 14000, amount
	 * 13045 and value 7000 give 6522.
	 */
	@SuppressWarnings("SuspiciousNameCombination")
	public ArrayList<Integer[]> volumeChange(ArrayList<Integer[]> peak, int currentPeakLevel) {
		ArrayList<Integer[]> modifiedPeak = new ArrayList<Integer[]>();

		double modifyBy = this.valueMultiply(currentPeakLevel, this.amount);

		int tmpRight;
		int tmpLeft;

		for (Integer[] frame: peak) {
			if (Math.abs(frame[0]) > 3) {
				tmpRight = (int)(frame[0] * modifyBy);
			} else {
				tmpRight = frame[0];
			}
			if (Math.abs(frame[1]) > 3) {
				tmpLeft  = (int)(frame[1] * modifyBy);
			} else {
				tmpLeft = frame[1];
			}

			modifiedPeak.add(new Integer[] {tmpRight, tmpLeft});
		}

		return modifiedPeak;
	}

	/**
	 * Returns target / |currentValue|, because ((|c| - t) / |c|) - 1 simplifies to -t / |c|. For
	 * example, a peak of 20000 with amount 11626 gives 0.5813, which scales the loudest sample
	 * down to exactly 11626.
	 */
	public double valueMultiply(double currentValue, double target) {
		// A currentValue of 0 makes the quotient infinite; peakCompress only reaches this with a
		// peak above amount.
		return Math.abs((Math.abs(currentValue) - target) / Math.abs(currentValue) - 1);
	}

	/**
	 * Largest absolute value over both slots of every frame, or 0 for an empty list.
	 */
	public int maxLevel(ArrayList<Integer[]> peak) {
		int maxRight = 0;
		int maxLeft  = 0;

		for (Integer[] sample: peak) {
			if (Math.abs(sample[0]) > maxRight) maxRight = Math.abs(sample[0]);
			if (Math.abs(sample[1]) > maxLeft)  maxLeft  = Math.abs(sample[1]);
		}

		return (maxRight > maxLeft) ? maxRight : maxLeft;
	}

	/**
	 * Looks only at the last frame and returns the larger magnitude of its two slots; an empty
	 * list throws, but peakCompress always adds a frame first.
	 */
	public int minLevel(ArrayList<Integer[]> peak) {
		int maxRight = 0;
		int maxLeft  = 0;

		int endOfPeak = peak.size() - 1;
		Integer[] sample = peak.get(endOfPeak);

		if (Math.abs(sample[0]) > maxRight) maxRight = Math.abs(sample[0]);
		if (Math.abs(sample[1]) > maxLeft)  maxLeft  = Math.abs(sample[1]);

		return (maxRight > maxLeft) ? maxRight : maxLeft;
	}

	/**
	 * Scans every sample as doubles, 100 frames per read, and reports whether the lowest or
	 * highest exceeds level in magnitude. Any exception is printed, and the flag is returned as
	 * set so far.
	 */
	public boolean maxWavFileLevel(Path wavPath, double level) {
		boolean isOverLevel = false;
		try {
			WavFile wavFile = WavFile.openWavFile(new File(wavPath.toString()));

			System.out.printf("Channels: %d, Frames: %d, Valid Bits: %d, Sample Rate: %d\n", wavFile.getNumChannels(), wavFile.getNumFrames(), wavFile.getValidBits(), wavFile.getSampleRate());

			// Get the number of audio channels in the wav file
			int numChannels = wavFile.getNumChannels();



			double[] buffer = new double[100 * numChannels];

			int framesRead;
			// If no frames are read, min stays at Double.MAX_VALUE and the check below returns
			// true.
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;

			do {
				// Read frames into buffer
				framesRead = wavFile.readFrames(buffer, 100);

				// Loop through frames and look for minimum and maximum value
				for (int s = 0; s < framesRead * numChannels; s++) {
					if (buffer[s] > max) max = buffer[s];
					if (buffer[s] < min) min = buffer[s];
				}
			} while (framesRead != 0);



			// Close the wavFile
			wavFile.close();

			if (Math.abs(min) > level)
				isOverLevel = true;
			if (max > level)
				isOverLevel = true;


			// Output the minimum and maximum value
			System.out.printf("Min: %f, Max: %f\n", min, max);
			if (min == -1 || max == 1) {
				String warningThing = "Warning: " + this.inPath.getFileName() + " probably needs declipped again!" + System.lineSeparator();

				Files.write(this.logPath, warningThing.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
		} catch (Exception e) {
			System.err.println(e);
		}

		return isOverLevel;
	}

	/**
	 * Values within ±1 leave ZERO unchanged. From a sign state, reaching zero or the opposite sign
	 * toggles passed and flips the state, so 5, 0, 0 gives POSITIVE, then NEGATIVE with a toggle,
	 * then POSITIVE with another toggle.
	 */
	public void oscillator(int right) {
		if (this.rightState  == WaveState.ZERO) {
			if (right > 1) {
				this.rightState = WaveState.POSITIVE;
			}

			if (right < -1) {
				this.rightState = WaveState.NEGATIVE;
			}
		} else if (this.rightState  == WaveState.POSITIVE) {
			if (right <= 0) {
				this.togglePassed();
				this.rightState = WaveState.NEGATIVE;
			}
		} else if (this.rightState  == WaveState.NEGATIVE) {
			if (right >= 0) {
				this.togglePassed();
				this.rightState = WaveState.POSITIVE;
			}
		}
	}

	/**
	 * Threshold that maxWavFileLevel compares samples against. Unknown strings get the value for
	 * "9", whereas the constructor gives other numeric levels amount 20000.
	 */
	public static double parseLevel(String inputLevel) {
		switch(inputLevel) {
		case "9" : return 0.354797;
		case "8" : return 0.398102;
		case "7" : return 0.446655;
		case "6" : return 0.501160;
		default : return 0.354797;
		}
	}

	/**
	 * Arguments are input, output, log file and an optional level that defaults to "9".
	 * needsRecomp both gates peakCompress and adds the peak count to the tag.
	 */
	public static void main(String[] args) {
		if (args.length < 3) {
			System.out.println("Come on man, we need more arguments.");
			return;
		}

		String inWave = args[0];
		String outWave = args[1];
		String logFile = args[2];

		String level;

		if (args.length > 3) {
			level = args[3];
		} else {
			level = "9";
		}

		Comp comp = new Comp(inWave, outWave, logFile, level);
		comp.needsRecomp = comp.maxWavFileLevel(comp.getInPath(), Comp.parseLevel(level));
		System.out.println("Needs ReComp:");
		System.out.println(comp.needsRecomp);
		if (comp.needsRecomp) {
			comp.peakCompress();
		} else {
			// The constructor already created the output (OUT, or the ".tmp" when working in place).
			// When no compression is needed, it is closed and removed so the original stays untouched.
			try {
				comp.inFile.close();
				comp.outFile.close();
			} catch (IOException e) {
				System.err.println("Gotta keep that tmp file man.");
			}
			comp.outPath.toFile().delete();
		}

		try {
			// Every run appends one summary line, including runs where nothing was compressed and
			// the count is 0.
			Files.write(comp.logPath, comp.toString().getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			System.err.println("That log file is bad man.");
		}

		System.out.println(comp.toString());

	}

	@Override
	public String toString() {
		return this.inPath.getFileName() + " Reduced: " + this.count + " peaks." + System.lineSeparator();
	}

	/**
	 * @return the inPath
	 */
	public Path getInPath() {
		return this.inPath;
	}

	/**
	 * @param inPath the inPath to set
	 */
	public void setInPath(String inPath) {
		// Only the path changes: inFile stays open on the file read in the constructor, while
		// main's level check reads whichever path is set here.
		this.inPath = Paths.get(inPath);
	}

	/**
	 * @return the outPath
	 */
	public Path getOutPath() {
		return this.outPath;
	}

	/**
	 * @param outPath the outPath to set
	 */
	public void setOutPath(String outPath) {
		// outFile is not reopened; the new path only affects the tag step, the replacement and
		// main's delete.
		this.outPath = Paths.get(outPath);
	}

	/**
	 * @return the inFile
	 */
	public WavFile getInFile() {
		return this.inFile;
	}

	/**
	 * @param inFile the inFile to set
	 */
	public void setInFile(WavFile inFile) {
		this.inFile = inFile;
	}

	/**
	 * @return the outFile
	 */
	public WavFile getOutFile() {
		return this.outFile;
	}

	/**
	 * @param outFile the outFile to set
	 */
	public void setOutFile(WavFile outFile) {
		this.outFile = outFile;
	}

	/**
	 * @return the passed
	 */
	public boolean isPassed() {
		return this.passed;
	}

	/**
	 * Flips the passed flag.
	 */
	public void togglePassed() {
		if (this.passed) {
			this.passed = false;
		} else {
			this.passed = true;
		}
	}

	/**
	 * @return the amount
	 */
	public int getAmount() {
		return this.amount;
	}

	/**
	 * @param amount the amount to set
	 */
	public void setAmount(int amount) {
		this.amount = amount;
	}

	/**
	 * @return the samples
	 */
	public ArrayList<Integer[]> getSamples() {
		return this.samples;
	}

	/**
	 * @param samples the samples to set
	 */
	public void setSamples(ArrayList<Integer[]> samples) {
		this.samples = samples;
	}

	/**
	 * @return the rightState
	 */
	public WaveState getRightState() {
		return this.rightState;
	}

	/**
	 * @param rightState the rightState to set
	 */
	public void setRightState(WaveState rightState) {
		this.rightState = rightState;
	}

	/**
	 * @return the count
	 */
	public int getCount() {
		return this.count;
	}

	/**
	 * @param count the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}
}
