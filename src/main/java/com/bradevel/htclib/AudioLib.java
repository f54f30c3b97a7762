/*
 * Watches headset plug events and keeps the music stream at its maximum volume, reporting plug
 * state through HTCLibJni.SetAudioStatus. Init must run first: it stores the application context
 * and AudioManager in static fields, raises the volume once and registers the receiver. Final
 * later unregisters that receiver using the same stored context.
 */
package com.bradevel.htclib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

public class AudioLib {

   public static Context context;
   public static AudioManager am;

   static public int audioStatus = 0;


   /**
    * Receiver for ACTION_HEADSET_PLUG broadcasts; the extra "state" equals 1 on plug-in, so any
    * other value is handled as unplugged.
    */
   private static final BroadcastReceiver headSetReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {

         if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            Log.e("in", "" + intent.getExtras().getInt("state"));
            Log.e("in", "" + intent.getExtras().getString("name"));
            Log.e("in", "" + intent.getExtras().getInt("microphone"));

            if (intent.getExtras().getInt("state") == 1) {
               Log.e("in", (intent.getExtras().getInt("microphone") == 1) ? "this is headset & microphone plugged" : "this is headset plugged, but microphone unplugin");
               // Each plug-in raises music volume to the stream's maximum again, using the
               // AudioManager stored by Init.
               int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
               am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
               HTCLibJni.SetAudioStatus(1);
            } else {
               Log.e("out", (intent.getExtras().getInt("microphone") == 1) ? "this is headphone unplugged" : "Audio: headset unplugged!");
               HTCLibJni.SetAudioStatus(0);
            }

             Log.e("in", "SetAudioStatus!");
            Log.e("in", "SetAudioStatus OK!");
         }
      }
   };


   /**
    * Requires a prior Init; while context is still null this call throws.
    */
   public static void Final(){
      context.unregisterReceiver(headSetReceiver);
   }


   public static void Init(Activity act){
    Init((Context)act);
   }

   public static void Init(Context cont){
      context = cont.getApplicationContext();
      am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,0);

      context.registerReceiver(headSetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
   }

   /**
    * Replaces the shared AudioManager with one taken from the given activity before setting
    * maximum music volume.
    */
   public void SetVolume(Activity act){
     am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
     int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
     am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,0);
   }
}
