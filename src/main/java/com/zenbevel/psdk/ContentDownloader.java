/*
 * Downloads content as zip archives and unzips each one into its own folder under a downloads
 * directory. It tracks every item's stage both in memory and in persistent settings, so progress
 * survives an app restart. initialize creates the single instance and lets the delegate register
 * items through DownloadedContentRegistrar. It then deletes old and obsolete data, restores saved
 * stages and starts a background loop. Every pass of that loop re-checks network and storage,
 * moves failed items back to pending when conditions allow, starts at most one DownloadThread and
 * one UnzipThread, and reports one combined status to the delegate. The worker threads report back
 * only by saving item statuses, which the loop reads on its next pass.
 */
package com.zenbevel.psdk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.zenbevel.psdk.infrastructure.AppFilesystem;
import com.zenbevel.psdk.infrastructure.Logger;
import com.zenbevel.psdk.infrastructure.network.HTTPClient;
import com.zenbevel.psdk.infrastructure.network.NetworkConnectivity;
import com.zenbevel.psdk.infrastructure.network.NetworkConnectivityDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ContentDownloader {

	/**
	 * Pause between passes of the background loop, so statuses are re-evaluated about every 3
	 * seconds.
	 */
	private static final long BACKGROUND_THREAD_INTERVAL_MS = 3000;
	/**
	 * Less free space than this, as reported by AppFilesystem, counts as storage being unavailable
	 * for both downloading and unzipping.
	 */
	private static final int MIN_DISK_SPACE_IN_MB_FOR_DOWNLOADS = 500;
	/**
	 * Passed to HTTPClient as the start timeout and reused as a retry delay: 5000 ms after a
	 * timeout, and 5000 * 60 = 300000 ms (5 minutes) after an unknown download failure.
	 */
	private static final long DOWNLOAD_START_TIMEOUT_MS = 5000;
	private static final String DOWNLOADS_FOLDER = "downloaded_content";
	/**
	 * The persisted settings key is this prefix plus the content name, e.g. content "maps" is
	 * stored under "download_status_maps"; the value is the enum constant's name.
	 */
	private static final String DOWNLOAD_STATUS_SETTINGS_FLAG_PREFIX = "download_status_";
	private static final String DOWNLOADS_NOTIFICATION_CHANNEL_ID = "downloads";

	/**
	 * Stays null until initialize runs, so getInstance returns null before then.
	 */
	private static ContentDownloader instance;

	/**
	 * Registration order is also processing order: when several items are pending,
	 * selectAndTakeNextDownloadActions starts the earliest one in this list.
	 */
	private List<DownloadableContentInfo> allDownloadableContent = new ArrayList<DownloadableContentInfo>();
	/**
	 * Filled by the registrar and read only by cleanOutOldDownloads during initialize, so names
	 * registered after initialize are never deleted.
	 */
	private List<String> allObsoleteDownloads = new ArrayList<String>();
	private Thread backgroundThread = null;
	private ContentDownloaderDelegate delegate;
	/**
	 * Null until the first availability check; while it is null the client-facing status stays
	 * NOT_INITIALIZED.
	 */
	private AtomicReference<DownloadAvailabilityStatus> downloadAvailabilityStatus = new AtomicReference<ContentDownloader.DownloadAvailabilityStatus>(
			null);
	/**
	 * Written by the background loop and read by getDownloadStatus and appWasPaused on other
	 * threads, hence the atomic holder.
	 */
	private AtomicReference<ClientFacingDownloadStatus> clientFacingStatus = new AtomicReference<ClientFacingDownloadStatus>(
			ClientFacingDownloadStatus.NOT_INITIALIZED);
	private Activity activity;
	
	/**
	 * A null title means no notification has been requested, and appWasPaused then does nothing.
	 */
	private String downloadsStoppedTitle = null;
	private String downloadsStoppedText = null;
	private int downloadsStoppedAppWideNotificationId = 0;

	public static ContentDownloader getInstance() {
		return instance;
	}

	/**
	 * Synchronized with an early return, so only the first call takes effect and later activities
	 * or delegates are ignored. The order of steps matters. Items must be registered before
	 * cleanup, which needs the obsolete names, and before restoring, which needs the registered
	 * items. Availability is set before refreshContentDownloadStati, so failed items can be
	 * retried at once, and that call also starts the background loop.
	 */
	public static synchronized void initialize(Activity activity,
			ContentDownloaderDelegate delegate) {
		if (instance != null) {
			return;
		}
		Logger.write("Initializing content downloader.");
		instance = new ContentDownloader();
		instance.activity = activity;
		instance.delegate = delegate;
		// The registrar is an inner class bound to this new instance, so its calls fill this
		// instance's lists.
		delegate.registerDownloadableContent(instance.new DownloadedContentRegistrar());
		instance.cleanOutOldDownloads();
		instance.refreshDownloadAvailabilityStatus();
		instance.restorePersistedContentDownloadStati();
		// Besides resetting retryable items, this starts the background thread that does all later
		// work.
		instance.refreshContentDownloadStati();
		File downloadLocationRoot = new File(AppFilesystem.getInstance()
				.getRootFolderForDownloadedFiles(), DOWNLOADS_FOLDER);
		if (!downloadLocationRoot.exists()) {
			downloadLocationRoot.mkdirs();
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// ///// PUBLIC FUNCTIONS

	public ClientFacingDownloadStatus getDownloadStatus() {
		return this.clientFacingStatus.get();
	}

	/**
	 * Only stores the text and id; the notification is built later, in appWasPaused, if the app is
	 * paused while the combined status is DOWNLOADING.
	 */
	public void fireLocalNotificationIfPausedDuringDownloads(String title, String text, int appWideNotificationId) {
		this.downloadsStoppedTitle = title;
		this.downloadsStoppedText = text;
		this.downloadsStoppedAppWideNotificationId = appWideNotificationId;
	}

	/**
	 * Posts the stored notification when the app is paused while content is still downloading;
	 * nothing is posted when no title was given or nothing is downloading.
	 */
	void appWasPaused() {
		if (downloadsStoppedTitle == null
				|| !ClientFacingDownloadStatus.DOWNLOADING.equals(clientFacingStatus.get())) {
			return;
		}
		Logger.write("The app was paused during downloads; posting a local notification.");
		NotificationManager notificationManager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From Android O on, a notification needs a channel, so the channel is created before a
		// builder is made with its id; older versions use the builder without a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(
					DOWNLOADS_NOTIFICATION_CHANNEL_ID, activity.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(activity, DOWNLOADS_NOTIFICATION_CHANNEL_ID);
		} else {
			builder = new Notification.Builder(activity);
		}
		// Posting with the caller's app-wide id means a later post with the same id replaces this
		// notification instead of adding another.
		notificationManager.notify(downloadsStoppedAppWideNotificationId, builder
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle(downloadsStoppedTitle)
				.setContentText(downloadsStoppedText).build());
	}
	
	// /////////////////////////////////////////////////////////////////////////
	// /---- TYPE DEFINITIONS

	public final static class DownloadableContentInfo {
		/**
		 * Atomic because worker threads, the background loop and getLocalFolderForDownload all
		 * read or write it.
		 */
		AtomicReference<ContentDownloadStatus> status = new AtomicReference<ContentDownloadStatus>();
		public String name;
		public File localFolder;
		public String url;
		public File zipFile;
		/**
		 * Wall-clock milliseconds before which the item is not retried or started; 0 means no
		 * waiting.
		 */
		public Long processingEmbargoTimestamp = 0L;
		public boolean isDownloadedImmediately = false;
		/**
		 * An item with no ids here and isDownloadedImmediately false stays NOT_STARTED until it
		 * has a saved status.
		 */
		public List<String> iapsThatTriggerDownload = new ArrayList<String>();
		/**
		 * Handed to HTTPClient.download together with the URL and zip path.
		 */
		public Long expectedFileSize = 0L;

		public DownloadableContentInfo(String name) {
			this.name = name;
			this.status.set(ContentDownloadStatus.NOT_STARTED);
		}
	}

	/**
	 * The single combined status shown to clients, derived from all items in
	 * refreshClientFacingDownloadStatus.
	 */
	public static enum ClientFacingDownloadStatus {
		NOT_INITIALIZED, DOWNLOADING, FAILED, WIFI_DISABLED, STORAGE_UNAVAILABLE, COMPLETE
	};

	private static enum DownloadAvailabilityStatus {
		AVAILABLE, STORAGE_UNAVAILABLE, WIFI_DISABLED
	};

	/**
	 * Normal path is NOT_STARTED, DOWNLOAD_PENDING, DOWNLOADING, UNZIP_PENDING, UNZIPPING,
	 * COMPLETE; each failure state is later moved back to a pending state by
	 * refreshContentDownloadStati.
	 */
	private static enum ContentDownloadStatus {
		NOT_STARTED, DOWNLOAD_PENDING, DOWNLOADING, UNZIP_PENDING, UNZIPPING, DOWNLOAD_FAILURE_UNKNOWN, DOWNLOAD_FAILURE_INSUFFICIENT_STORAGE, DOWNLOAD_FAILURE_NETWORK_OUTAGE, UNZIP_FAILURE_UNKNOWN, UNZIP_FAILURE_INSUFFICIENT_STORAGE, COMPLETE
	};

	/**
	 * registerDownloadableContent is called once, inside initialize. onDownloadStateChanged is
	 * posted to the main thread only when the combined status actually changes.
	 */
	public static interface ContentDownloaderDelegate {
		public void registerDownloadableContent(
				DownloadedContentRegistrar registrar);

		public void onDownloadStateChanged(ClientFacingDownloadStatus newStatus);
	}

	// /////////////////////////////////////////////////////////////////////////
	// //////// TYPES

	public class DownloadedContentRegistrar {
		public void downloadContentImmediately(String url,
				String contentBackendName, long expectedZipFileSize) {
			Logger.write("Registering the URL " + url
					+ " as immediately downloaded content.");
			DownloadableContentInfo info = new DownloadableContentInfo(
					contentBackendName);
			info.url = url;
			// The name fixes both paths, e.g. "maps" gives downloaded_content/maps.zip and the
			// folder downloaded_content/maps, so names must be unique.
			info.zipFile = new File(AppFilesystem.getInstance()
					.getRootFolderForDownloadedFiles(), DOWNLOADS_FOLDER
					+ File.separator + contentBackendName + ".zip");
			info.localFolder = new File(AppFilesystem.getInstance()
					.getRootFolderForDownloadedFiles(), DOWNLOADS_FOLDER
					+ File.separator + contentBackendName);
			info.isDownloadedImmediately = true;
			info.expectedFileSize = expectedZipFileSize;
			allDownloadableContent.add(info);
		}

		/**
		 * Registers an item that stays NOT_STARTED until any one of the listed products reports as
		 * purchased.
		 */
		public void triggerDownloadUponIAPPurchases(String url,
				String contentBackendName, long expectedZipFileSize,
				List<String> productIdentifiers) {
			Logger.write("Registering the URL " + url
					+ " as downloadable content upon purchase of: "
					+ Arrays.asList(productIdentifiers));
			DownloadableContentInfo info = new DownloadableContentInfo(
					contentBackendName);
			info.url = url;
			info.zipFile = new File(AppFilesystem.getInstance()
					.getRootFolderForDownloadedFiles(), DOWNLOADS_FOLDER
					+ File.separator + contentBackendName + ".zip");
			info.localFolder = new File(AppFilesystem.getInstance()
					.getRootFolderForDownloadedFiles(), DOWNLOADS_FOLDER
					+ File.separator + contentBackendName);
			info.iapsThatTriggerDownload.addAll(productIdentifiers);
			info.expectedFileSize = expectedZipFileSize;
			allDownloadableContent.add(info);
		}

		/**
		 * Marks an item whose folder and persisted status are removed during initialize.
		 */
		public void removeObsoleteDownload(String contentBackendName) {
			Logger.write("Registering the name "
					+ contentBackendName
					+ " as an obsolete download, to be removed.");
			allObsoleteDownloads.add(contentBackendName);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// //////// TYPES

	private class DownloadThread extends Thread {
		private DownloadableContentInfo download;

		public DownloadThread(DownloadableContentInfo download) {
			this.download = download;
		}

		/**
		 * The download outcome is recorded only as a saved status; the background loop acts on it
		 * in a later pass.
		 */
		public void run() {
			long attemptTimeStart = System.currentTimeMillis();
			try {
				// The availability value is the one from the loop's last pass, so a download is
				// refused at once when storage was already short.
				if (DownloadAvailabilityStatus.STORAGE_UNAVAILABLE
						.equals(downloadAvailabilityStatus.get())) {
					Logger.write("Not enough space in external storage; cannot download.");
					saveStatusOfDownload(
							download,
							ContentDownloadStatus.DOWNLOAD_FAILURE_INSUFFICIENT_STORAGE);
					return;
				}
				HTTPClient client = HTTPClient.getInstance();
				// A false result is turned into an exception so it goes through the same failure
				// classification as thrown errors.
				if (!client.download(download.url,
						download.zipFile.getAbsolutePath(),
						download.expectedFileSize, DOWNLOAD_START_TIMEOUT_MS)) {
					throw new Exception("Could not complete the download.");
				}
				// Success hands the item to the unzip stage; the loop picks it up on its next
				// pass.
				saveStatusOfDownload(download,
						ContentDownloadStatus.UNZIP_PENDING);
				return;
			} catch (HTTPClient.RequestTimeoutException e) {
				Logger.write("Unable to begin downloading content \""
						+ download.name + "\"; waiting "
						+ (DOWNLOAD_START_TIMEOUT_MS / 1000) + " seconds and trying again.");
				// A start timeout is retried as pending after a 5-second embargo counted from when
				// this attempt began.
				download.processingEmbargoTimestamp = attemptTimeStart
						+ DOWNLOAD_START_TIMEOUT_MS;
				saveStatusOfDownload(download,
						ContentDownloadStatus.DOWNLOAD_PENDING);
				return;
			} catch (Exception e) {
				// Failures are classified in order: missing storage first, then no network at all,
				// and otherwise unknown.
				if (DownloadAvailabilityStatus.STORAGE_UNAVAILABLE
						.equals(downloadAvailabilityStatus.get())) {
					Logger.write("Downloading of content \"" + download.name
							+ "\" failed because there was no storage available.");
					saveStatusOfDownload(
							download,
							ContentDownloadStatus.DOWNLOAD_FAILURE_INSUFFICIENT_STORAGE);
					return;
				}
				if (NetworkConnectivityDetector.getInstance()
						.getBestAvailableConnectivity()
						.equals(NetworkConnectivity.NONE)) {
					Logger.write("Downloading of content \"" + download.name
							+ "\" failed because of a network outage.");
					saveStatusOfDownload(
							download,
							ContentDownloadStatus.DOWNLOAD_FAILURE_NETWORK_OUTAGE);
					return;
				}
				Logger.write("Downloading of content \"" + download.name
						+ "\" failed for an unknown reason; waiting 5 minutes and trying again.");
				// 5000 * 60 = 300000 ms, so an unknown failure waits 5 minutes before
				// refreshContentDownloadStati makes it pending again.
				download.processingEmbargoTimestamp = attemptTimeStart
						+ DOWNLOAD_START_TIMEOUT_MS*60;
				saveStatusOfDownload(download,
						ContentDownloadStatus.DOWNLOAD_FAILURE_UNKNOWN);
				return;
			}
		}
	}

	private class UnzipThread extends Thread {
		private DownloadableContentInfo download;

		public UnzipThread(DownloadableContentInfo download) {
			this.download = download;
		}

		/**
		 * Unzips the item's archive into its folder and records COMPLETE or a failure status that
		 * the background loop later retries.
		 */
		public void run() {
			if (DownloadAvailabilityStatus.STORAGE_UNAVAILABLE
					.equals(downloadAvailabilityStatus.get())) {
				Logger.write("Not enough space in external storage; cannot unzip.");
				saveStatusOfDownload(download,
						ContentDownloadStatus.UNZIP_FAILURE_INSUFFICIENT_STORAGE);
				return;
			}
			long attemptTimeStart = System.currentTimeMillis();
			Logger.write("Cleaning out destination folder: "
					+ download.localFolder);
			// The folder is emptied first so files from an earlier partial unzip cannot mix with
			// the new ones.
			cleanOutUnzippedDestinationFolder(download);
			Logger.write("Unzipping \"" + download.name + "\"...");
			if (AppFilesystem.getInstance().unzip(
					download.zipFile.getAbsolutePath(),
					download.localFolder.getAbsolutePath())) {
				Logger.write("Successfully unzipped \"" + download.name + "\".");
				// COMPLETE is saved before the archive is deleted, so the item counts as finished
				// even if deleting the zip file fails.
				saveStatusOfDownload(download, ContentDownloadStatus.COMPLETE);
				removeDownloadedZipFile(download);
			} else {
				Logger.write("Failed to unzip \"" + download.name + "\".");
				// A generic failure is saved first and then refined by the checks below.
				saveStatusOfDownload(download,
						ContentDownloadStatus.UNZIP_FAILURE_UNKNOWN);
				if (DownloadAvailabilityStatus.STORAGE_UNAVAILABLE
						.equals(downloadAvailabilityStatus.get())) {
					Logger.write("Unzipping failed because there was no storage available.");
					cleanOutUnzippedDestinationFolder(download);
					saveStatusOfDownload(
							download,
							ContentDownloadStatus.UNZIP_FAILURE_INSUFFICIENT_STORAGE);
				} else if (!download.zipFile.exists()) {
					Logger.write("Unzipping failed because the zip file did not exist. Retrying download.");
					cleanOutUnzippedDestinationFolder(download);
					// A missing archive is downloaded again right away, with the embargo cleared.
					download.processingEmbargoTimestamp = 0L;
					saveStatusOfDownload(download,
							ContentDownloadStatus.DOWNLOAD_PENDING);
				} else {
					Logger.write("Unzipping failed for an unknown reason, perhaps a programming error. Waiting 30 minutes and trying again.");
					removeDownloadedZipFile(download);
					cleanOutUnzippedDestinationFolder(download);
					// 1800000 ms is 30 minutes; the archive and the partial folder are both
					// removed before this embargo starts.
					download.processingEmbargoTimestamp = attemptTimeStart
							+ 1800000L;
					saveStatusOfDownload(download,
							ContentDownloadStatus.UNZIP_FAILURE_UNKNOWN);
				}
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// //////// OPERATIONAL FUNCTIONS

	private void cleanOutOldDownloads() {
		// Deletes an "expanded" folder under the app's external files directory, if present, on
		// every initialize.
		File oldDownload = new File(activity.getExternalFilesDir(null),
				"expanded");
		if (oldDownload.exists()) {
			Logger.write("Deleting old expansion files...");
			AppFilesystem.getInstance().deleteRecursively(oldDownload);
			Logger.write("Deleting of old expansion files was successful.");
		} else {
			Logger.write("No old expansion files were detected.");
		}
		for (String contentName : allObsoleteDownloads) {
			File obsoleteDownload = new File(AppFilesystem.getInstance()
					.getRootFolderForDownloadedFiles(), DOWNLOADS_FOLDER
					+ File.separator + contentName);
			if (obsoleteDownload.exists()) {
				Logger.write("Found obsolete download: " + contentName
						+ "; deleting its folder...");
				AppFilesystem.getInstance().deleteRecursively(obsoleteDownload);
				Logger.write("Obsolete download: " + contentName
						+ " was successfully removed.");
			}
			// The persisted status is removed even when no folder existed, so a re-registered name
			// starts again from NOT_STARTED.
			removeStatusOfObsoleteDownload(contentName);
		}
	}

	/**
	 * Returns the folder path only for a finished item. Unknown names and unfinished items give an
	 * empty string. Only the first item with a matching name is checked, because the loop breaks
	 * after it.
	 */
	public String getLocalFolderForDownload(String contentBackendName) {
		for (DownloadableContentInfo info : allDownloadableContent) {
			if (info.name.equals(contentBackendName)) {
				if (ContentDownloadStatus.COMPLETE.equals(info.status.get())) {
					return info.localFolder.getAbsolutePath();
				}
				break;
			}
		}
		return "";
	}

	/**
	 * Network is checked first, so with no network the status is WIFI_DISABLED even if storage is
	 * also short; storage counts as unavailable when inaccessible or below 500 MB free.
	 */
	private void refreshDownloadAvailabilityStatus() {
		NetworkConnectivity conn = NetworkConnectivityDetector.getInstance()
				.getBestAvailableConnectivity();
		if (NetworkConnectivity.NONE.equals(conn)) {
			downloadAvailabilityStatus
					.set(DownloadAvailabilityStatus.WIFI_DISABLED);
			return;
		} else if (!AppFilesystem.getInstance().canAccessDownloadedFiles()
				|| (AppFilesystem.getInstance().getAvailableSpaceInMB() < MIN_DISK_SPACE_IN_MB_FOR_DOWNLOADS)) {
			downloadAvailabilityStatus
					.set(DownloadAvailabilityStatus.STORAGE_UNAVAILABLE);
			return;
		}
		downloadAvailabilityStatus.set(DownloadAvailabilityStatus.AVAILABLE);
		return;
	}

	/**
	 * Skips nulls and unchanged values, so the delegate hears about each change once; the callback
	 * runs asynchronously on the main thread.
	 */
	private void setClientFacingStatusAndNotifyDelegate(
			final ClientFacingDownloadStatus status) {
		if (status == null) {
			return;
		}
		if (!status.equals(clientFacingStatus.get())) {
			Logger.write("Changing client-facing status to " + status);
			this.clientFacingStatus.set(status);

			PlatformSDK.runAsyncOnMainThread(new Runnable() {

				@Override
				public void run() {
					delegate.onDownloadStateChanged(status);
				}
			});
		}
	}

	/**
	 * Every stage change made through here is also persisted, which lets
	 * restorePersistedContentDownloadStati resume after a restart.
	 */
	private void saveStatusOfDownload(DownloadableContentInfo info,
			ContentDownloadStatus status) {
		info.status.set(status);
		PersistentSettings.getInstance().setString(
				DOWNLOAD_STATUS_SETTINGS_FLAG_PREFIX + info.name,
				status.toString());
	}

	private void removeStatusOfObsoleteDownload(String contentBackendName) {
		PersistentSettings.getInstance().removeSetting(
				DOWNLOAD_STATUS_SETTINGS_FLAG_PREFIX + contentBackendName);
	}

	/**
	 * Folds all item statuses into one value with this priority. Any download or unzip that is
	 * pending or active gives DOWNLOADING. Otherwise a storage failure gives STORAGE_UNAVAILABLE.
	 * Otherwise a download failure gives WIFI_DISABLED when there is no network, or FAILED.
	 * Otherwise an unzip failure gives FAILED. Anything else gives COMPLETE.
	 */
	private void refreshClientFacingDownloadStatus() {
		// A null availability means no check has run yet.
		if (this.downloadAvailabilityStatus.get() == null) {
			setClientFacingStatusAndNotifyDelegate(ClientFacingDownloadStatus.NOT_INITIALIZED);
			this.clientFacingStatus
					.set(ClientFacingDownloadStatus.NOT_INITIALIZED);
			return;
		}
		if ((this.allDownloadableContent == null)
				|| (this.allDownloadableContent.size() == 0)) {
			setClientFacingStatusAndNotifyDelegate(ClientFacingDownloadStatus.NOT_INITIALIZED);
			this.clientFacingStatus
					.set(ClientFacingDownloadStatus.NOT_INITIALIZED);
			return;
		}
		boolean isDownloading = false;
		boolean isUnzipping = false;
		boolean networkFailure = false;
		boolean downloadStorageFailure = false;
		boolean unzipStorageFailure = false;
		boolean unzipFailure = false;
		for (DownloadableContentInfo info : allDownloadableContent) {
			if (ContentDownloadStatus.DOWNLOAD_PENDING.equals(info.status
					.get())
					|| ContentDownloadStatus.DOWNLOADING.equals(info.status
							.get())) {
				isDownloading = true;
			}
			if (ContentDownloadStatus.UNZIP_PENDING.equals(info.status.get())
					|| ContentDownloadStatus.UNZIPPING.equals(info.status.get())) {
				isUnzipping = true;
			}
			if (ContentDownloadStatus.DOWNLOAD_FAILURE_UNKNOWN
					.equals(info.status.get())
					|| ContentDownloadStatus.DOWNLOAD_FAILURE_NETWORK_OUTAGE
							.equals(info.status.get())) {
				networkFailure = true;
			}
			if (ContentDownloadStatus.DOWNLOAD_FAILURE_INSUFFICIENT_STORAGE
					.equals(info.status.get())) {
				downloadStorageFailure = true;
			}
			if (ContentDownloadStatus.UNZIP_FAILURE_INSUFFICIENT_STORAGE
					.equals(info.status.get())) {
				unzipStorageFailure = true;
			}
			if (ContentDownloadStatus.UNZIP_FAILURE_UNKNOWN.equals(info.status
					.get())) {
				unzipFailure = true;
			}
		}
		// Items still NOT_STARTED (for example, waiting for a purchase) set no flag, so with one
		// such item and one finished item the result is COMPLETE.
		if (!isDownloading && !isUnzipping) {
			if (downloadStorageFailure || unzipStorageFailure) {
				setClientFacingStatusAndNotifyDelegate(ClientFacingDownloadStatus.STORAGE_UNAVAILABLE);
			} else if (networkFailure) {
				if (DownloadAvailabilityStatus.WIFI_DISABLED
						.equals(downloadAvailabilityStatus.get())) {
					setClientFacingStatusAndNotifyDelegate(ClientFacingDownloadStatus.WIFI_DISABLED);
				} else {
					setClientFacingStatusAndNotifyDelegate(ClientFacingDownloadStatus.FAILED);
				}
			} else if (unzipFailure) {
				setClientFacingStatusAndNotifyDelegate(ClientFacingDownloadStatus.FAILED);
			} else {
				setClientFacingStatusAndNotifyDelegate(ClientFacingDownloadStatus.COMPLETE);
			}
		} else {
			setClientFacingStatusAndNotifyDelegate(ClientFacingDownloadStatus.DOWNLOADING);
		}
	}

	/**
	 * Maps each saved stage to a safe restart point; the reset status is set only in memory here
	 * and is persisted the next time the item's status is saved.
	 */
	private void restorePersistedContentDownloadStati() {
		for (DownloadableContentInfo info : allDownloadableContent) {
			String statusStr = PersistentSettings.getInstance().getString(
					DOWNLOAD_STATUS_SETTINGS_FLAG_PREFIX + info.name,
					ContentDownloadStatus.NOT_STARTED.toString());
			// A missing key defaults to NOT_STARTED; a stored string that is not a constant name
			// makes valueOf throw.
			info.status.set(ContentDownloadStatus.valueOf(statusStr));
			ContentDownloadStatus actualPersistentStatus = info.status.get();
			if (ContentDownloadStatus.UNZIP_FAILURE_UNKNOWN.equals(info.status
					.get())
					|| ContentDownloadStatus.UNZIP_FAILURE_INSUFFICIENT_STORAGE
							.equals(info.status.get())
					|| ContentDownloadStatus.UNZIPPING.equals(info.status.get())
					|| ContentDownloadStatus.UNZIP_PENDING.equals(info.status
							.get())) {
				Logger.write("Resetting the state of download \"" + info.name
						+ "\" to " + ContentDownloadStatus.UNZIP_PENDING);
				// Any unzip-stage state restarts the unzip with an emptied folder; the archive is
				// kept because it finished downloading.
				cleanOutUnzippedDestinationFolder(info);
				actualPersistentStatus = ContentDownloadStatus.UNZIP_PENDING;
			} else if (ContentDownloadStatus.DOWNLOAD_FAILURE_UNKNOWN
					.equals(info.status.get())
					|| ContentDownloadStatus.DOWNLOAD_FAILURE_INSUFFICIENT_STORAGE
							.equals(info.status.get())
					|| ContentDownloadStatus.DOWNLOAD_FAILURE_NETWORK_OUTAGE
							.equals(info.status.get())
					|| ContentDownloadStatus.DOWNLOADING.equals(info.status
							.get())
					|| ContentDownloadStatus.DOWNLOAD_PENDING.equals(info.status
							.get())) {
				Logger.write("Resetting the state of download \"" + info.name
						+ "\" to "
						+ ContentDownloadStatus.DOWNLOAD_PENDING);
				// Any download-stage state restarts from scratch, since the archive may be
				// partial, so both folder and zip file are removed.
				cleanOutUnzippedDestinationFolder(info);
				removeDownloadedZipFile(info);
				actualPersistentStatus = ContentDownloadStatus.DOWNLOAD_PENDING;
			} else if (ContentDownloadStatus.COMPLETE.equals(info.status.get())) {
				// A COMPLETE item whose folder is missing or unreadable is downloaded again.
				if (!info.localFolder.exists() || !info.localFolder.canRead()) {
					Logger.write("The download \"" + info.name
							+ "\" was marked as complete, but the local content folder could not be read. Resetting status to "
							+ ContentDownloadStatus.DOWNLOAD_PENDING);
					cleanOutUnzippedDestinationFolder(info);
					removeDownloadedZipFile(info);
					actualPersistentStatus = ContentDownloadStatus.DOWNLOAD_PENDING;
				}
			}
			Logger.write("The downloaded content \"" + info.name
					+ "\" is being assigned an initial status of "
					+ actualPersistentStatus + ".");
			info.status.set(actualPersistentStatus);
		}
	}

	/**
	 * Skips items that are done or already queued or running. Failed items move back to a pending
	 * state when the loop's last check found network and storage available. Unknown failures also
	 * wait for their embargo to pass. Afterwards the background loop is started if it is not
	 * running.
	 */
	public void refreshContentDownloadStati() {
		for (DownloadableContentInfo info : allDownloadableContent) {
			if (ContentDownloadStatus.COMPLETE.equals(info.status.get())
					|| ContentDownloadStatus.DOWNLOAD_PENDING.equals(info.status
							.get())
					|| ContentDownloadStatus.DOWNLOADING.equals(info.status
							.get())
					|| ContentDownloadStatus.UNZIP_PENDING.equals(info.status
							.get())
					|| ContentDownloadStatus.UNZIPPING.equals(info.status
							.get())) {
				continue;
			}
			long now = System.currentTimeMillis();
			if (ContentDownloadStatus.DOWNLOAD_FAILURE_UNKNOWN
					.equals(info.status.get())) {
				if (DownloadAvailabilityStatus.AVAILABLE
						.equals(downloadAvailabilityStatus.get())
						&& (now > info.processingEmbargoTimestamp)) {
					Logger.write("The content \"" + info.name
							+ "\" had a download failure, but the network seems to be online. Trying again.");
					saveStatusOfDownload(info,
							ContentDownloadStatus.DOWNLOAD_PENDING);
				}
				continue;
			}
			if (ContentDownloadStatus.DOWNLOAD_FAILURE_NETWORK_OUTAGE
					.equals(info.status.get())
					|| ContentDownloadStatus.DOWNLOAD_FAILURE_INSUFFICIENT_STORAGE
							.equals(info.status.get())) {
				// Outage and storage failures need no waiting, so their embargo is cleared as soon
				// as conditions allow.
				if (DownloadAvailabilityStatus.AVAILABLE
						.equals(downloadAvailabilityStatus.get())) {
					Logger.write("The content \"" + info.name
							+ "\" had a download failure, but the network and storage seem to be online. Trying again.");
					info.processingEmbargoTimestamp = 0L;
					saveStatusOfDownload(info,
							ContentDownloadStatus.DOWNLOAD_PENDING);
				}
				continue;
			}
			if (ContentDownloadStatus.UNZIP_FAILURE_UNKNOWN.equals(info.status
					.get())) {
				if (DownloadAvailabilityStatus.AVAILABLE
						.equals(downloadAvailabilityStatus.get())
						&& (now > info.processingEmbargoTimestamp)) {
					Logger.write("The content \"" + info.name
							+ "\" had an unknown unzipping failure, but disk storage seems to be available. Trying again.");
					saveStatusOfDownload(info,
							ContentDownloadStatus.UNZIP_PENDING);
				}
				continue;
			}
			if (ContentDownloadStatus.UNZIP_FAILURE_INSUFFICIENT_STORAGE
					.equals(info.status.get())) {
				if (DownloadAvailabilityStatus.AVAILABLE
						.equals(downloadAvailabilityStatus.get())) {
					Logger.write("The content \"" + info.name
							+ "\" had an unzipping failure due to insufficient storage, but disk storage seems to be available. Trying again.");
					saveStatusOfDownload(info,
							ContentDownloadStatus.UNZIP_PENDING);
				}
				continue;
			}
			if (ContentDownloadStatus.NOT_STARTED.equals(info.status.get())) {
				// A download-immediately item starts with any network; storage is checked later,
				// in DownloadThread.
				if (info.isDownloadedImmediately
						&& !NetworkConnectivity.NONE.equals(NetworkConnectivityDetector
								.getInstance().getBestAvailableConnectivity())) {
					Logger.write("The content \"" + info.name
							+ "\" is marked as download-immediately, but is not downloaded. Starting.");
					saveStatusOfDownload(info,
							ContentDownloadStatus.DOWNLOAD_PENDING);
					continue;
				} else if (info.iapsThatTriggerDownload.size() > 0) {
					for (String iapId : info.iapsThatTriggerDownload) {
						if (IAPFacade.getInstance().isIAPPurchased(iapId)) {
							Logger.write("The content \"" + info.name
									+ "\" was triggered for download by the purchased IAP \""
									+ iapId
									+ "\", but is not downloaded. Starting.");
							info.processingEmbargoTimestamp = 0L;
							saveStatusOfDownload(info,
									ContentDownloadStatus.DOWNLOAD_PENDING);
							break;
						}
					}
				}
			}
		}
		ensureBackgroundThreadIsRunning();
	}

	/**
	 * Starts a new loop thread when none exists or the previous one has died; otherwise it
	 * returns, which is the case when called from within the loop itself.
	 */
	private void ensureBackgroundThreadIsRunning() {
		if (backgroundThread != null) {
			if (backgroundThread.isAlive()) {
				return;
			}
		}
		if (backgroundThread == null) {
			Logger.write("No background thread is started yet; starting one.");
		} else if (!backgroundThread.isAlive()) {
			Logger.write("The background thread seems to have terminated; restarting it.");
		}
		backgroundThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Logger.write("Launching background thread...");
				while (true) {
					try {
						// Each pass runs in a fixed order: fresh availability feeds the status
						// resets, resets feed action selection, and the combined status is
						// computed last from the results.
						refreshDownloadAvailabilityStatus();
						refreshContentDownloadStati();
						selectAndTakeNextDownloadActions();
						refreshClientFacingDownloadStatus();
						Thread.sleep(BACKGROUND_THREAD_INTERVAL_MS);
					} catch (Throwable t) {
						try {
							Logger.write("An exception was thrown during the background content-download thread.",
									t);
						} catch (Throwable ignore) {
						}
					}
				}
			}
		});
		backgroundThread.start();
	}

	private void cleanOutUnzippedDestinationFolder(DownloadableContentInfo info) {
		Logger.write("Cleaning out local folder for content \"" + info.name
				+ "\".");
		AppFilesystem.getInstance().deleteRecursively(info.localFolder);
	}

	private void removeDownloadedZipFile(DownloadableContentInfo info) {
		Logger.write("Removing downloaded zip file for content \"" + info.name
				+ "\".");
		info.zipFile.delete();
	}

	/**
	 * Starts at most one download and one unzip per pass. No new download starts while one is
	 * running, and no new unzip while one is running.
	 */
	private void selectAndTakeNextDownloadActions() {
		boolean downloadInProgress = false;
		boolean unzippingInProgress = false;
		for (DownloadableContentInfo info : allDownloadableContent) {
			if (ContentDownloadStatus.DOWNLOADING.equals(info.status.get())) {
				downloadInProgress = true;
			}
			if (ContentDownloadStatus.UNZIPPING.equals(info.status.get())) {
				unzippingInProgress = true;
			}
		}
		long now = System.currentTimeMillis();
		// Iterate through the download list, and launch a pending download task
		// immediately if possible.
		for (DownloadableContentInfo info : allDownloadableContent) {
			// With both stages busy nothing more can be started, so the scan ends early.
			if (downloadInProgress && unzippingInProgress) {
				Logger.write("A download an unzip are already in progress; not taking any download action.");
				return;
			}
			if (ContentDownloadStatus.DOWNLOAD_PENDING.equals(info.status.get())
					&&
					// A download is not already in progress.
					!downloadInProgress
					&&
					// The download is not under embargo.
					(info.processingEmbargoTimestamp < now)) {
				Logger.write("Choosing to download content \"" + info.name
						+ "\".");
				// The status is set to DOWNLOADING before the thread starts, so the next pass
				// counts it as in progress even if the thread has not run yet.
				saveStatusOfDownload(info, ContentDownloadStatus.DOWNLOADING);
				new DownloadThread(info).start();
				downloadInProgress = true;
			}
			if (ContentDownloadStatus.UNZIP_PENDING.equals(info.status.get())
					&&
					// An unzip action is not already in progress.
					!unzippingInProgress) {
				Logger.write("Choosing to unzip content \"" + info.name + "\".");
				// Because the check above reads the status again, an item just moved to
				// DOWNLOADING cannot also be picked for unzipping in the same pass.
				saveStatusOfDownload(info, ContentDownloadStatus.UNZIPPING);
				new UnzipThread(info).start();
				unzippingInProgress = true;
			}
		}
	}
}
