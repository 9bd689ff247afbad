/*
 * Plays call ringtones and one-shot sounds through one shared MediaPlayer, and changes the
 * AudioManager mode, speakerphone and music volume around them. getInstance must run first,
 * because it fetches the AudioManager that saveAudioState, configureAudioRoute and
 * restoreAudioState all use. The ringtone entry points read notification settings, take a snapshot
 * of the audio state, pick a raw resource, set the audio route and start looping playback, and may
 * also vibrate. stopRingtone ends playback and vibration, and restoreAudioState puts back the
 * saved mode, speaker and volume. Playback starts only while the playing flag is set, and
 * stopRingtone clears that flag.
 */
package ws.cysano.im.ui.call;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.gesture.ChatSettings;
import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.util.VibratorUtil;
import ws.cysano.privatecall.R;

public class CallAudioPlayer {
    /**
     * The single player shared by playOnce, playLooping and stopRingtone, so only one sound plays
     * at a time. stopRingtone releases it and sets it to null, so the next play call builds a
     * fresh player and attaches a new prepared listener.
     */
    public MediaPlayer mMediaPlayer;
    /**
     * Each play method sets this before loading, and stopRingtone clears it. The prepared listener
     * starts playback only while it is true.
     */
    public boolean playing;
    public static CallAudioPlayer instance = null;
    /**
     * Assigned only when getInstance first creates the instance. configureAudioRoute returns early
     * while it is null, but saveAudioState and restoreAudioState use it directly, so getInstance
     * must have run before either is called.
     */
    public static AudioManager audioManager;

    private CallAudioPlayer() {
        savedMode = -99999;
    }

    private int savedStreamVolume;
    /**
     * -99999 means no state is saved. saveAudioState replaces it with the real mode, and
     * restoreAudioState sets it back after restoring, so a second restore without a new save
     * changes nothing.
     */
    private int savedMode = -99999;
    private boolean savedSpeakerphone = false;

    public static CallAudioPlayer getInstance() {
        if (instance == null) {
            instance = new CallAudioPlayer();
            // The AudioManager comes from the context held by AppDataManager, not from any
            // caller's context.
            audioManager = (AudioManager) AppDataManager.peekInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        }

        return instance;
    }

    /**
     * The call id, as a string, keys the settings lookup. When needNotification is false the
     * method returns without saving state, routing audio or vibrating. The state is saved before
     * any route change so that restoreAudioState can undo it.
     */
    public void playCallRingtone(Context context, long callId) {
        NotificationSettings notificationSettings = new NotificationSettings();
        boolean needNotification = notificationSettings
                .needNotification(String.valueOf(callId), 3);
        if (needNotification) {
            saveAudioState();

            ChatSettings settings = notificationSettings
                    .getNotificationConfig(String.valueOf(callId), 3);

            // A custom tone needs non-null settings, a ringtone other than "default", and a
            // premium purchase; in every other case the marimba tone plays. Names match ignoring
            // case, so "Taiko" picks call_taiko, but without premium the same setting plays
            // marimba. "off" and unrecognized names play nothing, even though the audio state has
            // already been saved.
            if (settings != null && settings.ringtone != null
                    && !settings.ringtone.equalsIgnoreCase("default") && PremiumFeatures.isPremiumPurchased()) {
                // Each branch routes through case 0 of configureAudioRoute, which turns the
                // speaker on, before it starts looping playback.
                if (settings.ringtone.equalsIgnoreCase("ring")) {
                    configureAudioRoute(0);
                    playLooping(context, R.raw.call_ring);
                }
                else if (settings.ringtone.equalsIgnoreCase("chords")) {
                    configureAudioRoute(0);
                    playLooping(context, R.raw.call_chords);
                }
                else if (settings.ringtone.equalsIgnoreCase("brisk")) {
                    configureAudioRoute(0);
                    playLooping(context, R.raw.call_brisk);
                }
                else if (settings.ringtone.equalsIgnoreCase("rhythm")) {
                    configureAudioRoute(0);
                    playLooping(context, R.raw.call_rhythm);
                }
                else if (settings.ringtone.equalsIgnoreCase("relax")) {
                    configureAudioRoute(0);
                    playLooping(context, R.raw.call_relax);
                }
                else if (settings.ringtone.equalsIgnoreCase("taiko")) {
                    configureAudioRoute(0);
                    playLooping(context, R.raw.call_taiko);
                }
                else if (settings.ringtone.equalsIgnoreCase("beach")) {
                    configureAudioRoute(0);
                    playLooping(context, R.raw.call_beach);
                }
                else if (settings.ringtone.equalsIgnoreCase("humor")) {
                    configureAudioRoute(0);
                    playLooping(context, R.raw.call_humor);
                }
                else if (settings.ringtone.equalsIgnoreCase("lady dy")) {
                    configureAudioRoute(0);
                    playLooping(context, R.raw.call_lady_dy);
                }
                else if (settings.ringtone.equalsIgnoreCase("les premiers")) {
                    configureAudioRoute(0);
                    playLooping(context, R.raw.call_les_premiers_sourires_de_vanessa);
                }else if(settings.ringtone.equalsIgnoreCase("off")){

                }

            } else {
                configureAudioRoute(0);
                playLooping(context, R.raw.call_iphone_marimba_ringtone);

            }

            // Vibration does not depend on which sound was chosen. With no settings, or with
            // vibrate set, the pattern runs even when the ringtone is "off".
            if (settings == null || settings.vibrate) {
                VibratorUtil.vibratePattern();
            }
        }
    }

    /**
     * Uses the same tone selection as playCallRingtone, but the settings key is the current
     * pstnCall's hostName with category 8. The method does nothing when no pstnCall is set.
     */
    public void playContactRingtone(Context context) {
        if (AppDataManager.peekInstance().pstnCall != null) {
            NotificationSettings notificationSettings = new NotificationSettings();
            boolean needNotification = notificationSettings
                    .needNotification(AppDataManager.peekInstance().pstnCall.hostName, 8);
            if (needNotification) {
                saveAudioState();

                ChatSettings settings = notificationSettings
                        .getNotificationConfig(AppDataManager.peekInstance().pstnCall.hostName, 8);

                if (settings.ringtone != null && !settings.ringtone.equalsIgnoreCase("default") && PremiumFeatures.isPremiumPurchased()) {
                    if (settings.ringtone.equalsIgnoreCase("ring")) {
                        configureAudioRoute(0);
                        playLooping(context, R.raw.call_ring);
                    }
                    else if (settings.ringtone.equalsIgnoreCase("chords")) {
                        configureAudioRoute(0);
                        playLooping(context, R.raw.call_chords);
                    }
                    else if (settings.ringtone.equalsIgnoreCase("brisk")) {
                        configureAudioRoute(0);
                        playLooping(context, R.raw.call_brisk);
                    }
                    else if (settings.ringtone.equalsIgnoreCase("rhythm")) {
                        configureAudioRoute(0);
                        playLooping(context, R.raw.call_rhythm);
                    }
                    else if (settings.ringtone.equalsIgnoreCase("relax")) {
                        configureAudioRoute(0);
                        playLooping(context, R.raw.call_relax);
                    }
                    else if (settings.ringtone.equalsIgnoreCase("taiko")) {
                        configureAudioRoute(0);
                        playLooping(context, R.raw.call_taiko);
                    }
                    else if (settings.ringtone.equalsIgnoreCase("beach")) {
                        configureAudioRoute(0);
                        playLooping(context, R.raw.call_beach);
                    }
                    else if (settings.ringtone.equalsIgnoreCase("humor")) {
                        configureAudioRoute(0);
                        playLooping(context, R.raw.call_humor);
                    }
                    else if (settings.ringtone.equalsIgnoreCase("lady dy")) {
                        configureAudioRoute(0);
                        playLooping(context, R.raw.call_lady_dy);
                    }
                    else if (settings.ringtone.equalsIgnoreCase("les premiers")) {
                        configureAudioRoute(0);
                        playLooping(context, R.raw.call_les_premiers_sourires_de_vanessa);
                    }else if(settings.ringtone.equalsIgnoreCase("off")){

                    }

                } else {
                    configureAudioRoute(0);
                    playLooping(context, R.raw.call_iphone_marimba_ringtone);

                }

                if (settings == null || settings.vibrate) {
                    VibratorUtil.vibratePattern();
                }
            }
        }
    }

    /**
     * Unlike the settings-driven methods, this routes through the MODE_IN_CALL case with the
     * speaker off, so the given resource loops on the earpiece.
     */
    public void playRingtone(Context context, int rawResId) {
        saveAudioState();
        configureAudioRoute(AudioManager.MODE_IN_CALL);
        playLooping(context, rawResId);
    }

    /**
     * Plays a raw resource once, without saving state or changing the route. It shares the player
     * with the looping methods, so calling it while a ringtone plays replaces that ringtone.
     */
    public void playOnce(Context context, int rawResId) {

        AssetFileDescriptor afd = null;
        synchronized (this) {
            playing = true;
        }

        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                if (mMediaPlayer == null)
                    return;

                afd = context.getResources().openRawResourceFd(rawResId);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

                // the prepared listener is only attached to a newly created player
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        synchronized (this) {
                            if (playing == true) {
                                mMediaPlayer.setLooping(false);
                                mMediaPlayer.start();
                            }
                        }
                    }
                });
            } else {
                // Reuse path: reset returns the existing player to idle so that a new data source
                // can be set. The listener attached when the player was created stays in place.
                mMediaPlayer.reset();
                afd = context.getResources().openRawResourceFd(rawResId);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }

            // prepare loads the resource synchronously. Exceptions from it or from setDataSource
            // are swallowed, so the caller gets no error and no sound plays.
            mMediaPlayer.prepare();
        } catch (IllegalStateException e) {
        } catch (IOException ioe) {
        } finally {
            // The descriptor is closed on every path once the player has been given it.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Works the same way as playOnce, except that the listener sets looping, so the sound repeats
     * until stopRingtone runs.
     */
    public void playLooping(Context context, int rawResId) {

        AssetFileDescriptor afd = null;
        synchronized (this) {
            playing = true;
        }

        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                if (mMediaPlayer == null)
                    return;

                afd = context.getResources().openRawResourceFd(rawResId);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

                // the prepared listener is only attached to a newly created player
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        synchronized (this) {
                            if (playing == true) {
                                mMediaPlayer.setLooping(true);
                                mMediaPlayer.start();
                            }
                        }
                    }
                });
            } else {
                mMediaPlayer.reset();
                afd = context.getResources().openRawResourceFd(rawResId);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }

            mMediaPlayer.prepare();
        } catch (IllegalStateException e) {
        } catch (IOException ioe) {
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Ends playback and vibration but does not restore the audio state. Callers that saved state
     * must call restoreAudioState themselves.
     */
    public void stopRingtone() {
        FileLogger.logStackTrace();
        VibratorUtil.cancelVibrate();
        synchronized (this) {
            // The flag is cleared before stopping, so a prepared callback that has not yet run
            // will not start the sound again.
            playing = false;
        }

        if (mMediaPlayer != null) {
            try {
                // If stop or release throws, the exception is swallowed and the player field keeps
                // its old reference.
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (Exception e) {

            }
        }
    }

    /**
     * Only cancels vibration; the player and the audio state are left untouched.
     */
    public void stopAudioService() {
        VibratorUtil.cancelVibrate();
    }

    /**
     * mode selects one of three presets: 0 for a ringtone on the speaker, MODE_IN_CALL for the
     * earpiece and MODE_IN_COMMUNICATION for the speaker. Any other value changes nothing.
     */
    public void configureAudioRoute(int mode) {
        if (audioManager == null) {
            return;
        }
        switch (mode) {
            case 0: {
                // use media stream

                int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                // The ring volume is carried over to the music stream as a fraction. A ring volume
                // of 0 counts as half the ring maximum, so with a ring maximum of 7 it becomes 3.
                int maxVoiceStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                if (streamVolume == 0)
                    streamVolume = maxVoiceStreamVolume / 2;

                // The fraction has a floor of 75%. Example: ring 3 of 7 gives 0.43, which is
                // raised to 0.75; with a music maximum of 15 the music volume becomes ceil(11.25)
                // = 12.
                float p = streamVolume * 1.0f / maxVoiceStreamVolume;
                if (p < 0.75f)
                    p = 0.75f;

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Math.ceil(p * maxStreamVolume), 0);

                // Case 0 always ends with communication mode and the speaker on, whatever the
                // volume was.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(true);
            }
            break;
            // Earpiece route. Music volume is raised only when it is below a quarter of its
            // maximum; for example, 2 of 15 becomes ceil(3.75) = 4, while higher volumes are kept.
            case AudioManager.MODE_IN_CALL:

                audioManager.setMode(audioManager.MODE_IN_COMMUNICATION);

                audioManager.setSpeakerphoneOn(false);

                int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                float p = 1.0f * streamVolume / maxStreamVolume;
                if (p < 0.25f) {
                    streamVolume = (int) Math.ceil(maxStreamVolume * 0.25f);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
                }
                break;

            // Speaker route. Music volume below 75% is raised; for example, 5 of 15 becomes
            // ceil(11.25) = 12.
            case AudioManager.MODE_IN_COMMUNICATION:

                audioManager.setMode(audioManager.MODE_IN_COMMUNICATION);

                audioManager.setSpeakerphoneOn(true);

                maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                p = 1.0f * streamVolume / maxStreamVolume;

                if (p < 0.75f) {
                    p = 0.75f;
                    streamVolume = (int) Math.ceil(maxStreamVolume * p);

                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
                }
                break;
        }
    }

    /**
     * Takes a snapshot of the mode, speaker and music volume. Calling it twice before a restore
     * replaces the first snapshot with values that may already have been changed.
     */
    public void saveAudioState() {
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        savedStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void restoreAudioState() {
        // To not disturb back-ground audio.
        if (savedMode != -99999) {

            // The mode and speaker are restored first, then the sentinel is reset, and then the
            // music volume goes back to its saved level.
            audioManager.setMode(savedMode);
            audioManager.setSpeakerphoneOn(savedSpeakerphone);

            savedMode = -99999;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedStreamVolume, 0);
        }
    }
}
