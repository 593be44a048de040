/*
 * Records a short voice clip from the microphone and plays it back at a chosen sample rate,
 * running both on Timer threads and reporting progress through OnVoiceListener callbacks posted to
 * a Handler. listen runs a read loop that waits until a sample reaches amplitudeLimit, or records
 * at once when forced. It then collects samples until a quiet stretch, a 15-second cap, a touch
 * release or stop ends it, and stores the clip in the voices slot. play copies a stored clip into
 * an AudioTrack and ends at a notification marker. The first constructor call in a process probes
 * the static rate tables, and listen and play each call stop before starting.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class Voice implements View.OnTouchListener {
	public static final String PREFERENCES_VOICE_LISTEN="VoiceListen";
	public static final String PREFERENCES_VOICE_SENSITY="VoiceSensity";
	/**
	 * Thresholds on signed 16-bit sample values, compared directly against amplitudeLimit.
	 */
	public static final int AMPLITUDE_VERY_QUIET=2500;
	public static final int AMPLITUDE_MEDIUM=10000;
	public static final int AMPLITUDE_MAXIMUM=22000; // 32767 is the highest.
	public static final int AUDIO_ENCODING=AudioFormat.ENCODING_PCM_16BIT;
	private static final int[] AUDIO_FREQUENCIES={8000,11025,16000,22050,24000,32000,40000,44100,48000};
	public static int AUDIO_FREQUENCY_DEFAULT=AUDIO_FREQUENCIES[0];
	/**
	 * Index 0 is the recording rate listen uses; updateFrequencies overwrites an entry the device
	 * rejects.
	 */
	public static int[] AUDIO_FREQUENCY_IN={AUDIO_FREQUENCIES[0]};
	public static int[] AUDIO_FREQUENCY_OUT={AUDIO_FREQUENCIES[1]};
	/**
	 * The value -1 means unset, so readPreferences falls back to AMPLITUDE_MEDIUM.
	 */
	private static int amplitudeLimitAutomatically=-1;
	/**
	 * Maps each probed rate to whether construction succeeded; an empty map means no probe has run
	 * yet in this process.
	 */
	private static HashMap<Integer,Boolean> audioFrequencyInWorking=new HashMap<Integer,Boolean>();
	private static HashMap<Integer,Boolean> audioFrequencyOutWorking=new HashMap<Integer,Boolean>();
	
	private static final int VOICE_MAXIMUM=1;
	private static final int RECORD_MAX_TIME=15000;
	/**
	 * readPreferences divides the quiet time by this, and play multiplies it back to get the
	 * sample count it trims.
	 */
	private static final int VOICE_TOO_LONG_CUTTER=4;
	private static final int VOICE_QUIET_TIME_DEFAULT=4;
	private static final int STATUS_LISTEN=0;
	private static final int STATUS_RECORDING=1;
	private static final int STATUS_STOP=2;
	private static final int AMPLITUDE_LIMIT_AUTOMATICALLY=-1;
	public static final String INTENT_EXTRA_AUTO="auto";
	public boolean isListening;
	protected boolean isRecording; 
	private boolean quietMode;
	private boolean random;
	
	/**
	 * Each slot starts holding one zero sample, so isVoiceIDValid is true before anything is
	 * recorded.
	 */
	private ArrayList<ArrayList<Short>> voices=new ArrayList<ArrayList<Short>>();
	/**
	 * Per slot, whether play trims the trailing quiet stretch.
	 */
	private HashMap<Integer,Boolean> voicesCut=new HashMap<Integer,Boolean>();
	/**
	 * Starts at VOICE_MAXIMUM so the first stored recording wraps to slot 0: 1, incremented to 2,
	 * is at least 1, so it becomes 0.
	 */
	private int voiceId=VOICE_MAXIMUM;
	public int voiceQuietTime;
	public int amplitudeLimit;
	private Activity activity;
	private Handler handler=new Handler();
	private AudioTrack audioTrack;
	/**
	 * Slot 0 runs the read loop, slot 1 the maximum-time cap and slot 2 the quiet timer.
	 */
	private Timer[] timerListen=new Timer[3];
	private int lastStatus=-1;
	private Timer[] timerPlay=new Timer[1];
	private int status;
	private int sequence=-1;
	
	private OnVoiceListener onVoiceListener;
	public interface OnVoiceListener
	{
	public void OnRecordStart();
	public void OnRecordStop();
	public void OnPlayStart(int sequence);
	public void OnPlayStop(int sequence);
	public void OnError();
	}
	
	public Voice(Activity activity)
	{
	this.activity=activity;
	
	for(int i=0;i<VOICE_MAXIMUM;i++)
	{
	ArrayList<Short> temp=new ArrayList<Short>(1);
	temp.add((short)0);
	this.voices.add(temp);
	this.voicesCut.put(i, true);
	}
	
	if(audioFrequencyInWorking.size()==0) // first run
	{
	checkFrequencies();
	updateFrequencies(); // update with working frequencies
	}
	}

	/**
	 * These assignments are static, so they change the rates for every instance: the one matching
	 * talking value records at 11025 and plays at 8000, and any other records at 8000 and plays at
	 * 11025.
	 */
	public Voice(Activity activity,String talking)
	{
	this.activity=activity;

	if(talking.equals("11.com.kauf.talking.baum.TalkingLuisLion")==true) // overwrite frequencies for this app
	{
	Voice.AUDIO_FREQUENCY_DEFAULT=Voice.AUDIO_FREQUENCIES[0];
	Voice.AUDIO_FREQUENCY_IN=new int[]{Voice.AUDIO_FREQUENCIES[1]};
	Voice.AUDIO_FREQUENCY_OUT=new int[]{Voice.AUDIO_FREQUENCIES[0]};	
	}
	else
	{
	Voice.AUDIO_FREQUENCY_DEFAULT=Voice.AUDIO_FREQUENCIES[0];
	Voice.AUDIO_FREQUENCY_IN=new int[]{Voice.AUDIO_FREQUENCIES[0]};
	Voice.AUDIO_FREQUENCY_OUT=new int[]{Voice.AUDIO_FREQUENCIES[1]};	
	}
		
	for(int i=0;i<VOICE_MAXIMUM;i++)
	{
	ArrayList<Short> temp=new ArrayList<Short>(1);
	temp.add((short)0);
	this.voices.add(temp);
	this.voicesCut.put(i, true);
	}
	
	if(audioFrequencyInWorking.size()==0) // first run
	{
	checkFrequencies();
	updateFrequencies(); // update with working frequencies
	}
	}

	public void readPreferences()
	{
	SharedPreferences sharedPreferences=activity.getSharedPreferences(activity.getPackageName()+"_preferences",Activity.MODE_PRIVATE);
	// Both preferences are stored as strings; a non-numeric value makes Integer.valueOf throw.
	// With the default of 4 seconds, 4*1000/4 gives a quiet timer of 1000 ms.
	this.voiceQuietTime=Integer.valueOf(sharedPreferences.getString(Voice.PREFERENCES_VOICE_LISTEN,String.valueOf(Voice.VOICE_QUIET_TIME_DEFAULT)))*1000/Voice.VOICE_TOO_LONG_CUTTER;
	this.amplitudeLimit=Integer.valueOf(sharedPreferences.getString(Voice.PREFERENCES_VOICE_SENSITY,String.valueOf(Voice.AMPLITUDE_LIMIT_AUTOMATICALLY)));
	if(this.amplitudeLimit==Voice.AMPLITUDE_LIMIT_AUTOMATICALLY)
	{
	if(Voice.amplitudeLimitAutomatically==Voice.AMPLITUDE_LIMIT_AUTOMATICALLY)
		this.amplitudeLimit=Voice.AMPLITUDE_MEDIUM;
	else
		this.amplitudeLimit=Voice.amplitudeLimitAutomatically;
	}
	}
	
	/**
	 * When record is true, recording starts with the first sample and the whole clip is kept. When
	 * FrameDetail.isRandomSound is true, only the stop runs.
	 */
	public void listen(final boolean record)
	{
	stop();
	
	if(FrameDetail.isRandomSound==false)
	{
	// recording runs on a timer thread
	timerListen[0]=new Timer();
	timerListen[0].schedule(new TimerTask()
	{
	public void run()
	{
	final int buffersizebytes=AudioRecord.getMinBufferSize(AUDIO_FREQUENCY_IN[0],AudioFormat.CHANNEL_IN_MONO,AUDIO_ENCODING); // set buffer depending on min values for frequency, channel config, audio encoding
	final AudioRecord audioRecord=new AudioRecord(MediaRecorder.AudioSource.DEFAULT,AUDIO_FREQUENCY_IN[0],AudioFormat.CHANNEL_IN_MONO,AUDIO_ENCODING,buffersizebytes);
	quietMode=false;
	
	short[] buffer=new short[buffersizebytes];
	ArrayList<Short> voice=new ArrayList<Short>();
	
	// If the recorder fails to initialize, the task ends without any callback.
	if(audioRecord.getState()==AudioRecord.STATE_INITIALIZED)
	{
	isRecording=record;
	isListening=true;
	status=STATUS_LISTEN;
	if(isRecording==false)
		handler.post(new Runnable()
		{
		public void run()
		{
		setImage(STATUS_LISTEN);
		}
		});
	
	audioRecord.startRecording();
	audioRecord.read(buffer,0,buffersizebytes); // first read is discarded
	
	// The loop ends when isListening turns false, set by the quiet timer, the cap timer, a touch
	// release or stopListening.
	while(isListening==true)
	{
	final int bufferReadResult=audioRecord.read(buffer,0,buffersizebytes);
	for(int i=0;i<bufferReadResult;i++)
	{
		// The switch to recording happens once, and the sample that triggers it is kept by the
		// check below; with a limit of 10000, a sample of 12000 starts it.
		if(status==STATUS_LISTEN&&(buffer[i]>=amplitudeLimit||isRecording==true))
		{
		status=STATUS_RECORDING;
		handler.post(new Runnable() // run on the handler's thread
		{
		public void run()
		{
		setImage(STATUS_RECORDING);
		if(activity.isFinishing()==false&&onVoiceListener!=null)
			onVoiceListener.OnRecordStart();
		// Caps a recording at RECORD_MAX_TIME ms by ending the read loop, and drops any pending
		// quiet timer so it cannot fire afterwards. A recording already over needs no cap.
		if(status==STATUS_RECORDING)
		{
		timerListen[1]=new Timer();
		timerListen[1].schedule(new TimerTask()
		{
		public void run()
		{
		if(timerListen[2]!=null)
			timerListen[2].cancel();
		isListening=false;
		}
		},RECORD_MAX_TIME);
		}
		}
		});
		}
		if(status==STATUS_RECORDING)
		{
		voice.add(buffer[i]);
		if(isRecording==false)
		{
		// Negative samples always count as quiet. A single loud sample cancels the timer, so the
		// clip ends only after voiceQuietTime ms without reaching the limit.
		if(buffer[i]<amplitudeLimit) // sample is quiet
			quietMode(true);
		else
			quietMode(false);
		}
		}
	}
	}

	// Cancelled here so neither timer can fire into a later listen.
	if(timerListen[1]!=null)
		timerListen[1].cancel();
	if(timerListen[2]!=null)
		timerListen[2].cancel();
	audioRecord.stop();
	audioRecord.release();
	
	// stopListening sets STATUS_STOP, so a recording ended by stop is dropped with no
	// OnRecordStop. A loop ended while still listening reports the stop without storing anything.
	if(status!=STATUS_STOP)
	{
	if(status==STATUS_RECORDING)
	{
	voiceId++;
	if(voiceId>=VOICE_MAXIMUM)
		voiceId=0;
	voices.get(voiceId).clear();
	voices.set(voiceId,voice);

	// A voice-triggered clip always ends with the quiet stretch, which play trims; touch-driven
	// clips are kept whole.
	if(isRecording==false)
	{
		voicesCut.put(voiceId,true); // short cutting end of voice
	}
	else
	{
	voicesCut.put(voiceId,false); // whole sound
	}
	}

	status=STATUS_STOP;
	handler.post(new Runnable()
	{
	public void run()
	{
	// Runs on the handler's thread; it resets status and flushes any playback before the listener
	// hears about the stop.
	stop();

	if(activity.isFinishing()==false&&onVoiceListener!=null)
		onVoiceListener.OnRecordStop(); // last action
	}
	});
	}
	}
	}
	},0);
	}
	} // listen

	/**
	 * The flag makes the timer start once on entering quiet and cancel once on leaving, rather
	 * than on every sample.
	 */
	private void quietMode(boolean start)
	{
	if(start==true&&quietMode==false)
	{
	quietMode=true;
	timerListen[2]=new Timer();
	timerListen[2].schedule(new TimerTask()
	{
	public void run()
	{
	isListening=false; // end recording
	}
	},voiceQuietTime);
	}
	else
		if(start==false&&quietMode==true)
		{
		if(timerListen[2]!=null)
			timerListen[2].cancel();
		quietMode=false;
		}
	}
	
	/**
	 * Tests input and output separately for every candidate rate and stores the results in the
	 * static maps shared by all instances.
	 */
	private void checkFrequencies()
	{
	for(int i=0;i<Voice.AUDIO_FREQUENCIES.length;i++)
	{
	try
	{
	// Only an IllegalArgumentException marks a rate as unusable; the probe objects are released
	// at once.
	new AudioRecord(MediaRecorder.AudioSource.DEFAULT,Voice.AUDIO_FREQUENCIES[i],AudioFormat.CHANNEL_IN_MONO,Voice.AUDIO_ENCODING,AudioRecord.getMinBufferSize(Voice.AUDIO_FREQUENCIES[i],AudioFormat.CHANNEL_IN_MONO,Voice.AUDIO_ENCODING)).release();
	Voice.audioFrequencyInWorking.put(Voice.AUDIO_FREQUENCIES[i],true);
	}
	catch(IllegalArgumentException iae)
	{
	Voice.audioFrequencyInWorking.put(Voice.AUDIO_FREQUENCIES[i],false);
	}
	try
	{
	new AudioTrack(AudioManager.STREAM_MUSIC,Voice.AUDIO_FREQUENCIES[i],AudioFormat.CHANNEL_OUT_MONO,Voice.AUDIO_ENCODING,AudioTrack.getMinBufferSize(Voice.AUDIO_FREQUENCIES[i],AudioFormat.CHANNEL_OUT_MONO,Voice.AUDIO_ENCODING),AudioTrack.MODE_STREAM).release();
	Voice.audioFrequencyOutWorking.put(Voice.AUDIO_FREQUENCIES[i],true);
	}
	catch(IllegalArgumentException iae)
	{
	Voice.audioFrequencyOutWorking.put(Voice.AUDIO_FREQUENCIES[i],false);
	}
	}
	}
	
	/**
	 * An entry in either table whose rate failed its probe is replaced by AUDIO_FREQUENCY_DEFAULT.
	 */
	private void updateFrequencies() // replace broken frequencies
	{
	for(int i=0;i<Voice.AUDIO_FREQUENCY_IN.length;i++)
	{
	if(Voice.audioFrequencyInWorking.get(Voice.AUDIO_FREQUENCY_IN[i])==false)
		Voice.AUDIO_FREQUENCY_IN[i]=Voice.AUDIO_FREQUENCY_DEFAULT;
	}
	
	for(int i=0;i<Voice.AUDIO_FREQUENCY_OUT.length;i++)
	{
	if(Voice.audioFrequencyOutWorking.get(Voice.AUDIO_FREQUENCY_OUT[i])==false)
		Voice.AUDIO_FREQUENCY_OUT[i]=Voice.AUDIO_FREQUENCY_DEFAULT;
	}
	}
	
	/**
	 * sequence is saved before stop so that every callback from this playback carries it. An
	 * out-of-range or empty slot reports OnPlayStop at once on the caller's thread.
	 */
	public void play(final int voiceId,final int frequencyOut,final int sequence)
	{
	this.sequence=sequence;
	stop();
		
	if(voiceId<VOICE_MAXIMUM&&voices.get(voiceId).size()!=0)
	{
	timerPlay[0]=new Timer();
	timerPlay[0].schedule(new TimerTask()
	{
	public void run()
	{
	int bufferSize=AudioTrack.getMinBufferSize(frequencyOut,AudioFormat.CHANNEL_OUT_MONO,Voice.AUDIO_ENCODING);
	if(audioTrack!=null) // an earlier playback's track is done with
		audioTrack.release();
	audioTrack=new AudioTrack(AudioManager.STREAM_MUSIC,frequencyOut,AudioFormat.CHANNEL_OUT_MONO,Voice.AUDIO_ENCODING,bufferSize,AudioTrack.MODE_STREAM);
	audioTrack.setStereoVolume(AudioTrack.getMaxVolume(),AudioTrack.getMaxVolume()); 
	// The marker counts frames. A voice-triggered clip of 20000 samples with voiceQuietTime 1000
	// gets a marker at 20000-1000*4=16000, so the last 4000 samples are not reported as played.
	audioTrack.setNotificationMarkerPosition(voices.get(voiceId).size()-(voicesCut.get(voiceId)==true?voiceQuietTime*VOICE_TOO_LONG_CUTTER:0)); 

	audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener()
	{
	public void onPeriodicNotification(AudioTrack track)
	{}

	// Stops at the marker so trimmed samples are cut off, then releases this track on the
	// handler's thread before reporting.
	public void onMarkerReached(final AudioTrack audioTrack)
	{
	if(audioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING)
		audioTrack.stop();
	audioTrack.flush();
	handler.post(new Runnable() // run on the handler's thread
	{
	public void run()
	{
	if(audioTrack!=null)
		audioTrack.release();
	if(activity.isFinishing()==false&&onVoiceListener!=null)
		onVoiceListener.OnPlayStop(sequence); // last action
	}
	});
	}
	});

	// AudioTrack.write needs a primitive array, so the boxed samples are copied.
	short[] voicePlay=new short[voices.get(voiceId).size()];
	for(int i=0;i<voices.get(voiceId).size();i++)
		voicePlay[i]=voices.get(voiceId).get(i);

	if(audioTrack.getState()==AudioTrack.STATE_INITIALIZED)
	{
	// Playback starts before the write; in stream mode the write blocks until all samples are
	// queued, so the start is told before it.
	audioTrack.play();
	handler.post(new Runnable() // run on the handler's thread
	{
	public void run()
	{
	if(activity.isFinishing()==false&&onVoiceListener!=null)
		onVoiceListener.OnPlayStart(sequence);
	}
	});
	audioTrack.write(voicePlay,0,voicePlay.length);
	}
	else
	{
	// A track that failed to initialize is reported as an error instead of a stop.
	handler.post(new Runnable()
	{
	public void run()
	{
	if(activity.isFinishing()==false&&onVoiceListener!=null)
		onVoiceListener.OnError(); // last action
	}
	});
	}
	}
	},0);
	}
	else
	{
	if(audioTrack!=null)
		audioTrack.release();
	if(activity.isFinishing()==false&&onVoiceListener!=null)
		onVoiceListener.OnPlayStop(sequence); // last action
	}
	}
	
	/**
	 * stopListening only sets flags; the read loop sees them at its next check and releases the
	 * recorder on its own thread.
	 */
	public void stop()
	{
	stopListening();
	stopPlaying();
	System.gc();
	}
	
	private void stopListening()
	{
	status=STATUS_STOP;
	isListening=false;
	setImage(STATUS_STOP);
	}
	
	/**
	 * Cancelling the timer drops a playback task that has not started yet. The track is stopped
	 * and flushed but kept, and the next play or release frees it.
	 */
	private void stopPlaying()
	{
	for(Timer t:timerPlay)
		if(t!=null)
		t.cancel();
	
	if(audioTrack!=null)
	{
	if(audioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING)
		audioTrack.stop();
	audioTrack.flush();
	}
	}
	
	/**
	 * Setting the track to null makes a later stopPlaying or release skip it.
	 */
	public void release()
	{
	for(Timer t:timerListen)
		if(t!=null)
		t.cancel();

	if(audioTrack!=null)
		{audioTrack.release();audioTrack=null;}
	}
	
	/**
	 * Only remembers the latest status; a repeated value leaves it unchanged.
	 */
	private void setImage(final int status)
	{
	if(status!=lastStatus)
		lastStatus=status;
	}

	/**
	 * Static, so it is shared by all instances; readPreferences uses it only when the sensitivity
	 * preference is automatic.
	 */
	public void setAmplitudeLimitAutomatically(int amplitudeLimitAutomatically)
	{
	Voice.amplitudeLimitAutomatically=amplitudeLimitAutomatically;
	}

	public int getLastVoiceID()
	{
	return voiceId;
	}
	
	public int getVoiceLength()
	{
	return Voice.VOICE_MAXIMUM;
	}
	
	public int getSequence()
	{
	return sequence;
	}

	public void setRandom(boolean random)
	{
	this.random=random;
	}

	public boolean getRandom()
	{
	return random;
	}
	
	public boolean isVoiceIDValid(int voiceId)
	{
	// Ids at or past VOICE_MAXIMUM return false without touching the list.
	return voiceId<VOICE_MAXIMUM?voices.get(voiceId).size()>0:false;
	}
	
	public void setOnVoiceListener(OnVoiceListener onVoiceListener)
	{
	this.onVoiceListener=onVoiceListener;
	}

	/**
	 * A press while listening turns the recording into a forced one: the quiet timer is cancelled
	 * and later samples skip quiet detection. A press when idle starts a forced recording, and a
	 * release always ends the loop. Returning true consumes the press, so the matching release
	 * reaches this listener.
	 */
	@Override
	public boolean onTouch(View v,MotionEvent event)
	{
	switch(event.getAction())
	{
	case MotionEvent.ACTION_DOWN:
	if(isListening==true)
	{
	isRecording=true;
	// a quiet stretch before the touch no longer ends the recording
	if(timerListen[2]!=null)
		timerListen[2].cancel();
	}
	else
		listen(true);
	break;
	case MotionEvent.ACTION_UP:
	isListening=false;
	break;
	}
	return true;
	}

}
