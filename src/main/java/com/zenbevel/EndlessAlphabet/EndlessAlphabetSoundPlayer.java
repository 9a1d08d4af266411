/*
 * Tracks sound clips by path and drives their playback through the SoundPlayer singleton, which
 * issues the clip IDs. Every public call first rewrites its path with applyPathHackForAudio, so
 * loading, lookup and unloading all use the same key. play and playFromBeginning load a clip
 * lazily through loadInternal when no ID is cached. A non-looping clip unloads itself from its
 * completion callback, and stop and stopAll also unload, so the next play loads the clip again.
 * Exceptions from SoundPlayer are logged and swallowed, and the map update that would follow the
 * failed call is skipped.
 */
package com.zenbevel.EndlessAlphabet;

import com.zenbevel.psdk.SoundPlayer;
import com.zenbevel.psdk.infrastructure.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class EndlessAlphabetSoundPlayer
{
    private static EndlessAlphabetSoundPlayer instance = new EndlessAlphabetSoundPlayer();
    /**
     * Keys are the rewritten paths with any query string kept; values are the IDs SoundPlayer
     * returned. "a.ogg?v=1" and "a.ogg" therefore get separate entries even though they load the
     * same file.
     */
    private ConcurrentMap<String, String> pathsToClipIds;

    public static EndlessAlphabetSoundPlayer getInstance()
    {
        return instance;
    }

    private static void log(String message)
    {
    }

    private static void log(String message, Throwable error)
    {
        Logger.write(message, error);
    }

    private EndlessAlphabetSoundPlayer()
    {
        pathsToClipIds = new ConcurrentHashMap<String, String>();
    }

    /**
     * Replaces the downloaded-content prefix with the bundled assets prefix. With a downloaded
     * path of "/sdcard/dl/", the path "/sdcard/dl/x.ogg" becomes "assets/monster_bundles/x.ogg",
     * which no longer starts with "/", so loadInternal loads it from assets. The length check
     * stops a downloaded path of "/" or "" from matching every absolute path.
     */
    private String applyPathHackForAudio(String path)
    {
        String modifiedPath = path;

        String downloadedContentPath = EndlessAlphabetContentDownloader.getInstance().getDownloadedContentPath();

        if((downloadedContentPath != null) && (downloadedContentPath.length() > 1) &&
           (path.startsWith(downloadedContentPath)))
            modifiedPath = "assets/monster_bundles/" + path.substring(downloadedContentPath.length());

        return modifiedPath;
    }

    /**
     * Drops everything from the first "?" onward, e.g. "x.ogg?v=2" becomes "x.ogg". Only the file
     * load uses this result; the map key keeps the query.
     */
    private String stripQueryStringFromPath(String path)
    {
        String strippedPath = path;

        if(path.contains("?"))
            strippedPath = path.substring(0, path.indexOf("?"));

        return strippedPath;
    }

    /**
     * Nothing is loaded here; play and playFromBeginning load on first use.
     */
    public void load(String path)
    {
        // Loading happens automatically when playing
    }

    private void loadInternal(String path)
    {
        String modifiedPath = applyPathHackForAudio(path);

        try
        {
            String strippedPath = stripQueryStringFromPath(modifiedPath);

            log("loadSoundClip has been called from JNI for clip " + strippedPath + ".");

            String clipId;

            // A leading "/" marks an absolute filesystem path, which goes to the downloaded-file
            // loader. Any other path is treated as relative to the app's assets.
            if(strippedPath.startsWith("/"))
            {
                log("The clip " + strippedPath + " is in one of the expansion files.");

                clipId = SoundPlayer.getInstance().loadFromDownloadedFile(strippedPath);
            }
            else
            {
                log("The clip " + strippedPath + " is bundled with the app's assets.");

                clipId = SoundPlayer.getInstance().loadFromAssets(strippedPath);
            }

            // Nothing is stored on failure, so the second lookup in play or playFromBeginning sees
            // null and skips playback.
            if(clipId == null)
            {
                log("The clip " + strippedPath + " could not be loaded.");
                return;
            }

            log("The clip " + strippedPath + " was successfully loaded and assigned an internal ID of " + clipId + ".");

            // Stored under the unstripped path so that later calls with the same path, query
            // included, find this ID.
            pathsToClipIds.put(modifiedPath, clipId);
        }
        catch(Exception e)
        {
            log("loadSoundClip threw an exception.", e);
        }

        return;
    }

    /**
     * A path that was never loaded, or was already unloaded, is only logged. The map entry is
     * removed only after SoundPlayer.unload returns without throwing.
     */
    public void unload(String path)
    {
        String modifiedPath = applyPathHackForAudio(path);

        try
        {
            log("unload has been called from JNI for clip " + modifiedPath + ".");

            String clipId = pathsToClipIds.get(modifiedPath);

            if(clipId == null)
            {
                log("Could not find any clip ID for path " + modifiedPath + "; skipping unloading.");
                return;
            }

            SoundPlayer.getInstance().unload(clipId);

            pathsToClipIds.remove(modifiedPath);
        }
        catch(Exception e)
        {
            log("unload threw an exception for clip " + modifiedPath, e);
        }
    }

    public void unloadAll()
    {
        try
        {
            log("unloadAll has been called from JNI.");

            SoundPlayer.getInstance().unloadAll();

            pathsToClipIds.clear();
        }
        catch(Exception e)
        {
            log("unloadAll threw an exception.", e);
        }
    }

    /**
     * The ID is read again after loadInternal because loadInternal returns nothing; the map is its
     * only way to report a result.
     */
    public void play(String path, float volume, final boolean loop)
    {
        final String modifiedPath = applyPathHackForAudio(path);

        try
        {
            log("play has been called from JNI for clip " + modifiedPath + ". loop:" + loop + ".");

            String loadedClip = pathsToClipIds.get(modifiedPath);

            if(loadedClip == null)
                loadInternal(modifiedPath);

            loadedClip = pathsToClipIds.get(modifiedPath);

            if(loadedClip == null)
            {
                log("The clip " + modifiedPath + " had no ID after being loaded; skipping playing.");
                return;
            }

            SoundPlayer.getInstance().play(loadedClip, volume, loop, new SoundPlayer.CompletionHandler() {
                @Override
                public void onClipCompleted()
                {
                    // Only non-looping clips unload on completion. A looping clip keeps its ID
                    // until stop, unload, stopAll or unloadAll.
                    if(!loop)
                    {
                        log("Automatically unloading clip " + modifiedPath + " upon completion.");

                        // Automatically unload the clip when it's done.
                        unload(modifiedPath);
                    }
                }
            });
        }
        catch(Exception e)
        {
            log("play threw an exception for clip " + modifiedPath, e);
        }
    }

    /**
     * Follows the same load-then-play flow as play, but calls SoundPlayer.playFromBeginning.
     */
    public void playFromBeginning(String path, float volume, final boolean loop)
    {
        final String modifiedPath = applyPathHackForAudio(path);

        try
        {
            log("playFromBeginning has been called from JNI for clip " + modifiedPath + ".");

            String loadedClip = pathsToClipIds.get(modifiedPath);

            if(loadedClip == null)
                loadInternal(modifiedPath);

            loadedClip = pathsToClipIds.get(modifiedPath);

            if(loadedClip == null)
            {
                log("The clip " + modifiedPath + " had no ID after being loaded; skipping playing.");
                return;
            }

            SoundPlayer.getInstance().playFromBeginning(loadedClip, volume, loop, new SoundPlayer.CompletionHandler() {
                @Override
                public void onClipCompleted() {
                    if (!loop) {
                        log("Automatically unloading clip " + modifiedPath + " upon completion.");

                        // Automatically unload the clip when it's done.
                        unload(modifiedPath);
                    }
                }
            });
        }
        catch(Exception e)
        {
            log("playFromBeginning threw an exception for clip " + modifiedPath, e);
        }
    }

    /**
     * Returns false for a path with no cached ID and when SoundPlayer throws. It never loads a
     * clip.
     */
    public boolean isPlaying(String path)
    {
        String modifiedPath = applyPathHackForAudio(path);

        try
        {
            log("isPlaying has been called from JNI for clip " + modifiedPath + ".");

            String clipId = pathsToClipIds.get(modifiedPath);

            if(clipId == null)
                return false;

            return SoundPlayer.getInstance().isPlaying(clipId);
        }
        catch(Exception e)
        {
            log("isPlaying threw an exception for clip " + modifiedPath, e);
            return false;
        }
    }

    public void pause(String path)
    {
        String modifiedPath = applyPathHackForAudio(path);

        try
        {
            log("pause has been called from JNI for clip " + modifiedPath + ".");

            String clipId = pathsToClipIds.get(modifiedPath);

            if(clipId == null)
            {
                log("Could not find any clip ID for path " + modifiedPath + "; skipping pausing.");
                return;
            }

            SoundPlayer.getInstance().pause(clipId);
        }
        catch(Exception e)
        {
            log("pause threw an exception for clip " + modifiedPath, e);
        }
    }

    public void resume(String path)
    {
        String modifiedPath = applyPathHackForAudio(path);

        try
        {
            log("resume has been called from JNI for clip " + modifiedPath + ".");

            String clipId = pathsToClipIds.get(modifiedPath);

            if(clipId == null)
            {
                log("Could not find any clip ID for path " + modifiedPath + "; skipping resuming.");
                return;
            }

            SoundPlayer.getInstance().resume(clipId);
        }
        catch(Exception e)
        {
            log("resume threw an exception for clip " + modifiedPath, e);
        }
    }

    /**
     * Stops the clip and then drops its ID, so a later play loads it again.
     */
    public void stop(String path)
    {
        String modifiedPath = applyPathHackForAudio(path);

        try
        {
            log("stop has been called from JNI for clip " + modifiedPath + ".");

            String clipId = pathsToClipIds.get(modifiedPath);

            if(clipId == null)
            {
                log("Could not find any clip ID for path " + modifiedPath + "; skipping stopping.");
                return;
            }

            SoundPlayer.getInstance().stop(clipId);

            unload(modifiedPath);
        }
        catch(Exception e)
        {
            log("stop threw an exception for clip " + modifiedPath, e);
        }
    }

    /**
     * Stops every clip and then clears all cached IDs through unloadAll.
     */
    public void stopAll()
    {
        try
        {
            log("stopAll has been called from JNI.");

            SoundPlayer.getInstance().stopAll();

            unloadAll();
        }
        catch(Exception e)
        {
            log("stopAll threw an exception.", e);
        }
    }
}
