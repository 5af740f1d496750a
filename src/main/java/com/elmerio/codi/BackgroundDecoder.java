/*
 * Runs one microphone listener thread, held in a static field, that records 8 kHz mono 16-bit PCM
 * and turns each non-empty read into a level and an offer code. Consecutive buffers with the same
 * code form a run. When the code changes, a finished non-empty run goes to AdManager.heardReport
 * with its buffer count and seconds, and a new non-empty code goes to heardOffer. While the
 * "debugger_started" preference is set, every read buffer also goes to debugList. The receiver
 * marks the app as in front and starts the service.
 */
package com.elmerio.codi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Date;

/**
 * Listens to the microphone on one thread and hands the offer codes it hears to AdManager, and
 * every buffer to debugList while that screen is open.
 */
public class BackgroundDecoder extends Service {
	private static final String TAG = "BackgroundDecoder";
	private static final int SAMPLE_RATE = 8000;

	private static DecoderThread decoderThread = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The class lock serialises start and destroy on the shared static thread, so a live
		// thread is reused and only a missing or dead one is replaced.
		synchronized (BackgroundDecoder.class) {
			if (decoderThread == null || !decoderThread.isAlive()) {
				Log.d(TAG, "starting the decoder thread");
				decoderThread = new DecoderThread(getApplicationContext());
				decoderThread.start();
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		synchronized (BackgroundDecoder.class) {
			if (decoderThread != null) {
				// Clearing the volatile flag ends the loop once the current read returns; the
				// reference is dropped after at most 2 s even if the thread still runs.
				decoderThread.running = false;
				try {
					decoderThread.join(2000);
				} catch (InterruptedException e) {
					Log.d(TAG, "interrupted while stopping the decoder thread");
				}
				decoderThread = null;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private static class DecoderThread extends Thread {
		volatile boolean running = true;
		private final Context context;

		DecoderThread(Context c) {
			context = c;
		}

		@Override
		public void run() {
			int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			AdManager adMan = AdManager.getAdManager(context);
			int currentCode = OfferCodeDecoder.NO_CODE;
			int buffersHeard = 0;
			long heardSince = 0;
			try {
				recorder.startRecording();
				while (running) {
					// bufferSize is in bytes and each sample takes two, so 640 bytes give 320
					// samples, 40 ms at 8000 Hz. A fresh array each pass keeps the one held by
					// debugList.buffer from being overwritten by the next read.
					short[] buffer = new short[bufferSize / 2];
					int read = recorder.read(buffer, 0, buffer.length);
					// Zero or negative results (error codes) leave the current run untouched.
					if (read <= 0) {
						continue;
					}
					float dB = level(buffer, read);
					int code = OfferCodeDecoder.decode(buffer, read);
					if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("debugger_started", false)) {
						debugList.buffer = buffer;
						debugList.addHeardToList(code, read, new Date(), dB);
					}
					// Reading A, A, A, then NO_CODE reports A with 3 buffers when NO_CODE arrives;
					// runs of NO_CODE are counted but never reported.
					if (code == currentCode) {
						buffersHeard++;
						continue;
					}
					if (currentCode != OfferCodeDecoder.NO_CODE) {
						adMan.heardReport(currentCode, buffersHeard,
								(int) ((System.currentTimeMillis() - heardSince) / 1000));
					}
					currentCode = code;
					buffersHeard = 1;
					heardSince = System.currentTimeMillis();
					if (code != OfferCodeDecoder.NO_CODE) {
						adMan.heardOffer(code);
					}
				}
			} finally {
				recorder.release();
			}
		}

		/** Level of the buffer in dB relative to full scale 16-bit samples. */
		private static float level(short[] buffer, int length) {
			double sum = 0;
			for (int i = 0; i < length; i++) {
				sum += (double) buffer[i] * buffer[i];
			}
			// length is positive here because the caller skips empty reads.
			double rms = Math.sqrt(sum / length);
			// Flooring rms at 1 avoids log10(0): silence gives about -90.3 dB, full scale about 0
			// dB.
			return (float) (20 * Math.log10(Math.max(rms, 1) / 32768.0));
		}
	}

	/**
	 * Wallet sends this when it comes to the front.
	 */
	public static class BroughtToForegroundReciever extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			RpcHandler.isForground = true;
			c.startService(new Intent(c, BackgroundDecoder.class));
		}
	}
}
