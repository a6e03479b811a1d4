/*
 * A background service that loads a playlist from a file, appends tracks from string-array
 * resources to it, and saves it, with every request handled in turn on one worker thread. Each
 * outcome goes out as a local broadcast, and each step writes a status both to a field and to
 * private SharedPreferences, which the static helpers read from any component. The playlist that
 * was loaded or expanded is kept in a static field, and expand and save act on that field, so a
 * load must finish before they can do anything. A cancel request is caught in onStartCommand on
 * the main thread and sets the volatile flags that the worker checks after its step.
 */
package com.RaldaRa.SaifAmer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

	/**
	 * Prefix shared by every action and broadcast name; the SharedPreferences file name used below
	 * is the same string without the trailing dot.
	 */
	public static String getActionPrefix() {
		return "com.RaldaRa.SaifAmer.Audioplayer_1600952899_014037f9e8.PlaylistManager.";
	}

	/**
	 * Actions name the intents this service receives; broadcasts are sent only through
	 * LocalBroadcastManager, so only receivers registered with it in this process get them; extra
	 * keys use their own prefix.
	 */
	final private static String
			ACTION_LOAD = getActionPrefix()+ "action.LOAD",
			ACTION_EXPAND = getActionPrefix()+ "action.EXPAND",
			ACTION_SAVE = getActionPrefix()+ "action.SAVE",
			ACTION_CANCEL = getActionPrefix()+ "action.CANCEL",

			BROADCAST_PLAYLIST_LOADED = getActionPrefix()+ "broadcast.PLAYLIST_LOADED",
			/**
			 * String status ({@link PlaylistStatus} enum)
			 */
			BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+ "broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_SAVED = getActionPrefix()+ "broadcast.PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+ "broadcast.PLAYLIST_EXPANDED",

			/**
			 * String status ({@link PlaylistStatus} enum)
			 */
			BROADCAST_ERROR = getActionPrefix()+ "broadcast.ERROR",

			EXTRA_FILENAME = "com.RaldaRa.SaifAmer.PlaylistManager.extra.FILENAME",
			EXTRA_FILES_RES_ID = "com.RaldaRa.SaifAmer.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.RaldaRa.SaifAmer.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.RaldaRa.SaifAmer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.RaldaRa.SaifAmer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.RaldaRa.SaifAmer.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_STATUS = "com.RaldaRa.SaifAmer.PlaylistManager.extra.STATUS",
			EXTRA_PLAYLIST_ID = "com.RaldaRa.SaifAmer.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_MAX_AGE_MILLISECS = "com.RaldaRa.SaifAmer.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Without the age extra, onHandleIntent falls back to a 24-hour limit, so loads started
	 * through this helper accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent res = new Intent(ACTION_LOAD, null,
				context, PlaylistManager.class);
		res.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 disables the freshness check
		res.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return res;
	}

	public PlaylistManager() {
		super("PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, and onCreate runs before any onHandleIntent
		// call.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * IntentService calls this on one worker thread, one intent at a time in arrival order, so
	 * load, expand and save never run at the same time here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// LOADING is written first so isLoadingOrExpanding reports it at once; a bad file
				// name then replaces it with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default check period = 24 hours
				long	maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null name goes out in the error broadcast without a filename extra, because
				// broadcastError skips null values; an empty name is still sent.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
				// and returns null for every case except FRESH.
				Playlist result = loadPlaylist(filename, maxAgeMillisecs);

				// Check if loading was cancelled
				if ((this.cancelled) ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
					// A cancel wins even when a playlist was read: currentPlaylist stays as it
					// was, although loadPlaylist has already passed the result to AudioService.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (result != null) {
					if (result != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before sending, so a receiver calling
						// getCurrentPlaylist sees the new one.
						currentPlaylist = result;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.playlistId);

						localBroadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here tells receivers why loading failed, for example STALE when
					// the file is older than the allowed age.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

					localBroadcastManager.sendBroadcast(notLoadedIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = getCurrentPlaylist();
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = current.playlistId;
				Playlist result = null;
				String filename = null;

				// A missing resource id arrives as 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean shouldSaveAfterExpanding = false;
				// A null name passes this test, so the flag is read; savePlaylist then rejects the
				// null name and reports ERROR_SAVING.
				if ( ! "".equals(filename)) {
					shouldSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Check if expanding was cancelled before it started
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.playlistId);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// Instantiate expander
						expander = new Playlist.PlaylistExpander(current.playlistId, current.sha1);
						if (expander != null) {
							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionsArray = res.getStringArray(descriptionsResId);
							String[] trackTypesArray = res.getStringArray(trackTypesResId);
							// The optional-field flags are copied from the current playlist before
							// the arrays are appended.
							expander.hasNotes = current.hasNotes;
							expander.hasDescriptions = current.hasDescriptions;
							expander.hasThumbnails = current.hasThumbnails;
							expander.hasTrackTypes = current.hasTrackTypes;
							result = expander.append(filesArray, titlesArray, descriptionsArray, trackTypesArray)
									.build();
						}
					}
				}

				// Check if expanding was cancelled
				if ((this.expander != null) && (this.expander.isCancelled())) {
					// A result built after a cancel is dropped, and the shared playlist is left
					// unchanged.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before currentPlaylist switches to it
					// below.
					AudioService.onPlaylistExpanded(result);
					if (result != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Switched before sending, so receivers read the expanded playlist through
						// getCurrentPlaylist.
						currentPlaylist = result;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.playlistId);

						localBroadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving moves the status on through SAVING to SAVED or ERROR_SAVING, so after
					// an expand followed by a save, EXPANDED is no longer the stored status.
					if (shouldSaveAfterExpanding) {
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded, savePlaylist receives null and reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Every failure path ends at the code below the if block: null playlist, null or empty name,
	 * or an IOException. Only a successful write returns early, after sending the SAVED broadcast.
	 * The loader field is replaced by a saving loader, which onDestroy leaves alone while the
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Loads playlist data from file.
	 * Returns null if the file isn't found, can't be read, loading was cancelled
	 * or the playlist is not fresh enough.
	 * @return playlist or null
	 */
	private Playlist loadPlaylist(String filename, long checkPeriodMillis) {
		Playlist result = null;
		// Stored in the field before load runs, so onStartCommand can mark it CANCELLED while the
		// worker is still reading.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before reading, so the time spent loading does not add to the
				// measured age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				boolean success = !this.loader.isCancelled() &&
						(this.loader.state != Playlist.PlaylistLoader.LoaderState.FAILED);
				if (success) {
					final long lastModifiedMillis = this.loader.lastModified;
					// Playlist is stale if it's older than checkPeriodMillis
					// or its modification time lies in the future
					long ageMillis = now - lastModifiedMillis;
					// Example with the 24-hour default of 86400000: a file written 2 hours ago has
					// an age of 7200000, which passes as FRESH; one written 25 hours ago is STALE;
					// a time in the future gives a negative age, which is STALE unless the check
					// is off.
					if ((checkPeriodMillis <= 0L) ||	// or max age check period is disabled
							((ageMillis >= 0L) && (ageMillis <= checkPeriodMillis))) {
						result = new Playlist(this.loader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// checks for a cancel.
						AudioService.onPlaylistLoaded(result);
					} else {
						// Return null to indicate that playlist is not fresh enough
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!this.loader.isCancelled()) {
					// A load that failed without throwing
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Lets other code install the shared playlist without going through a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Runs on the main thread as each start request arrives, before the intent joins the worker
	 * queue, so a cancel reaches a running load or expand at once. The cancel intent is still
	 * passed to super and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader created for saving is not marked cancelled while the status is SAVING, so a
		// write in progress can finish.
		if ((this.status != PlaylistStatus.SAVING) &&
				(this.loader != null) &&
				(this.loader.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
						this.loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) &&
				(this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
					this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so callers need no service
	 * instance; the value persists after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return 	(playlistStatus == PlaylistStatus.LOADING) ||
				(playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return 	(playlistStatus == PlaylistStatus.SAVING) ||
				(playlistStatus == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.RaldaRa.SaifAmer.Audioplayer_1600952899_014037f9e8.PlaylistManager",
				Context.MODE_PRIVATE);
		// A missing key leaves the result as UNKNOWN.
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Set playlist status in SharedPreferences and in internal variable
	 */
	private void setStatus(PlaylistStatus status) {
		// The field supplies EXTRA_STATUS for broadcasts; the stored copy serves readStatus in
		// other components.
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Null filename or id values are left out of the broadcast rather than sent as null extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Writes value to shared preferences
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.RaldaRa.SaifAmer.Audioplayer_1600952899_014037f9e8.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after this sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Volatile because onStartCommand and onDestroy change these on the main thread while the
	 * worker thread reads them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives each service instance within the process and is shared with
	 * getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

}
