package com.zenbevel.EndlessAlphabet;

import com.zenbevel.psdk.ContentDownloader;
import com.zenbevel.psdk.infrastructure.AppProperties;
import com.zenbevel.psdk.infrastructure.Logger;

import java.io.File;

/**
 * Process-wide singleton that registers the monster bundles as content downloaded at once; the
 * downloaded folder mirrors assets/monster_bundles/.
 */
public class EndlessAlphabetContentDownloader implements ContentDownloader.ContentDownloaderDelegate
{
    /**
     * This is also the folder name and the suffix of the stored status key, as in
     * download_status_monster_bundles.
     */
    private static final String MONSTER_BUNDLES_CONTENT_NAME = "monster_bundles";

    private static EndlessAlphabetContentDownloader instance = new EndlessAlphabetContentDownloader();

    public static EndlessAlphabetContentDownloader getInstance()
    {
        return instance;
    }

    private EndlessAlphabetContentDownloader()
    {
    }

    @Override
    public void registerDownloadableContent(ContentDownloader.DownloadedContentRegistrar registrar)
    {
        // The expected size is passed on; a served bundle of any other size fails the download.
        registrar.downloadContentImmediately(AppProperties.getInstance().getMonsterBundlesURL(),
                MONSTER_BUNDLES_CONTENT_NAME, AppProperties.getInstance().getMonsterBundlesSizeInBytes());
    }

    @Override
    public void onDownloadStateChanged(ContentDownloader.ClientFacingDownloadStatus newStatus)
    {
        Logger.write("The download status of the monster bundles is now " + newStatus + ".");
    }

    /**
     * The downloaded folder followed by the path separator; "" before downloads are enabled, and
     * "/" until the download is complete.
     */
    public String getDownloadedContentPath()
    {
        if (ContentDownloader.getInstance() == null)
            return "";

        // Once complete this gives the absolute path of downloaded_content/monster_bundles/, and
        // callers append paths such as alarm/audio/alarm.wav.
        return ContentDownloader.getInstance().getLocalFolderForDownload(MONSTER_BUNDLES_CONTENT_NAME) + File.separator;
    }
}
