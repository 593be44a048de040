/*
 * Pulses an ImageView by scaling it up and back around its centre, then repeats on a timer.
 * setImagePulse must run first: it builds the animation set and stores the image, and
 * startImagePulse and stopImagePulse do nothing until both exist. When a run ends, its listener
 * posts startImagePulse to the Handler after PULSE_DELAY, so pulses chain until stopImagePulse
 * clears the animation and drops the queued post.
 */
package com.selvoro.talking;

import android.content.Context;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

public class UiToolbox
{
   private static final long PULSE_DELAY = 30000; // set 30000 for every 30 seconds
   private static final long PULSE_DURATION = 1000;
   private static final boolean PULSE_LOOP = true;
   private static final float PULSE_SIZE = 1.1F;
   
   private AnimationSet pulseAni;
   private ImageView image;
   private Context context;
   /**
    * new Handler() binds to the looper of the constructing thread, so the object must be built on
    * a thread that has one, such as the UI thread.
    */
   private Handler pulseHandler = new Handler();

   public UiToolbox( Context context )
   {
      this.context = context;
   }

   public void setImagePulse( ImageView image, long delay, boolean loop )
   {
      this.image = image;
      pulseAni = new AnimationSet( true );
      ScaleAnimation ani1 = new ScaleAnimation( 1, PULSE_SIZE, 1, PULSE_SIZE, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f );
      // Grows 1 to 1.1 over the first 500 ms; ani2 starts at 500 ms and shrinks back over the next
      // 500 ms.
      ani1.setDuration( PULSE_DURATION / 2 );
      ani1.setInterpolator( context, android.R.anim.anticipate_overshoot_interpolator );
      ani1.setFillAfter( true );
      pulseAni.addAnimation( ani1 );
      ScaleAnimation ani2 = new ScaleAnimation( PULSE_SIZE, 1, PULSE_SIZE, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f );
      ani2.setStartOffset( PULSE_DURATION / 2 );
      ani2.setDuration( PULSE_DURATION / 2 );
      ani2.setInterpolator( context, android.R.anim.anticipate_overshoot_interpolator );
      ani2.setFillAfter( true );
      pulseAni.addAnimation( ani2 );
      // An identity scale starting at delay ms changes nothing on screen but stretches the set, so
      // when delay exceeds 1000 its end callback fires only then; with the default 30000 the set
      // lasts 30 s before the handler's own 30 s wait begins.
      ScaleAnimation ani3 = new ScaleAnimation( 1, 1, 1, 1 );
      ani3.setStartOffset( delay );
      ani3.setFillAfter( false );
      pulseAni.addAnimation( ani3 );

      pulseAni.setRepeatCount( 0 );

      pulseAni.setAnimationListener( new Animation.AnimationListener()

      {
         @Override
         public void onAnimationStart( Animation animation )
         {
         }

         @Override
         public void onAnimationEnd( Animation animation )
         {
            // The handler is bound to the UI thread's looper, where the listener fired.
            Runnable pulseRun = new Runnable()
            {
               @Override
               public void run()
               {
                  startImagePulse();

               }
            };
            pulseHandler.postDelayed( pulseRun, PULSE_DELAY );
         }

         @Override
         public void onAnimationRepeat( Animation animation )
         {
         }

      } );
   }

   public void setImagePulse( ImageView image, long delay )
   {
      setImagePulse( image, delay, PULSE_LOOP );
   }

   public void setImagePulse( ImageView image )
   {
      setImagePulse( image, PULSE_DELAY, PULSE_LOOP );
   }

   public void startImagePulse()
   {
      if( pulseAni != null && image != null )
      {
         // reset() rewinds a set that has already ended so it can run again.
         pulseAni.reset();
         image.startAnimation( pulseAni );
      }
   }

   public void stopImagePulse()
   {
      if( pulseAni != null && image != null )
      {
         image.clearAnimation();
         // Clearing ends the animation, whose end callback has just queued the next pulse
         pulseHandler.removeCallbacksAndMessages( null );
      }
   }
}
