package com.syririo.karaokegallery;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MHAudioRecorder {
	static {
		System.loadLibrary("speexjni"); // speex encoder used for compressing recorded audio
	}
	public native byte[] speexJNI( byte[] rawData );

	public static final boolean RECORDING_UNCOMPRESSED = true;
	public static final boolean RECORDING_COMPRESSED = false;

	private static final int[] sampleRates = {12800, 11025, 16000, 22050, 44100};

	// Interval in milliseconds for the recorder callback (10 times per second)
	private static final int TIMER_INTERVAL = 100;

	// Recorder used for uncompressed recording
	private AudioRecord aRecorder = null;

	// Member variables
	private int useBeat;
	// Recorder used for compressed recording
	private MediaRecorder mRecorder = null;

	// Stores current amplitude (only in uncompressed mode)
	private int cAmplitude = 0;

	// Output file path
	private String fPath = null;

	// Recorder state; see State
	private State state;

	// Upload connection (only in uncompressed mode)
	String m_url = null;
	OutputStream m_output_stream = null;
	HttpURLConnection m_url_conn = null;
	private int payloadSize = 0;
	private int sizeLimit = 768000; // 768 k Byte
	private byte[] buffer;
	private byte[] temp = new byte[sizeLimit];
	private int compressSize;
	private int tmpCount = 0;

	private UploadRunnable ur = null;
	private playBackRunnable pb = null;

	private boolean rUncompressed;
	private short bSamples;
	private short nChannels;
	private int sRate;
	private int aSource;
	private int aFormat;
	private int framePeriod;
	private int bufferSize;
	private String queryResult;
	private AudioTrack ar = null;

	private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener() {
		public void onMarkerReached(AudioRecord recorder) {

		}

		public void onPeriodicNotification(AudioRecord recorder) {
			if ( payloadSize <=  sizeLimit ){
				aRecorder.read(buffer, 0, buffer.length); // Fill buffer with available audio
				try {
					System.arraycopy(buffer, 0, temp, payloadSize, buffer.length); // record data into buffer
					payloadSize += buffer.length;

					// calculate input audio level
					if (bSamples == 16) { // 16 bits per sample
						int sum = 0;
						// 16-bit sample: two bytes, low byte first
						for (int i = 0; i < buffer.length / 2; i++) {
							cAmplitude = Math.abs(getShort(buffer[i * 2], buffer[i * 2 + 1]));
							sum += cAmplitude;
						}
						// Average value for this set of samples
						cAmplitude = sum / (buffer.length / 2);

					} else { // 8 bits per sample
						for (int i = 0; i < buffer.length; i++) {
							if (buffer[i] > cAmplitude) {
								cAmplitude = buffer[i];
							}
						}//end for

					}//end if..else
				}
				catch ( Exception e ) {
					stop();
				}
			}//end if
		}//end method
	}; // end runnable updatelistener

	//--------------------------------------------------------
	// Method: Constructor MHAudioRecorder
	// Description: Default constructor
	//	uncompressed --> recording format
	//	audioSource	-->	audio source (microphone)
	//	sampleRate --> samples per second
	//	channelConfig --> number of channels
	//	audioFormat --> number of bits per sample
	//--------------------------------------------------------
	public MHAudioRecorder(boolean uncompressed, int audioSource,
			int sampleRate, int channelConfig, int audioFormat) {
		try {
			// compressed or uncompressed
			rUncompressed = uncompressed;

			if (rUncompressed) { // Uncompressed recording configuration
				// bits per sample
				if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
					bSamples = 16;
				} else {
					bSamples = 8;
				}

				// number of channels
				if (channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO) {
					nChannels = 1;
				} else {
					nChannels = 2;
				}

				aSource = audioSource;
				sRate = sampleRate;
				aFormat = audioFormat;

				framePeriod = sampleRate * TIMER_INTERVAL / 1000; // number of frames between each notification
				bufferSize = framePeriod * 2 * bSamples * nChannels / 8; // size of audio buffer
				if (bufferSize < AudioRecord.getMinBufferSize(sampleRate,
						channelConfig, audioFormat)) { // Check to make sure buffer size is not smaller than the smallest allowed one 
					bufferSize = AudioRecord.getMinBufferSize(sampleRate,
							channelConfig, audioFormat);
					// Set frame period and timer interval accordingly
					framePeriod = bufferSize / (2 * bSamples * nChannels / 8);
				}

				// initialize recorder
				aRecorder = new AudioRecord(audioSource, sampleRate,
						channelConfig, audioFormat, bufferSize);
				if (aRecorder.getState() != aRecorder.STATE_INITIALIZED)
					throw new Exception("AudioRecord initialization failed");
				aRecorder.setRecordPositionUpdateListener(updateListener);
				aRecorder.setPositionNotificationPeriod(framePeriod);
			} // end if
			else { // Compressed recording configuration (mediarecorder)
				mRecorder = new MediaRecorder();
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			} // end if..else
			cAmplitude = 0;
			fPath = null;
			state = State.INITIALIZING;
		} catch (Exception e) {
			if (e.getMessage() == null) {
				e.printStackTrace();
			}//end if
			state = State.ERROR;
		}//end try...catch
	}//end Constructor

	public State getState() {
		return state;
	}

	public void setUseBeat(int _beat)
	{
		useBeat = _beat;
	}

	public void setAudioTrack( AudioTrack AR ){
		ar = AR;
	}

	public int getSampleRate() {
		return sRate;
	}

	public static MHAudioRecorder getInstance(boolean rUncompressed, int audioSource, int channelConfig, int audioFormat){
		MHAudioRecorder mha = null;
		for( int i = 0; i < sampleRates.length; i++ ) {
			mha = new MHAudioRecorder(rUncompressed, audioSource, sampleRates[i], channelConfig, audioFormat);

			if( mha.getState() != MHAudioRecorder.State.ERROR ) {
				break;
			}
			mha.release(); // free the recorder this rate failed with
		}
		return mha;
	}

	public void setURL( String _url ){
		m_url = _url;
	}
	public boolean connect(){
		boolean retval = false;
		try {
			URL url = new URL( m_url );
			m_url_conn = (HttpURLConnection)url.openConnection();
			m_url_conn.setRequestMethod("POST");
			m_url_conn.setDoOutput(true);
			m_url_conn.setDoInput(true);
			m_url_conn.setUseCaches(false);
			m_url_conn.setChunkedStreamingMode(1024 * 4); // 4 KB chunks
			m_url_conn.setRequestProperty("Content-type", "application/octet-stream");

			m_output_stream = m_url_conn.getOutputStream();

			byte[] sRatebyte = { (byte)useBeat,
					(byte)(sRate >>> 24),
					(byte)(sRate >>> 16),
					(byte)(sRate >>> 8),
					(byte)(sRate >>> 0) }; // beat flag followed by sRate as big-endian bytes

			m_output_stream.write(sRatebyte); // send sRate information
			retval = true;
		}
		catch (MalformedURLException e ) { e.printStackTrace(); }
		catch (IOException e) { e.printStackTrace(); }

		return retval;
	}//end

	/**
	 * 
	 * Sets output file path, call directly after construction/reset.
	 * 
	 * @param argPath output file path
	 *  
	 **/
	public void setOutputFile(String argPath) {
		try {
			if (state == State.INITIALIZING) {
				fPath = argPath;
				if (!rUncompressed) {
					mRecorder.setOutputFile(fPath);
				}
			}
		} catch (Exception e) {
			state = State.ERROR;
		}
	}

	// public method for get current amplitude value
	public int getMaxAmplitude() {
		int result = 0;

		if (state == State.RECORDING) {
			if (rUncompressed) {
				// read uncompressed amplitude value
				result = cAmplitude; // get amplitude value from calculate
				cAmplitude = 0;
			} else {
				// read and hold (reset to zero) mediarecorder amplitude value
				try {
					result = mRecorder.getMaxAmplitude();
				} catch (IllegalStateException e) {
					result = 0;
				}
			}
		}

		return result;
	}

	public float getCurrentAmplitude(){
		return (float)(20.0 * Math.log10( cAmplitude / 32767.0 ));
	}

	//--------------------------------------------------------
	// Method: Prepare
	// Description: Prepares the recorder for recording, in case the recorder
	//  is not in the INITIALIZING state and the file path was not set
	//  the recorder is set to the ERROR state, which makes a reconstruction necessary.
	//	In case uncompressed recording is toggled, the read buffer is allocated.
	//	In case of an exception, the state is changed to ERROR
	//--------------------------------------------------------
	public void prepare() {
		try {
			if (state == State.INITIALIZING) {
				if (rUncompressed) {
					if ((aRecorder.getState() == AudioRecord.STATE_INITIALIZED)
							& (fPath != null)) {
						buffer = new byte[framePeriod * bSamples / 8 * nChannels];
						state = State.READY;
					} else {
						state = State.ERROR;
					}
				} else {
					mRecorder.prepare();
					state = State.READY;
				}
			} else {
				release();
				state = State.ERROR;
			}
		} catch (Exception e) {
			state = State.ERROR;
		}
	}

	//--------------------------------------------------------
	// Method: Release
	// Description: Releases the resources associated with this class, and
	//  removes the unnecessary files, when necessary.
	//	Also disconnects the http connection.
	//--------------------------------------------------------
	public void release() {
		if (state == State.RECORDING) {
			stop();
		} else {
			if ((state == State.READY) & (rUncompressed)) {
				(new File(fPath)).delete();
			}
		}

		if (rUncompressed) {
			if (aRecorder != null) {
				aRecorder.release();
			}
		} else {
			if (mRecorder != null) {
				mRecorder.release();
			}
		}
		
		if ( m_url_conn != null ){
			m_url_conn.disconnect();
		}
	}//end method

	//--------------------------------------------------------
	// Method: Reset
	// Description: Resets the recorder to the INITIALIZING state, as if it was just created.
	//  In case the class was in RECORDING state, the recording is stopped.
	//	In case of exceptions the class is set to the ERROR state.
	//--------------------------------------------------------
	public void reset() {
		try {
			if (state != State.ERROR) {
				release();
				fPath = null; // Reset file path
				cAmplitude = 0; // Reset amplitude
				if (rUncompressed) {
					aRecorder = new AudioRecord(aSource, sRate,
							nChannels + 1, aFormat, bufferSize);
					aRecorder.setRecordPositionUpdateListener(updateListener);
					aRecorder.setPositionNotificationPeriod(framePeriod);
				} else {
					mRecorder = new MediaRecorder();
					mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					mRecorder
					.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				}
				state = State.INITIALIZING;
			}
		} catch (Exception e) {
			state = State.ERROR;
		}
	}

	//--------------------------------------------------------
	// Method: Start
	// Description: Starts the recording, and sets the state to RECORDING.
	//  Call after prepare().
	//--------------------------------------------------------
	public void start() 
	{
		if (state == State.READY) {
			if (rUncompressed) {
				payloadSize = 0;
				aRecorder.startRecording(); // start recording
				aRecorder.read(buffer, 0, buffer.length); // Fill buffer

			} else {
				mRecorder.start();
			}
			state = State.RECORDING;
		} else {
			state = State.ERROR;
		}
	}

	//--------------------------------------------------------
	// Method: Stop
	// Description: Stops the recording, and sets the state to STOPPED.
	//  In case of further usage, a reset is needed.
	//  Encodes the recorded data, posts it to the server and
	//  reads the first line of the reply into queryResult.
	//--------------------------------------------------------
	public void stop() {
		if (state == State.RECORDING) {
			if (rUncompressed) {
				aRecorder.stop();
			} else {
				mRecorder.stop();
			}
			state = State.STOPPED;
		} else {
			state = State.ERROR;
		}

		try {
			if ( payloadSize  > 0 ){
				// process speex encoding (all data)
				byte[] tempb = new byte[payloadSize];
				System.arraycopy(temp, 0, tempb, 0, tempb.length);
				byte[] comp = speexJNI( tempb );

				if( connect() ){
					// send in 200 byte pieces
					int unit = comp.length/200;
					for( int i = 0 ; i < unit; i++ ){
						m_output_stream.write(comp, i*200, 200);
						m_output_stream.flush();
					}
					if( comp.length - unit*200 > 0 ){
						m_output_stream.write(comp, unit*200, comp.length - unit*200);
					}
					m_output_stream.close();

					payloadSize = 0;

					DataInputStream is = new DataInputStream( m_url_conn.getInputStream() );
					BufferedReader in = new BufferedReader(new InputStreamReader(is,"UTF-8"));
					String decodedString = in.readLine();

					queryResult = decodedString;
					is.close();
				}
			}
		}
		catch( IOException e ){ }
	}//end method

	private short getShort(byte argB1, byte argB2) {
		return (short) (argB2 << 8 | argB1 & 0xff);
	}

	public String getQueryResult(){
		return queryResult;
	}

	public void stopAll(){
		stop();
		if ( m_url_conn != null ){
			m_url_conn.disconnect();
		}
	}
	
	public enum State {
		INITIALIZING, READY, RECORDING, ERROR, STOPPED
	}//end Enum

	class playBackRunnable implements Runnable {
		boolean exitFlag = false;
		int processSize = 0;
		byte[] tempBuffer = new byte[1280];

		public void run() {
			do{
				if ( payloadSize - processSize > 0  ){
					System.arraycopy(temp, processSize, tempBuffer, 0, tempBuffer.length);
					ar.write(tempBuffer, 0, tempBuffer.length);
					processSize += tempBuffer.length;
				}
				else{
					try {
						// wait for more recorded data
						Thread.sleep(10);

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while( !exitFlag );
		}

		public void stop(){
			this.exitFlag = true;
		}
	}

	class UploadRunnable implements Runnable
	{
		boolean exitFlag = false;
		int processSize = 0;
		byte[] tempBuffer = new byte[1280];
		int compressedSize = 0;

		private volatile Thread ul_thread;

		public void run() {
			do{
				if ( payloadSize - processSize > 0  ){
					System.arraycopy(temp, processSize, tempBuffer, 0, tempBuffer.length);
					byte[] spx = speexJNI( tempBuffer );
					compressedSize += spx.length;
					try {
						m_output_stream.write(spx, 0, spx.length);
						m_output_stream.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}
					processSize += tempBuffer.length;
				}
				else{
					try {
						// wait for more recorded data
						Thread.sleep(100);

					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			} while( !exitFlag );
			compressedSize = 0;
		}//end run

		public void stop(){
			this.exitFlag = true;
		}
	}//end class
}//end main
