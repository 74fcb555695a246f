/*
 * Tests Comp, which lowers loud peaks in 16-bit WAV files. Helpers build synthetic tones in a
 * temporary folder and run main with stdout captured. The tests then read results back: frame
 * count and peak, the log's "NAME Reduced: N peaks." lines, and the COMMENT tag through
 * jaudiotagger. Level tests also build Comp directly to check how each level maps to its target
 * and threshold.
 */
package de.lanmelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.github.psambit9791.wavfile.WavFile;

public class CompTest {
	/**
	 * TemporaryFolder gives each test a fresh empty root and deletes it afterwards, so no WAV or
	 * log.txt from one test is seen by another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File file(String name) {
		return new File(folder.getRoot(), name);
	}

	/** Writes the channels as a 16-bit WAV at 44100 Hz. */
	private File write(String name, int[][] samples) throws Exception {
		// The first array index is the channel and the second is the frame, so every channel array
		// must be as long as samples[0].
		WavFile wav = WavFile.newWavFile(file(name), samples.length, samples[0].length, 16, 44100);
		wav.writeFrames(samples, samples[0].length);
		wav.close();
		return file(name);
	}

	/** Writes a 16-bit 440 Hz tone of the given amplitude and channels, then 2000 frames of silence. */
	private File tone(String name, int amplitude, int channels) throws Exception {
		// The 22050 tone frames are half a second at 44100 Hz, and the last 2000 frames stay zero,
		// so each tone file has 24050 frames.
		int[][] samples = new int[channels][22050 + 2000];
		for (int i = 0; i < 22050; i++) {
			// At amplitude 20000 the peak is close to 20000, above the 11626 level-9 target; at
			// amplitude 5000 it stays below that target.
			int value = (int) (amplitude * Math.sin(2 * Math.PI * 440 * i / 44100.0));
			for (int[] channel: samples) channel[i] = value;
		}
		return write(name, samples);
	}

	/** Returns the frame count and the largest absolute sample of a WAV. */
	private long[] framesAndPeak(File file) throws Exception {
		WavFile wav = WavFile.openWavFile(file);
		int frames = (int) wav.getNumFrames();
		int[][] samples = new int[2][frames];
		wav.readFrames(samples, frames);
		wav.close();
		long peak = 0;
		for (int[] channel: samples) {
			for (int sample: channel) peak = Math.max(peak, Math.abs(sample));
		}
		return new long[] {frames, peak};
	}

	/** Tells whether this process still holds the file open, as Linux's /proc shows it. */
	private boolean isOpen(File file) throws Exception {
		// Each entry under /proc/self/fd is a link to an open file, and canonicalizing resolves it
		// to the target path; where /proc is absent, listFiles returns null and the file counts as
		// closed.
		File[] open = new File("/proc/self/fd").listFiles();
		if (open == null) return false;
		File target = file.getCanonicalFile();
		for (File descriptor: open) {
			if (descriptor.getCanonicalFile().equals(target)) return true;
		}
		return false;
	}

	private String comment(File file) throws Exception {
		return AudioFileIO.read(file).getTag().getFirst(FieldKey.COMMENT);
	}

	private String log() throws Exception {
		return new String(Files.readAllBytes(file("log.txt").toPath()));
	}

	/** Runs main as a user would, with the folder's files, and returns what it printed. */
	private String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// Only input, output and log are file names; a fourth level argument passes through as
			// given, and the caller's array is rewritten in place.
			for (int i = 0; i < Math.min(args.length, 3); i++) {
				args[i] = file(args[i]).getPath();
			}
			Comp.main(args);
		} finally {
			// Restoring stdout in finally keeps later output visible even when main throws.
			System.setOut(out);
		}
		return printed.toString();
	}

	/** Returns N of the newest "NAME Reduced: N peaks." line in the log. */
	private int peaksLogged(String name) throws Exception {
		Matcher matcher = Pattern.compile(Pattern.quote(name) + " Reduced: (\\d+) peaks\\.").matcher(log());
		// -1 means no line matched; the loop keeps the last match, so when a test reuses one log
		// across runs, the newest run's count wins.
		int peaks = -1;
		while (matcher.find()) peaks = Integer.parseInt(matcher.group(1));
		assertTrue(log(), peaks >= 0);
		return peaks;
	}

	@Test
	public void compressesIntoNewFile() throws Exception {
		tone("loud.wav", 20000, 2);
		assertTrue(run("loud.wav", "out.wav", "log.txt").contains("true"));

		long[] result = framesAndPeak(file("out.wav"));
		assertEquals(24050, result[0]);
		// With no level argument, the output peak must stay at or under 11626, the value that
		// level "9" maps to, and the tag must read -9.
		assertTrue(result[1] <= 11626 && result[1] > 10000);
		int peaks = peaksLogged("loud.wav");
		assertTrue(peaks > 0);
		assertEquals("ReComp -9, Peaks: " + peaks, comment(file("out.wav")));

		tone("mono.wav", 20000, 1);
		run("mono.wav", "mono-out.wav", "log.txt");
		assertTrue(framesAndPeak(file("mono-out.wav"))[1] <= 11626);
	}

	@Test
	public void compressesInPlaceAndKeepsEarlierComment() throws Exception {
		File file = tone("song.wav", 20000, 2);
		// Giving the same path as input and output makes Comp rewrite the file in place.
		run("song.wav", "song.wav", "log.txt", "8");
		assertTrue(framesAndPeak(file)[1] <= 13045);
		int first = peaksLogged("song.wav");
		assertEquals("ReComp -8, Peaks: " + first, comment(file));
		assertFalse(file("song.wav.tmp").exists());

		run("song.wav", "song.wav", "log.txt", "9");
		assertTrue(framesAndPeak(file)[1] <= 11626);
		// The second run appends its entry to the existing tag after ", " instead of replacing it.
		assertEquals("ReComp -8, Peaks: " + first + ", ReComp -9, Peaks: " + peaksLogged("song.wav"), comment(file));
	}

	@Test
	public void leavesQuietFileAlone() throws Exception {
		File file = tone("quiet.wav", 5000, 2);
		byte[] before = Files.readAllBytes(file.toPath());
		// A 5000 peak needs no work, so the file must stay byte-identical, with no .tmp left
		// behind and no descriptor still open on it.
		assertTrue(run("quiet.wav", "quiet.wav", "log.txt").contains("Needs ReComp:" + System.lineSeparator() + "false"));
		assertArrayEquals(before, Files.readAllBytes(file.toPath()));
		assertFalse(file("quiet.wav.tmp").exists());
		assertEquals(0, peaksLogged("quiet.wav"));
		assertFalse(isOpen(file));

		run("quiet.wav", "out.wav", "log2.txt");
		// Even with a separate output path, nothing is written for a quiet input, yet the log
		// still gets a 0-peak line.
		assertFalse(file("out.wav").exists());
		assertTrue(new String(Files.readAllBytes(file("log2.txt").toPath())).contains("quiet.wav Reduced: 0 peaks."));
	}

	@Test
	public void warnsAboutFullScaleInput() throws Exception {
		int[][] samples = new int[2][4410];
		for (int i = 0; i < 4410; i++) {
			// Half of each 100-frame cycle sits at -32768, the 16-bit minimum, which should
			// trigger the declipping warning.
			samples[0][i] = (i % 100 < 50) ? 20000 : -32768;
			samples[1][i] = samples[0][i];
		}
		write("clipped.wav", samples);

		run("clipped.wav", "out.wav", "log.txt");
		assertTrue(log().contains("Warning: clipped.wav probably needs declipped again!"));
	}

	@Test
	public void refusesTooFewArguments() throws Exception {
		assertTrue(run("in.wav", "out.wav").contains("Come on man, we need more arguments."));
		// Too few arguments must leave the folder empty, with not even a log file created.
		assertEquals(0, folder.getRoot().list().length);
	}

	@Test
	public void levelsMapToTargetsAndThresholds() throws Exception {
		tone("levels.wav", 20000, 2);
		String[] levels = {"9", "8", "7", "6", "5"};
		int[] targets = {11626, 13045, 14636, 16422, 20000};
		// The arrays pair up by index, so level "5" expects target 20000 with threshold 0.354797.
		double[] thresholds = {0.354797, 0.398102, 0.446655, 0.501160, 0.354797};
		for (int i = 0; i < levels.length; i++) {
			Comp comp = new Comp(file("levels.wav").getPath(), file("levels" + i + ".wav").getPath(), file("log.txt").getPath(), levels[i]);
			assertEquals(targets[i], comp.getAmount());
			assertEquals(thresholds[i], Comp.parseLevel(levels[i]), 0);
		}
	}

	@Test
	public void volumeChangeLeavesNearSilentSamplesAlone() throws Exception {
		tone("in.wav", 20000, 2);
		Comp comp = new Comp(file("in.wav").getPath(), file("out.wav").getPath(), file("log.txt").getPath(), "9");
		ArrayList<Integer[]> peak = new ArrayList<Integer[]>();
		// With a reference peak of 23252, {4, -23252} comes back halved as {2, -11626}, while {3,
		// -3} is returned unchanged.
		peak.add(new Integer[] {3, -3});
		peak.add(new Integer[] {4, -23252});
		ArrayList<Integer[]> changed = comp.volumeChange(peak, 23252);
		assertArrayEquals(new Integer[] {3, -3}, changed.get(0));
		assertArrayEquals(new Integer[] {2, -11626}, changed.get(1));
	}
}
