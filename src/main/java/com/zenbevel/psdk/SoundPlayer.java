/*
 * Keeps a registry of prepared Android MediaPlayer instances keyed by a generated clip ID, and
 * lets callers play, pause, resume, stop and unload clips by that ID. Clips are loaded either from
 * an APK asset or from a downloaded file path. Both loaders hand the configured player to
 * prepareMediaPlayer, which prepares it synchronously and records it in activePlayers. Every
 * playback method looks the ID up in that shared map and does nothing for an unknown ID.
 * initialize must run first, because it creates the instance that getInstance returns and supplies
 * the asset manager. Each public method catches and logs exceptions instead of passing them to the
 * caller.
 */
package com.zenbevel.psdk;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import com.zenbevel.psdk.infrastructure.Logger;
import com.zenbevel.psdk.infrastructure.RandomDataFactory;

import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SoundPlayer {

    /**
     * Set only by initialize; each call replaces the previous instance together with its map of
     * players.
     */
    private static SoundPlayer instance = null;

    private AssetManager assetManager;

    /**
     * Shared by every load, playback and unload method. Being a ConcurrentHashMap, it lets
     * unloadAll and stopAll iterate over the keys while unload removes entries.
     */
    private ConcurrentMap<String, MediaPlayer> activePlayers = new ConcurrentHashMap<String, MediaPlayer>();

    public static SoundPlayer getInstance() {
        return instance;
    }

    public static void initialize(Activity context) {
        instance = new SoundPlayer();
        instance.assetManager = context.getAssets();
    }

    private SoundPlayer() {

    }

    // LOADING AND UNLOADING

    public String loadFromAssets(String assetPath) {
        // Returns the new clip ID, or null when the asset can't be opened or the player fails to
        // prepare; on each of those failure paths the player created here is released.
        MediaPlayer mp = null;
        try {

            log("Loading clip from assets: " + assetPath + ".");

            mp = new MediaPlayer();

            // openFd needs an asset stored uncompressed in the APK; a compressed asset makes it
            // throw, which lands in the catch block below.
            AssetFileDescriptor afd = assetManager.openFd(assetPath);

            if (afd == null) {
                log("Could not find the sound clip " + assetPath + " in the assets.");
                mp.release();
                return null;
            }

            // The offset and length select this clip's bytes inside the APK file that the
            // descriptor points into.
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // the player keeps its own copy of the descriptor
            afd.close();

            return prepareMediaPlayer(mp);

        } catch (Exception ex) {
            Logger.write("loadClipFromAssets threw an exception.", ex);
            if (mp != null) mp.release();
            return null;
        }
    }

    public String loadFromDownloadedFile(String fileURI) {
        MediaPlayer mp = null;
        try {

            String path = new URI(fileURI).normalize().getPath();

            log("Loading clip from download: " + path + "...");

            mp = new MediaPlayer();

            mp.setDataSource(path);

            return prepareMediaPlayer(mp);

        } catch (Exception ex) {
            Logger.write("loadClipFromDownloadedFile threw an exception.", ex);
            if (mp != null) mp.release();
            return null;
        }
    }

    /**
     * Attaches an error listener, prepares the player synchronously, and only after a successful
     * prepare stores it under a fresh 8-character alphanumeric ID, so this path never puts an
     * unprepared player into the map. On failure the player is released and null is returned.
     */
    private String prepareMediaPlayer(MediaPlayer mp) {

        try {

            final String clipId = RandomDataFactory.getAlphanumericString(8);

            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.write("An error was raised by the media player for clip ID " + clipId + ". The \"what\" parameter is " + what + ", and the \"extra\" parameter is " + extra + ".");
                    // Returning false leaves the error marked as not handled, so the framework
                    // goes on to call the completion listener if one is set.
                    return false;
                }
            });

            // prepare blocks the calling thread until the data source is ready to play.
            mp.prepare();

            log("Preparing media player; there are already " + activePlayers.size() + " active players in memory.");

            activePlayers.put(clipId, mp);

            return clipId;

        } catch (Exception ex) {

            Logger.write("prepareMediaPlayer threw an exception.", ex);

            try {
                mp.release();
            } catch (Exception ex2) {

            }

            return null;

        }
    }

    /**
     * Unknown or already unloaded IDs are ignored. The player is released and its map entry
     * removed even when stop throws, as it does for a player in the error state.
     */
    public void unload(String clipId) {
        try {

            MediaPlayer mp = activePlayers.get(clipId);

            if (mp == null)
                return;

            try {
                // stop playing, if necessary
                mp.stop();
            } finally {
                // release memory
                mp.release();

                activePlayers.remove(clipId);
            }

        } catch (Exception ex) {
            Logger.write("unloadClip threw an exception.", ex);
        }
    }

    public void unloadAll() {
        try {

            // Each ID goes through unload, which removes its own entry; the concurrent map's
            // iterator tolerates those removals during the loop.
            for (String clipId : activePlayers.keySet())
                unload(clipId);

        } catch (Exception ex) {
            Logger.write("unloadAll threw an exception.", ex);
        }
    }

    // PLAYBACK CONTROL

    public interface CompletionHandler {
        void onClipCompleted();
    }

    /**
     * A clip that is already playing is left untouched, including its volume and looping. A volume
     * above 1 is cut to 1 (1.5 plays at 1.0) and applied to both channels; lower values pass
     * through unchanged.
     */
    public void play(String clipId, float volume, boolean looping, final CompletionHandler completionHandler) {
        try {

            MediaPlayer mp = activePlayers.get(clipId);

            if (mp == null) {
                log("Tried to play clip " + clipId + ", but it was not loaded.");
                return;
            }

            if (mp.isPlaying()) {
                log("Clip " + clipId + " is already playing.");
                return;
            }

            if (volume > 1f)
                volume = 1f;

            log("Playing clip " + clipId + " at a volume of " + volume + ". Looping is " + (looping ? "on." : "off."));

            mp.setVolume(volume, volume);
            mp.setLooping(looping);

            // With a null handler, a listener attached by an earlier play call stays in place and
            // will still fire.
            if (completionHandler != null) {
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        completionHandler.onClipCompleted();
                    }
                });
            }

            mp.start();

        } catch (Exception ex) {
            Logger.write("play threw an exception.", ex);
        }
    }

    /**
     * stop pauses a playing clip and rewinds it to 0, after which play finds it not playing and
     * starts it. The order matters because play ignores a clip that is already playing.
     */
    public void playFromBeginning(String clipId, float volume, boolean looping, CompletionHandler completionHandler) {
        try {

            stop(clipId);
            play(clipId, volume, looping, completionHandler);

        } catch (Exception ex) {
            Logger.write("playFromBeginning threw an exception.", ex);
        }
    }

    public boolean isPlaying(String clipId) {
        try {

            MediaPlayer mp = activePlayers.get(clipId);

            // a clip that is not loaded counts as not playing
            if (mp == null)
                return false;

            return mp.isPlaying();

        } catch (Exception ex) {
            Logger.write("isPlaying threw an exception.", ex);

            return false;
        }
    }

    public void pause(String clipId) {
        try {

            MediaPlayer mp = activePlayers.get(clipId);

            if (mp == null) {
                log("Tried to pause clip " + clipId + ", but it was either not loaded, or already finished.");
                return;
            }

            if (!mp.isPlaying()) {

                log("Clip " + clipId + " was not playing; skipping pausing.");
                return;
            }

            Logger.write("Playing clip " + clipId);

            // Pausing keeps the playback position, so resume continues from the same point.
            mp.pause();

        } catch (Exception ex) {
            Logger.write("play threw an exception.", ex);
        }
    }

    public void resume(String clipId) {
        try {

            MediaPlayer mp = activePlayers.get(clipId);

            if (mp == null) {
                log("Tried to resume clip " + clipId + ", but it was not loaded.");
                return;
            }

            if (mp.isPlaying()) {
                log("Clip " + clipId + " is already playing.");
                return;
            }

            log("Resuming clip " + clipId);
            // After pause, start continues from the paused position; after stop, it starts at 0
            // because stop rewound the clip.
            mp.start();

        } catch (Exception ex) {
            Logger.write("play threw an exception.", ex);
        }
    }

    public void stop(String clipId) {
        try {

            MediaPlayer mp = activePlayers.get(clipId);

            if (mp == null) {
                log("Tried to stop clip " + clipId + ", but it was either not loaded, or already finished.");
                return;
            }

            if (!mp.isPlaying()) {
                log("Clip " + clipId + " was not playing; skipping stopping.");
                return;
            }

            log("Stopping clip " + clipId);
            // The clip is paused and rewound instead of being stopped with MediaPlayer.stop, which
            // would leave the player needing another prepare before play could start it again.
            mp.pause();

            mp.seekTo(0);

        } catch (Exception ex) {
            Logger.write("stop threw an exception.", ex);
        }
    }

    public void stopAll() {
        try {

            // Only clips that are currently playing are affected; paused clips keep their
            // position.
            for (String clipId : activePlayers.keySet())
                stop(clipId);

        } catch (Exception ex) {
            Logger.write("stopAll threw an exception.", ex);
        }
    }

    // logging is disabled
    private static void log(String message) {
    }

}
