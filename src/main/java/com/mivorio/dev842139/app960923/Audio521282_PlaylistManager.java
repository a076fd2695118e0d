/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * and checks its age, EXPAND rebuilds the current playlist with tracks from string-array
 * resources, and SAVE writes the current playlist to a file. Each step goes through setStatus,
 * which keeps the in-memory status and a SharedPreferences copy in step, so the static helpers
 * such as getStatus and isExpanding can query progress from other components. Results go out as
 * local broadcasts. The static mCurrentPlaylist links the jobs: a successful load or expand
 * replaces it, and a later expand or save reads it, so a load must succeed first. A CANCEL intent
 * is acted on in onStartCommand, before it is queued, by setting flags that the running job
 * checks.
 */
package com.mivorio.dev842139.app960923;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521282_PlaylistManager extends IntentService {
	
	private final static String mActionPrefix = "com.mivorio.dev842139.app960923.Audio521282.PlaylistManager.";
	
	// extras use a shorter prefix than actions and broadcasts
	private static final String mExtraPrefix = "com.mivorio.dev842139.app960923.PlaylistManager.";
	
	/**
	 * Package-visible along with mExtraMaxAge, so other classes in the package can build LOAD
	 * intents themselves.
	 */
	static final String mActionLoad = mActionPrefix + "action.LOAD";
	private static final String mActionSave = mActionPrefix + "action.SAVE";
	private static final String mActionExpand = mActionPrefix + "action.EXPAND";
	private static final String mActionCancel = mActionPrefix + "action.CANCEL";
	
	private static final String mBroadcastPrefix = mActionPrefix + "broadcast.";

    private static final String mBroadcastPlaylistLoaded = mBroadcastPrefix + "PLAYLIST_LOADED";
    private static final String mBroadcastPlaylistSaved = mBroadcastPrefix + "PLAYLIST_SAVED";
    private static final String mBroadcastPlaylistExpanded = mBroadcastPrefix + "PLAYLIST_EXPANDED";
    private static final String mBroadcastPlaylistNotLoaded  = mBroadcastPrefix + "PLAYLIST_NOT_LOADED";
    private static final String mBroadcastError = mBroadcastPrefix + "ERROR";

	
    private static final String mExtraFilename =  mExtraPrefix + "extra.FILENAME";
    static final String mExtraMaxAge = mExtraPrefix + "extra.MAX_AGE_MILLISECS";
    private static final String mExtraFileResId = mExtraPrefix + "extra.FILES_RES_ID";
    private static final String mExtraTitlesResId = mExtraPrefix + "extra.TITLES_RES_ID";
    private static final String mExtraDescriptionsResId = mExtraPrefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String mExtraAuthorsResId = mExtraPrefix + "extra.TRACK_TYPES_RES_ID";
    private static final String mExtraSaveAfter = mExtraPrefix + "extra.SAVE_AFTER_EXPANDING";
    private static final String mExtraPlaylistId = mExtraPrefix + "extra.PLAYLIST_ID";
    private static final String mExtraStatus = mExtraPrefix + "extra.STATUS";
    
    
    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader mLoader;

	private volatile Playlist.PlaylistBuilder mExpander;
	
	
	private LocalBroadcastManager mBroadcastManager;

	/**
	 * Set only by a CANCEL intent. Nothing in this class clears it, so on this instance it also
	 * turns later loads into CANCELLED_LOADING and makes expands return early.
	 */
	private volatile boolean mCancelled;

	
	private static final String mPreferencesName = "com.mivorio.dev842139.app960923.Audio521282.PlaylistManager";
	static final String mPreferencesStatus = "STATUS";
	/**
	 * Static, so it outlives the service instance and lets a later expand or save use what an
	 * earlier load produced.
	 */
	private static Playlist mCurrentPlaylist;
	public Audio521282_PlaylistManager() {
		super("Audio521282_PlaylistManager");
	}
	/**
	 * This returns null when the file is stale, missing or unreadable, or when the loader was
	 * cancelled or failed. A cancel leaves the status as LOADING, and a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		mLoader = new Playlist.PlaylistLoader();
		if (mLoader != null)
		{
			try 
			{
				// The time is read before loading, so age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				mLoader.load(this, filename);
				if (!mLoader.isCancelled() && !mLoader.hasFailed())
				{
					
					long age = now - mLoader.timestamp;
					// A maxAge of 0 or less turns the age check off. Example: timestamp 5000 ms
					// before now with maxAge 86400000 gives FRESH. A timestamp in the future gives
					// a negative age, which counts as STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{

						playlist = mLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!mLoader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e1) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Reads the persisted status rather than mStatus, so it works without a service instance. It
	 * returns UNKNOWN when the key is absent, and valueOf throws if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(mPreferencesName, Context.MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(mPreferencesStatus))
			{
				String statusStr = settings.getString(mPreferencesStatus, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr); 	
			}
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return mActionPrefix;
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		mCurrentPlaylist = playlist;
	}
	/**
	 * Sets max age 0, so a load started this way accepts the file however old it is. An intent
	 * without the extra falls back to 86400000 in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(mActionLoad, null, context, Audio521282_PlaylistManager.class);
		intent.putExtra(mExtraFilename, filename);
		intent.putExtra(mExtraMaxAge, 0L);
		return intent;
	}
	/**
	 * A null playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING and an
	 * error broadcast. Success returns early and skips that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
				
			setStatus(PlaylistStatus.SAVING);
			mLoader = new Playlist.PlaylistLoader(playlist);
			if (mLoader != null)
			{
				try 
				{
					mLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * SharedPreferences commit writes synchronously, so once this returns, getStatus sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		mStatus = status;
		saveStatus(mPreferencesStatus, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
    	Intent intent = new Intent();
    	intent.setAction(mBroadcastPlaylistSaved);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(mExtraFilename, filename);
    	mBroadcastManager.sendBroadcast(intent);
	}
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(mPreferencesName, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}

	}
	static boolean isExpanding(ContextWrapper contextWrapper) 
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The broadcast carries mStatus, so every caller sets the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
    	Intent intent = new Intent();
    	intent.setAction(mBroadcastError);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(mExtraStatus, mStatus.name());
    	if (filename != null)
        intent.putExtra(mExtraFilename, filename);
    	if (playlistId != null)
    		intent.putExtra(mExtraPlaylistId, playlistId);
    	mBroadcastManager.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist() {
		return mCurrentPlaylist;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * While saving, the loader is left running so the write can finish. An active expander is
	 * cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (mStatus != PlaylistStatus.SAVING )
		{
			if ((mLoader != null) && (mLoader.isRunning() || mLoader.isWaiting())) {
                mLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
		}
		if (mExpander != null && (mExpander.isRunning() || mExpander.isWaiting()))
		{
			mExpander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (mActionLoad.equals(action)) 
			{
				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(mExtraFilename);
				// The file name is required. An empty or missing one skips loading and reports
				// ERROR_LOADING.
				final long maxAge = intent.getLongExtra(mExtraMaxAge, 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
					// Any cancel source here wins over a loaded playlist, so the result is dropped
					// and reported as CANCELLED_LOADING.
					if (mCancelled || 
							(mLoader != null && mLoader.isCancelled()) ||
							(mExpander != null && mExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
					
						if (playlist != null)
						{
					    	// successfully loaded a fresh playlist - broadcast a message
							if (playlist != null)
							{
						    	Intent broadcastIntent = new Intent();
						    	broadcastIntent.setAction(mBroadcastPlaylistLoaded);
						    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    	// The playlist is stored before the broadcast is sent, so
						    	// receivers calling getCurrentPlaylist see the new one.
						    	mCurrentPlaylist = playlist;
						        broadcastIntent.putExtra(mExtraFilename, filename);
						        broadcastIntent.putExtra(mExtraPlaylistId, playlist.id);
						        mBroadcastManager.sendBroadcast(broadcastIntent);
							}
							return;
						}
				        // Reached when loadPlaylist returned null without a cancel; the status
				        // extra then holds STALE, NOT_FOUND or ERROR_LOADING.
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(mBroadcastPlaylistNotLoaded);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcastIntent.putExtra(mExtraStatus, mStatus.name());
				        broadcastIntent.putExtra(mExtraFilename, filename);
				        mBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (mActionExpand.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load or expand; without one it fails
				// with ERROR_EXPANDING and no ids.
				Playlist playlist = mCurrentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					final Playlist existingPlaylist = playlist;
					
					// Each resource id defaults to 0 when the extra is absent, so the caller must
					// supply valid array ids for getStringArray below.
					final int filesResId = intent.getIntExtra(mExtraFileResId, 0);
					final int titlesResId = intent.getIntExtra(mExtraTitlesResId, 0);
					final int descriptionsResId = intent.getIntExtra(mExtraDescriptionsResId, 0);
					final int authorsResId = intent.getIntExtra(mExtraAuthorsResId, 0);
					
					final String filename = intent.getStringExtra(mExtraFilename);
					// An empty filename turns saving off. A null filename with the flag set still
					// passes here, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(mExtraSaveAfter, false);
					if (mCancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else if (playlist != null)
					{
						playlist = null;
						final Resources resources = getResources();
						if (resources != null)
						{
							// The new builder copies id, title and other metadata from the
							// existing playlist, so the expanded playlist keeps its identity.
							mExpander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title); 
							if (mExpander != null)
							{
								final String filenames[] = resources.getStringArray(filesResId);
								final String titles[] = resources.getStringArray(titlesResId);
								final String descriptions[] = resources.getStringArray(descriptionsResId);
								final String authors[] = resources.getStringArray(authorsResId);
								mExpander.author = existingPlaylist.author;
								mExpander.copyright = existingPlaylist.copyright;
								mExpander.description = existingPlaylist.description;
								mExpander.imageUrl = existingPlaylist.imageUrl;
								Playlist.PlaylistBuilder playlistBuilder = mExpander.addTracks(filenames, titles, 
										descriptions, authors);
								playlist = playlistBuilder.build();
							}
						}
						
					}
					// Cancel is checked after the build, so a cancel that arrives during addTracks
					// throws away the built playlist.
					if (mExpander != null && mExpander.isCancelled()) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // mCurrentPlaylist is only replaced further down.
                        AudioService.onPlaylistExpanded(playlist);
						// successfully expanded the playlist - broadcast a message
						if (playlist != null)
						{
					    	Intent broadcastIntent = new Intent();
					    	broadcastIntent.setAction(mBroadcastPlaylistExpanded);
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	mCurrentPlaylist = playlist;
					    	broadcastIntent.putExtra(mExtraPlaylistId, playlist.id);
					        mBroadcastManager.sendBroadcast(broadcastIntent);
						}
				        // Saving runs after the expanded broadcast, and it moves the status from
				        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
				        if (saveAfter)
				        {
				        	savePlaylist(playlist, filename);
				        }
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (mActionSave.equals(action)) 
			{
				// Saves mCurrentPlaylist, whatever the last successful load or expand left there.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(mExtraFilename);
				final Playlist playlist = mCurrentPlaylist;
				savePlaylist(playlist, filename);
				
			} 
			else if (mActionCancel.equals(action)) 
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL reaches a job that is still
	 * running. The intent is then queued anyway, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		if (mActionCancel.equals(action)) 
    		{
    			mCancelled = true;
    			if (mLoader != null)
    			{
                    mLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
    			}
    			if (mExpander != null)
    			{
    				mExpander.cancel();
    			}

    			stopSelf();
    		}
    	}    	
		return super.onStartCommand(intent, flags, startId);
	}
}
