/*
 * Static helpers that rate a recorded performance from a pitch file, format milliseconds as mm:ss,
 * create directories and copy files. rateSinging reads the pitch file line by line and scores
 * pitch closeness and completeness. It returns both scores and writes them, with the device model
 * and OS release, to a score file.
 */
package com.syririo.karaokegallery;

import android.os.Build;

import com.syririo.midi.LyricsEvent;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Vector;

public class AndroidKaraokeUtils {

	/**
	 * Returns [pitchScore, completeScore] on success. Any exception is printed and whatever was
	 * added so far is returned. For example, an empty lyrics vector makes lyrics.get throw after
	 * the pitch score is added, so only that score comes back and no score file is written.
	 */
	public static Vector<Integer> rateSinging(String pitch_file,
			Vector<LyricsEvent> lyrics, String score_file) {
		ArrayList<Integer> onset = new ArrayList<Integer>();
		Vector<Integer> results = new Vector<Integer>();
		boolean prev_pitched = false;
		long sum = 0;
		long count = 0;
		int pitch_count = 0;
		int total_count = 0;
		try {
			InputStream instream = new FileInputStream(pitch_file);

			// prepare the file for reading
			InputStreamReader inputreader = new InputStreamReader(instream);
			BufferedReader buffreader = new BufferedReader(inputreader);

			String line;
			String[] fields;

			// read every line of the file into the line-variable, one line
			// at a time
			while ((line = buffreader.readLine()) != null) {
				fields = line.split(" ");
				total_count++;
				int pitched = (int) Double.parseDouble(fields[2]);
				// A zero third field or a fourth field under 100 skips the line and ends the
				// current run, so the next accepted line is recorded as a new onset.
				if (pitched == 0 || Double.parseDouble(fields[3]) < 100) {
					prev_pitched = false;
					continue;
				}
				pitch_count++;
				if (prev_pitched == false) {
					onset.add(Integer.parseInt(fields[0]));
				}
				prev_pitched = true;

				// judge singing
				Integer off = ((int) (Math.log(Double
						.parseDouble(fields[1]))
						/ Math.log(2.0) * 10000))
						- 67814;
				// Folds negative offsets into 0..832: off = -100 gives (-100 % 833 + 833) % 833 =
				// 733. The next line then adds min(733, 100) = 100, weighted by the fourth field.
				off = (off % 833 + 833) % 833;
				sum += Math.min(off, 833 - off) * (int) Double.parseDouble(fields[3]);
				count += (int) Double.parseDouble(fields[3]);
			}
			// An average of 0 gives sqrt(100) * 10 = 100, and 400 gives 0. Above 400, or with no
			// accepted lines (0.0 / 0 is NaN), the cast yields 0.
			int score_pitch = (int) (Math.sqrt((100 * (1 - sum * 1.0 / count  / 400))) * 10);
			results.add(score_pitch);
			
			// Example: 1200 accepted lines over a lyric span of 120000 gives 1200 * 0.05 / 120 =
			// 0.5, and 0.5 * 200 = 100, which is the cap.
			int score_complete = Math.min((int) (200 * (pitch_count * 0.05 / ((lyrics
					.get(lyrics.size() - 1).timestamp - lyrics.get(0).timestamp) / 1000))), 100);
			results.add(score_complete);
			// close the file again
			instream.close();

			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
					new FileOutputStream(score_file));
			String PhoneModel = Build.MODEL;

			String AndroidVersion = Build.VERSION.RELEASE;

			bufferedOutputStream.write(new String("model:" + PhoneModel
					+ "\nversion:" + AndroidVersion + "\n").getBytes());
			bufferedOutputStream.write(new String("pitch:" + score_pitch
					+ "\ncomplete:" + score_complete).getBytes());
			bufferedOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	/**
	 * Pads both parts to two digits, e.g. 125000 gives "02:05". Minutes do not wrap at an hour, so
	 * 3600000 gives "60:00".
	 */
	public static String convertTime(long t) {
		String mm = t / 60000 + "";
		if (t / 60000 < 10)
			mm = "0" + mm;
		String ss = t % 60000 / 1000 + "";
		if (t % 60000 / 1000 < 10)
			ss = "0" + ss;

		return mm + ":" + ss;
	}

	public static void _dirChecker(String dir) {
		File f = new File(dir);

		if (!f.exists()) {
			f.mkdirs();
		}
	}

	public static void copyFile(File sourceFile, File destFile) {
		try {
			if (!destFile.exists()) {
				destFile.createNewFile();
			}

			FileChannel source = null;
			FileChannel destination = null;

			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
			source.close();
			destination.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	
}
