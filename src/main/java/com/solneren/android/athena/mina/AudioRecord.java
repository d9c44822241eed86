/*
 * Records and plays chat voice clips using static process-wide state, so at most one recording and
 * one playback exist at a time, and starting either first stops the previous one. During playback
 * a Runnable on the main-thread Handler swaps a one-character ImageSpan in the message view every
 * FRAME_TIME ms. stopPlaying cancels it and restores the still icon.
 */
package com.solneren.android.athena.mina;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.garnoro.jinlusupport.chat.IMMessage;
import com.garnoro.jinlusupport.util.FileUtil;
import com.solneren.android.athena.AppLog;
import com.solneren.android.athena.R;
import com.solneren.android.athena.mina.util.DateUtil;

import java.io.IOException;
import java.util.Calendar;

/**
 * 语音消息的录音和播放（.amr 文件，存在存储卡 /Athena/file/vioce/ 下）
 */
public class AudioRecord {
	private static final String TAG = "AudioRecord";
	private static final String VOICE_DIR = "/Athena/file/vioce/";
	/** 播放时的动画帧，最后一帧为静止时的图标 */
	private static final int[] FROM_FRAMES = { R.drawable.im_audio_from1, R.drawable.im_audio_from2,
			R.drawable.im_audio_from };
	private static final int[] TO_FRAMES = { R.drawable.im_audio_to1, R.drawable.im_audio_to2,
			R.drawable.im_audio_to };
	/**
	 * Milliseconds between animation frames.
	 */
	private static final int FRAME_TIME = 300;

	private static MediaRecorder recorder;
	private static MediaPlayer player;
	private static TextView playingView;
	private static int[] playingFrames;
	/**
	 * Index into playingFrames of the frame last shown; startPlaying and the animation Runnable
	 * share it.
	 */
	private static int frame;
	private static Handler handler = new Handler(Looper.getMainLooper());
	private static Runnable animation = new Runnable() {
		@Override
		public void run() {
			// Cycles through all three entries, including the still icon; starting from 2, the
			// next frames are 0, 1, 2, 0.
			frame = (frame + 1) % playingFrames.length;
			showFrame(playingView, playingFrames[frame]);
			// Reposts itself, so the loop runs until stopPlaying removes the callbacks.
			handler.postDelayed(this, FRAME_TIME);
		}
	};

	/**
	 * 开始录音
	 * @return 录音文件的路径
	 */
	public static String startRecording() {
		stopRecording();
		// The empty file is created before recording starts, and the same path is returned even if
		// the recorder setup below fails.
		String path = FileUtil.createFileOnSD(VOICE_DIR,
				DateUtil.date2Str(Calendar.getInstance(), "yyyyMMddHHmmssSSS") + ".amr");
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setOutputFile(path);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// MediaRecorder requires source, format, output file and encoder to be set in this
			// order before prepare, and prepare before start.
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			AppLog.e(TAG, "startRecording failed: " + e);
			// A failed recorder is released and cleared so that stopRecording later sees no
			// recording.
			recorder.release();
			recorder = null;
		}
		return path;
	}

	/**
	 * 停止录音（没有在录音时什么也不做）
	 */
	public static void stopRecording() {
		if (recorder == null) {
			return;
		}
		try {
			// stop throws when no valid audio was captured; release below still runs in that case.
			recorder.stop();
		} catch (RuntimeException e) {
			// 刚开始就停止时没有录到数据
			AppLog.e(TAG, "stopRecording: " + e);
		}
		recorder.release();
		recorder = null;
	}

	/**
	 * 播放语音消息（先停止正在播放的），播放时 msgView 显示动画
	 */
	public static void startPlaying(IMMessage message, TextView msgView) throws IOException {
		stopPlaying();
		player = new MediaPlayer();
		try {
			// Content may hold "path#fileId"; only the part before the first "#" is used as the
			// local file, and content without "#" is used whole.
			player.setDataSource(message.getContent().split("#")[0]);
			player.prepare();
		} catch (IOException e) {
			player.release();
			player = null;
			// Releases the partly set-up player before rethrowing, so the static field does not
			// keep pointing at it.
			throw e;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// When playback ends on its own, it goes through the same cleanup as an explicit
				// stop, which resets the icon.
				stopPlaying();
			}
		});
		player.start();
		playingView = msgView;
		// msgType 0 marks a received message, which uses the FROM frames; any other value uses the
		// TO frames.
		playingFrames = message.getMsgType() == 0 ? FROM_FRAMES : TO_FRAMES;
		// Starts on the last (still) index, so the first animation step shows frame 0.
		frame = playingFrames.length - 1;
		handler.post(animation);
	}

	private static void stopPlaying() {
		// The animation is cancelled first so it cannot redraw the view after the view is reset.
		handler.removeCallbacks(animation);
		if (playingView != null) {
			showFrame(playingView, playingFrames[playingFrames.length - 1]);
			playingView = null;
		}
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private static void showFrame(TextView view, int drawableId) {
		SpannableString text = new SpannableString(" ");
		// The span covers the single space, which then displays as the drawable.
		text.setSpan(new ImageSpan(view.getContext(), drawableId), 0, 1,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(text);
	}

	/**
	 * 语音文件的时长（秒），无法读取时为 0
	 */
	public static int getDuration(String path) {
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(path);
			mp.prepare();
			// Rounds milliseconds up to whole seconds: 2300 ms gives 3, 1000 gives 1, and 0 gives
			// 0.
			return (mp.getDuration() + 999) / 1000;
		} catch (Exception e) {
			AppLog.e(TAG, "getDuration failed: " + e);
			return 0;
		} finally {
			mp.release();
		}
	}
}
