/*
 * The singing screen and the app's static audio routines. onCreate starts PrepareTask, which
 * clears the unzip folder, unpacks the song package, reads the first .ksc lyrics into the static
 * lyrics vector, optionally pitch-shifts music.wav, and saves it as tmp/convert.wav. onPostExecute
 * resets PlayService's static fields and starts the service. startRenderLyric, reached through
 * getInstance, starts a 100 ms redraw loop that runs until songDuration has passed or Finish is
 * pressed. finishSinging then stops the recording and the service and opens SoundsMixView. The WAV
 * helpers hold whole 16-bit PCM files in memory.
 */
package com.syririo.karaokegallery;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syririo.common.BaseActivity;
import com.syririo.common.Constants;
import com.syririo.karaokegallery.provider.DatabaseHelper;
import com.syririo.karaokegallery.ringdroid.KscLyricsParser;
import com.syririo.midi.KscLyricsExtractor;
import com.syririo.midi.LyricsEvent;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

/*
 * The singing screen: unpacks the downloaded song, plays its accompaniment through PlayService
 * while the voice is recorded, shows the lyrics as the song plays, then opens the mix screen.
 * Its static methods are the app's audio engine (record, mix, pitch, mp3).
 */
public class AndroidKaraokeGalleryActivity extends BaseActivity {

	private static final String TMP_PATH = Constants.DUDE8_PATH_ROOT + "tmp/";
	private static final String UNZIP_PATH = Constants.DUDE8_PATH_ROOT + "unzip/";
	/**
	 * The voice is captured and echoed back at 44100 Hz, mono, 16-bit.
	 */
	private static final int RECORD_RATE = 44100;
	private static final int MIN_NOTE_FRAMES = 3; // 150 ms

	/**
	 * PrepareTask replaces this vector on a background thread, and the UI-thread render loop reads
	 * it afterwards. The previous song's events remain until the new task reassigns it.
	 */
	static Vector<LyricsEvent> lyrics = new Vector<LyricsEvent>();
	static boolean isPluged = false;
	static boolean isUsbConnected = false;
	/**
	 * volatile because it is set from the caller's thread and read by the record thread on every
	 * buffer.
	 */
	static volatile int monitorVolume = 0;

	private static AndroidKaraokeGalleryActivity instance = null;
	/**
	 * The record thread polls this flag on every buffer, so the false written by stopRecording
	 * stops the loop without a lock.
	 */
	private static volatile boolean recording = false;
	private static Thread recordThread = null;

	private final Handler handler = new Handler();
	private TextView lineTv, lineSungTv, nextLineTv;
	private View finishBtn;
	private String songTitle = "";
	private String songId;
	private long songDuration = 0;
	private long renderStart = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.karaoke_sing);
		// Kept so that getInstance can reach the live screen; onDestroy clears it.
		instance = this;
		lineTv = (TextView) findViewById(R.id.karaoke_line);
		lineSungTv = (TextView) findViewById(R.id.karaoke_line_sung);
		nextLineTv = (TextView) findViewById(R.id.karaoke_next_line);
		finishBtn = findViewById(R.id.karaoke_finish);
		// Finish becomes enabled only in startRenderLyric, once the lyric clock has an origin.
		finishBtn.setEnabled(false);
		finishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSinging();
			}
		});
		songId = getIntent().getStringExtra("EXTRA_SONG_ID");
		// The voice is echoed at full volume only when isPluged or isUsbConnected is set;
		// otherwise it is muted.
		setNativeVolume(isPluged || isUsbConnected ? 100 : 0);
		// params[0] is the song package path and params[1] is the pitch shift in semitones as
		// text, which may be null or empty.
		new PrepareTask().execute(getIntent().getStringExtra("localUrl"),
				getIntent().getStringExtra("EXTRA_PITCH_SHIFT"));
	}

	/** Unpacks the song, writes tmp/lyrics.ksc and tmp/convert.wav, fills lyrics. */
	private class PrepareTask extends AsyncTask<String, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(AndroidKaraokeGalleryActivity.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.karaoke_preparing));
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			new File(TMP_PATH).mkdirs();
			new File(Constants.RECORD_PATH).mkdirs();
			// Emptying the folder leaves only this song's files under the fixed names read below.
			// listFiles returns null when the folder does not exist.
			File[] old = new File(UNZIP_PATH).listFiles();
			if (old != null) {
				for (File f : old) f.delete();
			}
			new Decompress(params[0], Constants.DUDE8_PATH_ROOT + "unzip", getString(R.string.song_package_password),
					getString(R.string.song_package_keyword)).unzip();
			File ksc = new File(TMP_PATH + "lyrics.ksc");
			ksc.delete();
			// The vector is reset first, so a failure before extraction leaves it empty and the
			// task reports false.
			lyrics = new Vector<LyricsEvent>();
			try {
				ZipFile zip = new ZipFile(UNZIP_PATH + "lyrics_ksc.zip");
				// Only the first entry ending in .ksc is extracted, and it is renamed to
				// lyrics.ksc.
				for (Object h : zip.getFileHeaders()) {
					if (((FileHeader) h).getFileName().endsWith(".ksc")) {
						zip.extractFile((FileHeader) h, TMP_PATH, null, ksc.getName());
						break;
					}
				}
				if (ksc.exists()) {
					lyrics = new KscLyricsExtractor().ExtractLyrics(new FileInputStream(ksc), false);
					songTitle = new KscLyricsParser(ksc.getPath(), "UTF-8").getSongName();
				}
				Wav music = readWav(UNZIP_PATH + "music.wav");
				// A null or blank shift means no change. For example, " 2" parses to 2, which
				// raises the pitch by a ratio of 2^(2/12) ≈ 1.122.
				int shift = TextUtils.isEmpty(params[1]) ? 0 : Integer.parseInt(params[1].trim());
				if (shift != 0) {
					shiftPitch(music, shift);
				}
				writeWav(TMP_PATH + "convert.wav", music);
				// Length in ms, computed in long arithmetic. For example, stereo 44100 Hz with
				// 10,584,000 samples gives 5,292,000 frames and 120000 ms.
				songDuration = music.data.length / music.channels * 1000L / music.rate;
				// The task succeeds only with non-empty lyrics, even if the music converted.
				// showLyrics depends on this, since it reads lyrics.get(0).
				return !lyrics.isEmpty();
			} catch (ZipException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// The task can finish after the screen has closed; in that case the service is not
			// started.
			if (isFinishing()) {
				return;
			}
			if (!ok) {
				Toast.makeText(AndroidKaraokeGalleryActivity.this, R.string.karaoke_no_song, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			setTitle(songTitle);
			// These shared static fields are read by PlayService, so they must be reset from any
			// earlier run before startService.
			PlayService.uri = Uri.fromFile(new File(TMP_PATH + "convert.wav"));
			PlayService.delta = 0;
			PlayService.previous_delta = -1;
			PlayService.setdelta = false;
			PlayService.setrecord = true;
			PlayService.prepared = false;
			PlayService.offset = 0;
			Intent intent = new Intent(AndroidKaraokeGalleryActivity.this, PlayService.class);
			intent.putExtra("type", "kg");
			startService(intent);
		}
	}

	public static AndroidKaraokeGalleryActivity getInstance() {
		return instance;
	}

	/** Called by PlayService's thread once the accompaniment has started. */
	public void startRenderLyric() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// renderStart is back-dated by PlayService.delta, so the lyric position starts
				// delta ms into the song. uptimeMillis does not follow wall-clock changes.
				renderStart = SystemClock.uptimeMillis() - PlayService.delta;
				finishBtn.setEnabled(true);
				handler.post(renderTask);
			}
		});
	}

	private final Runnable renderTask = new Runnable() {
		@Override
		public void run() {
			// Redraws every 100 ms. Once pos reaches songDuration, the screen finishes itself as
			// if Finish were pressed.
			long pos = SystemClock.uptimeMillis() - renderStart;
			if (pos >= songDuration) {
				finishSinging();
				return;
			}
			showLyrics(pos);
			handler.postDelayed(this, 100);
		}
	};

	/** Shows the line being sung (its sung part coloured over it) and the next line. */
	private void showLyrics(long pos) {
		// e is the last event whose timestamp is at or before pos, or -1 before the first one. s
		// walks back to the event starting with "/", which opens a line. Example: events "/Hel"@0,
		// "lo"@500, "/World"@1200 with pos 700 give e=1 and s=0; sung is "Hello", line is "Hello",
		// n=2, and next is "World". Before the first event, appendLine(0, -1, …) adds nothing, so
		// sung is empty.
		int e = -1;
		while (e + 1 < lyrics.size() && lyrics.get(e + 1).timestamp <= pos) e++;
		int s = Math.max(e, 0);
		while (s > 0 && !lyrics.get(s).text.startsWith("/")) s--;
		StringBuilder sung = new StringBuilder(), line = new StringBuilder(), next = new StringBuilder();
		appendLine(s, e, sung);
		int n = appendLine(s, Integer.MAX_VALUE, line);
		if (n < lyrics.size()) {
			appendLine(n, Integer.MAX_VALUE, next);
		}
		lineTv.setText(line);
		lineSungTv.setText(sung);
		nextLineTv.setText(next);
	}

	/** Appends the texts of the line starting at i, up to event last; returns the next line's start. */
	private int appendLine(int i, int last, StringBuilder sb) {
		// The do-while always takes event i, even without a leading "/", then stops before the
		// next "/" event or at the end. Events past last are stepped over without being appended,
		// so the returned index is still the next line's start.
		do {
			String text = lyrics.get(i).text;
			if (i <= last) sb.append(text.startsWith("/") ? text.substring(1) : text);
			i++;
		} while (i < lyrics.size() && !lyrics.get(i).text.startsWith("/"));
		return i;
	}

	private void finishSinging() {
		// The loop is cancelled first so it cannot call back in. stopRecording joins the record
		// thread, so recordSample.wav has its final header before the mix screen opens.
		handler.removeCallbacks(renderTask);
		stopRecording();
		stopService(new Intent(this, PlayService.class));
		Intent intent = new Intent(this, SoundsMixView.class);
		intent.putExtra("songTitle", songTitle);
		intent.putExtra("passedSongId", songId);
		intent.putExtra("mix_offset", PlayService.offset);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Repeats finishSinging's teardown for a screen closed some other way. Both calls do
		// nothing when already done, because recordThread is null and the callbacks are gone.
		handler.removeCallbacks(renderTask);
		stopRecording();
		stopService(new Intent(this, PlayService.class));
		instance = null;
		super.onDestroy();
	}

	/** Refreshes the My records tab. */
	public static void refreshRecord() {
		// Observers registered on the record table URI are told to reload.
		KaraokeApplication.getAppContext().getContentResolver()
				.notifyChange(DatabaseHelper.RecordTable.CONTENT_URI, null);
	}

	/** Voice monitor volume in percent; 0 mutes it. */
	public static void setNativeVolume(int volume) {
		monitorVolume = volume;
	}

	/** Records the microphone into tmp/recordSample.wav until stopRecording; while a recording
	 * runs, it is the only one (PlayService's onStart and onPrepared may both start the song). */
	public static synchronized void startRecording() {
		// synchronized together with the flag, so a second call returns while a recording runs.
		if (recording) {
			return;
		}
		// Sizes are in bytes. The buffer is at least 4410 bytes, which is 2205 16-bit mono samples
		// or 50 ms, or the device minimum if that is larger.
		final int size = Math.max(RECORD_RATE / 10, AudioRecord.getMinBufferSize(RECORD_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
		final AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORD_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		final AudioTrack monitor = new AudioTrack(AudioManager.STREAM_MUSIC, RECORD_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, AudioTrack.getMinBufferSize(
				RECORD_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)), AudioTrack.MODE_STREAM);
		recorder.startRecording();
		monitor.play();
		recording = true;
		recordThread = new Thread() {
			@Override
			public void run() {
				try {
					RandomAccessFile out = new RandomAccessFile(TMP_PATH + "recordSample.wav", "rw");
					out.setLength(0);
					// The header is written first with a data length of 0 and patched after the
					// loop. For example, 10 s gives 882000 data bytes and a RIFF size of 882036.
					out.write(wavHeader(RECORD_RATE, 1, 0));
					byte[] buf = new byte[size];
					while (recording) {
						int n = recorder.read(buf, 0, size);
						// A negative read is an error code; the loop stops and the file is
						// finalised with what was already written.
						if (n < 0) break;
						out.write(buf, 0, n);
						// setVolume is applied on every buffer, so a setNativeVolume change takes
						// effect within one buffer; at 0 the monitor gets no data.
						if (monitorVolume > 0) {
							monitor.setVolume(monitorVolume / 100f);
							monitor.write(buf, 0, n);
						}
					}
					out.seek(0);
					out.write(wavHeader(RECORD_RATE, 1, out.length() - 44));
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The recorder and monitor are released on this thread after the file work, even
				// when an IOException occurred.
				recorder.stop();
				recorder.release();
				monitor.release();
			}
		};
		recordThread.start();
	}

	public static void stopRecording() {
		// The flag is cleared, then the thread is joined, so the caller resumes only after the WAV
		// header is final. Nulling recordThread first makes a second call skip the join.
		recording = false;
		Thread t = recordThread;
		recordThread = null;
		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}
	}

	/** Writes the music with the voice laid on it, voice sample at music time + offsetMs. */
	public static void mixwav(String musicWav, String voiceWav, String outWav, int offsetMs) {
		try {
			Wav m = readWav(musicWav), v = readWav(voiceWav);
			int frames = m.data.length / m.channels, vFrames = v.data.length / v.channels;
			for (int i = 0; i < frames; i++) {
				// Maps music frame i to a voice frame by the rate ratio plus the offset. At 44100
				// Hz for both and offsetMs 200, j = i + 8820. Frames outside the voice leave the
				// music unchanged. Only the voice's first channel is added to every music channel,
				// then clipped.
				long j = (long) i * v.rate / m.rate + (long) offsetMs * v.rate / 1000;
				if (j < 0 || j >= vFrames) continue;
				for (int c = 0; c < m.channels; c++) {
					m.data[i * m.channels + c] = clip(m.data[i * m.channels + c] + v.data[(int) j * v.channels]);
				}
			}
			writeWav(outWav, m);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one line per 50 ms frame: "frame freqHz voiced weight", weight being the frame's
	 * RMS level. The pitch is found by the YIN difference function on a ~11 kHz copy.
	 */
	public static void getPitch(String wav, String pitchOut) {
		try {
			Wav w = readWav(wav);
			// Averages step samples of the first channel. 44100 and 48000 Hz both give step 4, so
			// sr is 11025 or 12000.
			int step = Math.max(1, w.rate / 11025), sr = w.rate / step;
			float[] x = new float[w.data.length / w.channels / step];
			for (int i = 0; i < x.length; i++) {
				for (int k = 0; k < step; k++) x[i] += w.data[(i * step + k) * w.channels];
				x[i] /= step;
			}
			// At sr 11025, hop is 551 samples (50 ms) and lags run from 11 to 137, a range of
			// about 1000 Hz down to 80 Hz.
			int hop = sr / 20, minLag = sr / 1000, maxLag = sr / 80;
			float[] d = new float[maxLag + 2];
			PrintWriter out = new PrintWriter(new FileWriter(pitchOut));
			// The bound keeps s + j + t inside x for every lag; trailing audio shorter than that
			// produces no line.
			for (int f = 0, s = 0; s + hop + maxLag + 1 <= x.length; f++, s += hop) {
				double energy = 0, sum = 0;
				for (int j = 0; j < hop; j++) energy += x[s + j] * x[s + j];
				for (int t = 1; t <= maxLag + 1; t++) {
					double dt = 0;
					for (int j = 0; j < hop; j++) {
						double e = x[s + j] - x[s + j + t];
						dt += e * e;
					}
					sum += dt;
					// Cumulative mean normalised difference: each lag's difference is divided by
					// the mean over lags 1..t. Silence, with a sum of 0, gives 1.
					d[t] = sum > 0 ? (float) (dt * t / sum) : 1;
				}
				int tau = -1;
				// Takes the first lag under 0.15, then follows the descent to its local minimum.
				// If no lag qualifies, the frame is unvoiced with freq 0.
				for (int t = minLag; t <= maxLag; t++) {
					if (d[t] < 0.15) {
						while (t < maxLag && d[t + 1] < d[t]) t++;
						tau = t;
						break;
					}
				}
				double freq = 0;
				if (tau > 0) {
					// Parabolic interpolation over the neighbours; d has maxLag+2 slots, so
					// d[tau+1] exists. For example, tau 50 with no correction gives 11025/50 =
					// 220.5 Hz.
					double a = d[tau - 1], b = d[tau], c = d[tau + 1], den = a - 2 * b + c;
					freq = sr / (tau + (den != 0 ? 0.5 * (a - c) / den : 0));
				}
				// A line looks like "12 220.50 1 830". Locale.US keeps the decimal point a dot for
				// pitchSeg's Double.parseDouble.
				out.println(String.format(Locale.US, "%d %.2f %d %d", f, freq, tau > 0 ? 1 : 0,
						(int) Math.sqrt(energy / hop)));
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Marks unvoiced, in place, voiced runs (split at jumps over 1.5 semitones) shorter than a note. */
	public static void pitchSeg(String pitchFile) {
		try {
			ArrayList<String[]> rows = new ArrayList<String[]>();
			BufferedReader in = new BufferedReader(new FileReader(pitchFile));
			String line;
			while ((line = in.readLine()) != null) rows.add(line.split(" "));
			in.close();
			int start = -1;
			// Runs one step past the end with voiced false so the last run is closed. A row
			// continues the run within 1.5 semitones: 220→233 Hz is about 0.99 and continues,
			// while 220→247 Hz is about 2.0 and starts a new run.
			for (int i = 0; i <= rows.size(); i++) {
				boolean voiced = i < rows.size() && Double.parseDouble(rows.get(i)[2]) != 0;
				if (voiced && start >= 0 && Math.abs(12 * Math.log(Double.parseDouble(rows.get(i)[1])
						/ Double.parseDouble(rows.get(i - 1)[1])) / Math.log(2)) < 1.5) {
					continue;
				}
				// A run ending here shorter than 3 frames has its freq and voiced columns set to
				// "0"; its frame number and weight are kept.
				if (start >= 0 && i - start < MIN_NOTE_FRAMES) {
					for (int k = start; k < i; k++) {
						rows.get(k)[1] = "0";
						rows.get(k)[2] = "0";
					}
				}
				// A voiced row that broke the run starts a new one; an unvoiced row leaves none
				// open.
				start = voiced ? i : -1;
			}
			PrintWriter out = new PrintWriter(new FileWriter(pitchFile));
			for (String[] row : rows) out.println(TextUtils.join(" ", row));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Encodes with jump3r, which writes the mp3 as it goes. */
	public static void encodeWavToMp3(String wav, String mp3) {
		try {
			new de.sciss.jump3r.Main().run(new String[]{wav, mp3});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shifts the pitch by the semitones keeping the length: a WSOLA time stretch by the ratio
	 * (each frame taken near its place where it best continues the previous one), then
	 * resampling back to the original length.
	 */
	static void shiftPitch(Wav w, int semitones) {
		// +2 semitones gives a ratio of about 1.1225. The audio is stretched to len × ratio, then
		// read back at every ratio-th point, which keeps the length and raises the pitch.
		double ratio = Math.pow(2, semitones / 12.0);
		// Uses 1024-sample frames with a 512-sample hop, searching ±256 samples around each
		// nominal position.
		int ch = w.channels, len = w.data.length / ch, n = 1024, hop = n / 2, tol = hop / 2;
		// The sum of all channels is padded by n + tol, so correlation reads near the end stay in
		// bounds.
		float[] mono = new float[len + n + tol];
		for (int i = 0; i < len * ch; i++) mono[i / ch] += w.data[i];
		int[] pos = new int[(int) (len * ratio / hop) + 3];
		for (int k = 1; k < pos.length; k++) {
			// nominal is where frame k would come from under a plain stretch, and natural is the
			// continuation of the previous frame. The start within ±tol whose every-fourth-sample
			// correlation with natural is highest wins.
			int nominal = Math.min(len, (int) (k * hop / ratio)), natural = pos[k - 1] + hop;
			double best = Double.NEGATIVE_INFINITY;
			for (int a = Math.max(0, nominal - tol); a <= nominal + tol; a++) {
				double corr = 0;
				for (int i = 0; i < hop; i += 4) corr += mono[a + i] * mono[natural + i];
				if (corr > best) {
					best = corr;
					pos[k] = a;
				}
			}
		}
		float[] win = new float[n];
		// A periodic Hann window. Overlapped at half its length, the windows sum to 1, so
		// overlap-add keeps the level.
		for (int i = 0; i < n; i++) win[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / n));
		float[] y = new float[pos.length * hop + n];
		for (int c = 0; c < ch; c++) {
			Arrays.fill(y, 0);
			for (int k = 0; k < pos.length; k++) {
				for (int i = 0; i < n && pos[k] + i < len; i++) y[k * hop + i] += w.data[(pos[k] + i) * ch + c] * win[i];
			}
			for (int i = 0; i < len; i++) {
				// Linear interpolation at p = i × ratio. For example, ratio 1.1225 and i=100 give
				// p=112.25, so the value is 0.75·y[112] + 0.25·y[113].
				double p = i * ratio, fr = p - (int) p;
				w.data[i * ch + c] = clip((int) Math.round(y[(int) p] * (1 - fr) + y[(int) p + 1] * fr));
			}
		}
	}

	/**
	 * Saturates at -32768 and 32767 instead of letting the cast to short wrap.
	 */
	private static short clip(int s) {
		return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
	}

	/** A 16-bit PCM WAV: interleaved samples. */
	static class Wav {
		int rate, channels;
		short[] data;
	}

	static Wav readWav(String path) throws IOException {
		RandomAccessFile f = new RandomAccessFile(path, "r");
		byte[] b = new byte[(int) f.length()];
		f.readFully(b);
		f.close();
		ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		Wav w = new Wav();
		// Walks the chunks after the 12-byte RIFF header, stepping 8 + size plus a pad byte for
		// odd sizes. It reads channels and rate from "fmt " and returns at the first "data" chunk.
		// Bits per sample are not read: samples are taken as 16-bit little-endian.
		for (int pos = 12; pos + 8 <= b.length; pos += 8 + bb.getInt(pos + 4) + (bb.getInt(pos + 4) & 1)) {
			String id = new String(b, pos, 4, "US-ASCII");
			if (id.equals("fmt ")) {
				w.channels = bb.getShort(pos + 10);
				w.rate = bb.getInt(pos + 12);
			} else if (id.equals("data")) {
				// The length is clamped to the bytes actually present, so a truncated file still
				// reads.
				w.data = new short[Math.min(bb.getInt(pos + 4), b.length - pos - 8) / 2];
				bb.position(pos + 8);
				bb.asShortBuffer().get(w.data);
				return w;
			}
		}
		throw new IOException("no data in " + path);
	}

	static void writeWav(String path, Wav w) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(44 + w.data.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		// asShortBuffer starts at the buffer's current position, so the header must be put first
		// for the samples to land at byte 44.
		bb.put(wavHeader(w.rate, w.channels, w.data.length * 2));
		bb.asShortBuffer().put(w.data);
		FileOutputStream out = new FileOutputStream(path);
		out.write(bb.array());
		out.close();
	}

	/**
	 * The canonical 44-byte PCM header. For 44100 Hz mono it holds a byte rate of 88200 and a
	 * block align of 2.
	 */
	private static byte[] wavHeader(int rate, int channels, long dataLen) {
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt((int) (36 + dataLen)).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
				.putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes())
				.putInt((int) dataLen);
		return b.array();
	}
}
