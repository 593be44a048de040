/*
 * Captures microphone audio as 16-bit mono PCM into in-memory sample lists and plays it back
 * through an AudioTrack, reporting progress to an OnVoiceListener. listen runs a capture loop on a
 * Timer thread: it waits for a loud sample, or starts at once in press-to-talk mode, then keeps
 * samples until a quiet spell, a 15 s cap or a touch release clears isListening. play copies a
 * stored slot into an AudioTrack on another Timer thread. Image changes and listener calls are
 * posted through the Handler to the constructing thread, while the volatile status and isListening
 * fields carry state between threads.
 */
package com.selvoro.talking;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.selvoro.talking.sweetlittletalkingprincess.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class Voice implements View.OnTouchListener
{
   /**
    * Candidate sample rates; checkFrequencies probes each one for input and output support.
    */
   private static final int[] AUDIO_FREQUENCIES = new int[] { 8000, 11025, 16000, 22050, 24000, 32000, 40000, 44100, 48000 };
   public static final int AUDIO_FREQUENCY_DEFAULT = AUDIO_FREQUENCIES[0];

   /**
    * One-element arrays so updateFrequencies can replace a rate the device rejected with
    * AUDIO_FREQUENCY_DEFAULT. Samples recorded at 8000 Hz and played at 11025 Hz run 11025 / 8000
    * ≈ 1.38 times faster and higher.
    */
   public static final int[] AUDIO_FREQUENCY_IN = new int[] { AUDIO_FREQUENCIES[0] };
   public static final int[] AUDIO_FREQUENCY_OUT = new int[] { AUDIO_FREQUENCIES[1] };

   public static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
   /**
    * readPreferences divides the listen preference by this, and play multiplies voiceQuietTime by
    * it to get the number of samples trimmed from a cut recording.
    */
   private static final int VOICE_TOO_LONG_CUTTER = 4;
   private static final int VOICE_MAXIMUM = 1;
   private static final int VOICE_QUIET_TIME_DEFAULT = VOICE_TOO_LONG_CUTTER;
   /**
    * Indexed by the STATUS_* values in setImage: listening, recording, and the talking image for
    * STATUS_STOP.
    */
   private static final int[] imagePool = { R.drawable.btn_talk_listening, R.drawable.btn_talk_recording, R.drawable.btn_talk_talking };
   private static final int RECORD_MAX_TIME = 15000; // 15 Seconds
   private static final int STATUS_LISTEN = 0;
   private static final int STATUS_RECORDING = 1;
   private static final int STATUS_STOP = 2;
   private static final int AMPLITUDE_LIMIT_AUTOMATICALLY = -1;

   public static final int AMPLITUDE_MAXIMUM = 22000;
   public static final int AMPLITUDE_MEDIUM = 10000;
   public static final int AMPLITUDE_VERY_QUIET = 2500;

   public static final String PREFERENCES_VOICE_LISTEN = "VoiceListen";
   public static final String PREFERENCES_VOICE_SENSITY = "VoiceSensity";

   public static final String INTENT_EXTRA_AUTO = "auto";

   /**
    * Static, so probe results are shared by every instance and the probing runs once per process.
    */
   private static HashMap<Integer, Boolean> audioFrequencyInWorking = new HashMap<Integer, Boolean>();
   private static HashMap<Integer, Boolean> audioFrequencyOutWorking = new HashMap<Integer, Boolean>();
   private static int amplitudeLimitAutomatically = AMPLITUDE_LIMIT_AUTOMATICALLY;

   /**
    * Recorded samples, one list per slot.
    */
   private ArrayList<ArrayList<Short>> voices = new ArrayList<ArrayList<Short>>();
   /**
    * True for slots whose trailing quiet spell play leaves out; press-to-talk recordings are
    * stored as false.
    */
   private HashMap<Integer, Boolean> voicesCut = new HashMap<Integer, Boolean>();
   /**
    * Bound to the constructing thread's looper; Timer tasks post image and listener work through
    * it.
    */
   private Handler handler = new Handler();
   /**
    * Indexed by STATUS_*: [0] runs the capture loop, [1] the 15 s cap and [2] the quiet-time stop.
    */
   private Timer timerListen[] = new Timer[3];
   private Timer timerPlay[] = new Timer[1];
   private Activity activity;
   private boolean quietMode;
   private AudioTrack audioTrack;
   private ImageView imageView;
   private OnVoiceListener onVoiceListener;
   /**
    * Starts at VOICE_MAXIMUM so the first recording's increment wraps it to slot 0.
    */
   private int voiceId = VOICE_MAXIMUM;
   private int lastStatus = -1;
   /**
    * Written by Timer tasks, the touch handler and stop, and read inside the capture loop, hence
    * volatile.
    */
   private volatile int status;
   private int sequence = -1;

   public int amplitudeLimit;
   public volatile boolean isListening;
   public int voiceQuietTime;
   private boolean random;
   protected boolean isRecording;

   public interface OnVoiceListener
   {
      public void OnPlayStart( int originSequence );

      public void OnPlayStop( int originSequence );

      public void OnRecordStart();

      public void OnRecordStop();

      public void OnError();
   }

   public Voice( Activity activity, ImageView imageView )
   {
      this.activity = activity;
      this.imageView = imageView;

      // Each slot begins with one zero sample, so isVoiceIDValid is true and play works before
      // anything is recorded.
      for( int i = 0; i < VOICE_MAXIMUM; i++ )
      {
         ArrayList<Short> temp = new ArrayList<Short>( VOICE_MAXIMUM );
         temp.add( (short) 0 );
         voices.add( temp );
         voicesCut.put( i, true );
      }

      // Probing happens only for the first instance in the process; later ones reuse the static
      // maps.
      if( audioFrequencyInWorking.size() == 0 )
      {
         checkFrequencies();
         updateFrequencies();
      }
      if( imageView != null )
         imageView.setOnTouchListener( this );
   }

   public void readPreferences()
   {
      SharedPreferences settings = activity.getSharedPreferences( activity.getPackageName() + "_preferences",
               Context.MODE_PRIVATE );
      // Values are stored as strings, so a non-numeric one makes Integer.valueOf throw. The
      // default 4 gives 4 × 1000 / 4 = 1000 ms of quiet before auto listening stops.
      voiceQuietTime = Integer.valueOf( settings.getString( PREFERENCES_VOICE_LISTEN, String.valueOf( VOICE_QUIET_TIME_DEFAULT ) ) ) * 1000
               / VOICE_TOO_LONG_CUTTER;
      amplitudeLimit = Integer.valueOf( settings.getString( PREFERENCES_VOICE_SENSITY, String.valueOf( AMPLITUDE_LIMIT_AUTOMATICALLY ) ) );
      // Automatic sensitivity uses the value from setAmplitudeLimitAutomatically, or
      // AMPLITUDE_MEDIUM (10000) when none has been set.
      if( amplitudeLimit == AMPLITUDE_LIMIT_AUTOMATICALLY )
      {
         if( amplitudeLimitAutomatically == AMPLITUDE_LIMIT_AUTOMATICALLY )
            amplitudeLimit = AMPLITUDE_MEDIUM;
         else
            amplitudeLimit = amplitudeLimitAutomatically;
      }
   }

   public void listen( final boolean record )
   {
      stop();
      if( timerListen[STATUS_LISTEN] != null )
         timerListen[STATUS_LISTEN].cancel();
      timerListen[STATUS_LISTEN] = new Timer();
      timerListen[STATUS_LISTEN].schedule( new TimerTask()
      {
         @Override
         public void run()
         {
            int buffersizebytes = AudioRecord.getMinBufferSize( AUDIO_FREQUENCY_IN[0], AudioFormat.CHANNEL_IN_MONO, AUDIO_ENCODING );
            final AudioRecord audioRecord = new AudioRecord( MediaRecorder.AudioSource.DEFAULT, AUDIO_FREQUENCY_IN[0],
                     AudioFormat.CHANNEL_IN_MONO, AUDIO_ENCODING, buffersizebytes );
            quietMode = false;
            short[] buffer = new short[buffersizebytes];
            ArrayList<Short> voice = new ArrayList<Short>();

            // If the recorder fails to initialise, the task ends without touching the image or
            // calling the listener.
            if( audioRecord.getState() == AudioRecord.STATE_INITIALIZED )
            {
               // record true is press-to-talk: recording starts with the first sample and quiet
               // never ends it.
               isRecording = record;
               isListening = true;
               status = STATUS_LISTEN;

               if( !isRecording )
                  handler.post( new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        setImage( STATUS_LISTEN );
                     }
                  } );

               audioRecord.startRecording();
               audioRecord.read( buffer, 0, buffersizebytes );
               while( isListening )
               {
                  int bufferReadResult = audioRecord.read( buffer, 0, buffersizebytes );
                  for( int i = 0; i < bufferReadResult; i++ )
                  {
                     // Recording begins with the first sample at or above amplitudeLimit; samples
                     // are signed, so with the 10000 default a sample of 12000 triggers and -15000
                     // does not.
                     if( status == STATUS_LISTEN )
                        if( ( buffer[i] >= amplitudeLimit ) || isRecording )
                        {
                           status = STATUS_RECORDING;
                           // The image change, OnRecordStart and the 15 s cap are posted to the
                           // handler thread rather than run in this loop.
                           handler.post( new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 setImage( STATUS_RECORDING );
                                 if( !activity.isFinishing() && onVoiceListener != null )
                                    onVoiceListener.OnRecordStart();
                                 // A recording already over needs no cap
                                 if( status != STATUS_RECORDING )
                                    return;
                                 // After RECORD_MAX_TIME (15000 ms) the cap cancels any pending
                                 // quiet stop and ends the loop.
                                 timerListen[STATUS_RECORDING] = new Timer();
                                 timerListen[STATUS_RECORDING].schedule( new TimerTask()
                                 {
                                    @Override
                                    public void run()
                                    {
                                       if( timerListen[STATUS_STOP] != null )
                                          timerListen[STATUS_STOP].cancel();
                                       isListening = false;
                                    }
                                 }, RECORD_MAX_TIME );
                              }
                           } );
                        }
                     if( status == STATUS_RECORDING )
                     {
                        voice.add( buffer[i] );
                        // In auto mode each sample below amplitudeLimit starts the quiet timer if
                        // it is not already running, and each sample at or above the limit cancels
                        // it.
                        if( !isRecording )
                           if( buffer[i] < amplitudeLimit )
                              quietMode( true );
                           else
                              quietMode( false );
                     }
                  }
               }
               if( timerListen[STATUS_RECORDING] != null )
                  timerListen[STATUS_RECORDING].cancel();
               if( timerListen[STATUS_STOP] != null )
                  timerListen[STATUS_STOP].cancel();
               audioRecord.stop();
               audioRecord.release();

               // STATUS_STOP here means stopListening ran during capture: the samples are dropped
               // and OnRecordStop is not called. If nothing ever triggered (still STATUS_LISTEN),
               // no slot changes but OnRecordStop is still posted.
               if( status != STATUS_STOP )
               {
                  if( status == STATUS_RECORDING )
                  {
                     // Slots are reused round-robin; with one slot every recording replaces slot
                     // 0.
                     voiceId++;
                     if( voiceId >= VOICE_MAXIMUM )
                        voiceId = 0;
                     voices.get( voiceId ).clear();
                     voices.set( voiceId, voice );
                     // Press-to-talk recordings keep their tail; auto recordings end with a quiet
                     // spell that play trims.
                     if( isRecording )
                        voicesCut.put( voiceId, false );
                     else
                        voicesCut.put( voiceId, true );
                  }
                  status = STATUS_STOP;
                  handler.post( new Runnable()
                  {
                     public void run()
                     {
                        stop();
                        if( !activity.isFinishing() && onVoiceListener != null )
                           onVoiceListener.OnRecordStop();
                     }
                  } );
               }
            }
         }
      }, 0 );
   }

   /**
    * The quietMode flag keeps at most one stop timer: entering quiet schedules isListening = false
    * after voiceQuietTime, and a loud sample cancels it. With 1000 ms, one second of samples all
    * below the limit ends the capture.
    */
   private void quietMode( boolean start )
   {
      if( start && !quietMode )
      {
         quietMode = true;
         timerListen[STATUS_STOP] = new Timer();
         timerListen[STATUS_STOP].schedule( new TimerTask()
         {
            public void run()
            {
               isListening = false;
            }
         }, voiceQuietTime );
      }
      else if( !start && quietMode )
      {
         if( timerListen[STATUS_STOP] != null )
            timerListen[STATUS_STOP].cancel();
         quietMode = false;
      }
   }

   /**
    * Rates are judged only by whether the constructor throws IllegalArgumentException; the probe
    * objects are released at once.
    */
   private void checkFrequencies()
   {
      for( int i = 0; i < AUDIO_FREQUENCIES.length; i++ )
      {
         try
         {
            new AudioRecord( MediaRecorder.AudioSource.DEFAULT, AUDIO_FREQUENCIES[i], AudioFormat.CHANNEL_IN_MONO, AUDIO_ENCODING,
                     AudioRecord.getMinBufferSize( AUDIO_FREQUENCIES[i], AudioFormat.CHANNEL_IN_MONO, AUDIO_ENCODING ) ).release();
            audioFrequencyInWorking.put( AUDIO_FREQUENCIES[i], true );
         }
         catch( IllegalArgumentException e )
         {
            audioFrequencyInWorking.put( AUDIO_FREQUENCIES[i], false );
         }
         try
         {
            new AudioTrack( AudioManager.STREAM_MUSIC, AUDIO_FREQUENCIES[i], AudioFormat.CHANNEL_OUT_MONO, AUDIO_ENCODING,
                     AudioTrack.getMinBufferSize( AUDIO_FREQUENCIES[i], AudioFormat.CHANNEL_OUT_MONO, AUDIO_ENCODING ),
                     AudioTrack.MODE_STREAM ).release();
            audioFrequencyOutWorking.put( AUDIO_FREQUENCIES[i], true );
         }
         catch( IllegalArgumentException e )
         {
            audioFrequencyOutWorking.put( AUDIO_FREQUENCIES[i], false );
         }
      }
   }

   private void updateFrequencies()
   {
      // Every rate in these arrays is a key in the probe maps, so get never returns null here.
      for( int i = 0; i < AUDIO_FREQUENCY_IN.length; i++ )
      {
         if( !audioFrequencyInWorking.get( AUDIO_FREQUENCY_IN[i] ) )
            AUDIO_FREQUENCY_IN[i] = AUDIO_FREQUENCY_DEFAULT;
      }
      for( int i = 0; i < AUDIO_FREQUENCY_OUT.length; i++ )
      {
         if( !audioFrequencyOutWorking.get( AUDIO_FREQUENCY_OUT[i] ) )
            AUDIO_FREQUENCY_OUT[i] = AUDIO_FREQUENCY_DEFAULT;
      }
   }

   public void play( final int voiceId, final int frequencyOut, final int sequence )
   {
      this.sequence = sequence;
      stop();
      // An out-of-range or empty slot plays nothing; OnPlayStop is then called at once on the
      // caller's thread.
      if( ( voiceId < VOICE_MAXIMUM ) && ( voices.get( voiceId ).size() != 0 ) )
      {
         timerPlay[0] = new Timer();
         timerPlay[0].schedule( new TimerTask()
         {
            public void run()
            {
               // The track of an earlier playback is done with
               if( audioTrack != null )
                  audioTrack.release();
               audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, frequencyOut, AudioFormat.CHANNEL_OUT_MONO,
                        AUDIO_ENCODING, AudioTrack.getMinBufferSize( frequencyOut, AudioFormat.CHANNEL_OUT_MONO, AUDIO_ENCODING ),
                        AudioTrack.MODE_STREAM );
               audioTrack.setStereoVolume( AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume() );
               // Mono 16-bit gives one frame per sample. For a cut slot of 20000 samples with
               // voiceQuietTime 1000 the marker sits at 20000 - 1000 × 4 = 16000, so playback
               // stops there and the trailing quiet is not heard.
               audioTrack.setNotificationMarkerPosition( voices.get( voiceId ).size()
                        - ( voicesCut.get( voiceId ) ? voiceQuietTime * VOICE_TOO_LONG_CUTTER : 0 ) );
               audioTrack.setPlaybackPositionUpdateListener( new AudioTrack.OnPlaybackPositionUpdateListener()
               {
                  public void onMarkerReached( AudioTrack audioTrack )
                  {
                     // Reaching the marker stops and flushes the track, then OnPlayStop is posted
                     // to the handler thread with this call's sequence.
                     if( audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING )
                        audioTrack.stop();
                     audioTrack.flush();
                     handler.post( new Runnable()
                     {
                        public void run()
                        {
                           if( !activity.isFinishing() && onVoiceListener != null )
                              onVoiceListener.OnPlayStop( sequence );
                        }
                     } );

                  }

                  public void onPeriodicNotification( AudioTrack track )
                  {
                  }
               } );
               short[] voicePlay = new short[voices.get( voiceId ).size()];
               for( int i = 0; i < voices.get( voiceId ).size(); i++ )
                  voicePlay[i] = voices.get( voiceId ).get( i );
               if( audioTrack.getState() == AudioTrack.STATE_INITIALIZED )
               {
                  audioTrack.play();
                  // The start is told before the write, which blocks until the samples are queued
                  handler.post( new Runnable()
                  {
                     public void run()
                     {
                        if( !activity.isFinishing() && onVoiceListener != null )
                           onVoiceListener.OnPlayStart( sequence );
                     }
                  } );
                  audioTrack.write( voicePlay, 0, voicePlay.length );

               }
               else
               {
                  // A track that failed to initialise plays nothing and reports OnError instead of
                  // start or stop.
                  handler.post( new Runnable()
                  {
                     public void run()
                     {
                        if( !activity.isFinishing() && onVoiceListener != null )
                           onVoiceListener.OnError();
                     }
                  } );
               }
            }
         }, 0 );
      }
      else if( !activity.isFinishing() && onVoiceListener != null )
         onVoiceListener.OnPlayStop( sequence );
   }

   /**
    * Ends capture and playback; it calls setImage, so it belongs on the thread that owns the image
    * view.
    */
   public void stop()
   {
      stopListening();
      stopPlaying();
      System.gc();
   }

   private void stopListening()
   {
      // status is set before isListening is cleared, so a capture loop that exits sees STATUS_STOP
      // and discards its samples.
      status = STATUS_STOP;
      isListening = false;
      setImage( status );
   }

   private void stopPlaying()
   {
      for( Timer t : timerPlay )
      {
         if( t != null )
            t.cancel();
      }
      // Stopping and flushing drops queued samples but keeps the track; the next play releases it
      // before creating another.
      if( audioTrack != null )
      {
         if( audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING )
            audioTrack.stop();
         audioTrack.flush();
      }
   }

   /**
    * Cancels the listening timers and frees the track; a capture loop already running keeps going
    * until isListening is cleared.
    */
   public void release()
   {
      for( Timer t : timerListen )
      {
         if( t != null )
            t.cancel();
      }
      if( audioTrack != null )
      {
         audioTrack.release();
         audioTrack = null;
      }
   }

   private void setImage( int status )
   {
      if( status != lastStatus )
      {
         lastStatus = status;
         if( imageView != null )
            imageView.setImageResource( imagePool[status] );
      }
   }

   public void setAmplitudeLimitAutomatically( int amplitudeLimitAutomatically )
   {
      // Static, so it applies to every instance at its next readPreferences.
      Voice.amplitudeLimitAutomatically = amplitudeLimitAutomatically;
   }

   public int getLastVoiceID()
   {
      // Slot of the latest stored recording; VOICE_MAXIMUM before any, which isVoiceIDValid
      // rejects.
      return voiceId;
   }

   public int getVoiceLength()
   {
      return VOICE_MAXIMUM;
   }

   public int getSequence()
   {
      return sequence;
   }

   public void setRandom( boolean random )
   {
      this.random = random;
   }

   public boolean getRandom()
   {
      return random;
   }

   public boolean isVoiceIDValid( int voiceId )
   {
      if( voiceId < VOICE_MAXIMUM )
         return voices.get( voiceId ).size() > 0;
      else
         return false;
   }

   public void setOnVoiceListener( OnVoiceListener onVoiceListener )
   {
      this.onVoiceListener = onVoiceListener;
   }

   @Override
   public boolean onTouch( View v, MotionEvent event )
   {
      // A press while auto listening switches that capture to press-to-talk, so the next sample
      // starts recording and quiet no longer stops it; a press while idle starts a press-to-talk
      // capture.
      switch( event.getAction() )
      {
         case MotionEvent.ACTION_DOWN:
            if( isListening )
               isRecording = true;
            else
               listen( true );
            break;

         case MotionEvent.ACTION_UP:
            // Release ends the capture loop; a recording in progress is kept because status is
            // still STATUS_RECORDING.
            isListening = false;
            break;
      }
      return true;
   }

}
