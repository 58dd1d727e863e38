/*
 * Keeps one in-memory map from audio URLs to cached files, and drives the downloader, loader,
 * saver and updater services through intents and local broadcasts. Callers reach it through
 * onStartCommand actions or the bound AudioCacheObserver methods. startDownload starts a download,
 * marks the URL, and counts it in activeDownloads under one foreground notification.
 * FileDownloaderReceiver and AudioCacheUpdaterReceiver update the map, count each finished
 * download back down, and at zero save if changed and leave the foreground. Maps pass to and from
 * the saver and loader through the static cacheMaps registry, keyed by cache file name. hasChanges
 * decides when a save is due by comparing the time of the last status change with the start of the
 * last confirmed save.
 */
package com.brivinex.ayatalkorsi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.brivinex.ayatalkorsi.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every observer query or update goes to the current cacheMap and falls back to an empty value
 * once onDestroy has dropped the map.
 */
public class AudioCacheService extends Service
        implements AudioCacheObserver
{
    /**
     * Registry shared by all instances and reached by file name; putMap creates it lazily, and it
     * stays null until the first put.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file that cacheMap belongs to; switchCache sets it. startDownload stamps
     * it into each download so the receiver can tell this cache's downloads from others.
     */
    String currentFile = "";
    /**
     * When non-empty at the end of a save, the saver receiver starts loading this file and then
     * clears it; startLoader also clears it when it starts loading the same name.
     */
    private String pendingFile = "";
    /**
     * Set from saveStartTime, not from the confirmation time. For example, a change at 1300 during
     * a save started at 1200 leaves lastChangeTime > lastSaveTime, so hasChanges stays true.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;
    /**
     * Name being saved right now; startSaver refuses a second save of the same name, and the saver
     * receiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * Name being loaded right now; it guards startLoader against duplicates and filters the
     * loader's CANCELLED, ERROR and FILE_NOT_FOUND results.
     */
    private String loadingFile;

    /**
     * Attached to every map the service adopts, so that map deletions surface as DELETED or ERROR
     * broadcasts.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
    {
        // On failure, the error text carries the path that could not be deleted.
        public void onFileDeleted(String key, String path, boolean success)
        {
        if (success) broadcastDeleted(key,path);
        else broadcastError(key,getString(R.string.unable_to_delete_file,path));
        }
    };

    /**
     * Built before statusCallback, which is declared further down and so is still null at this
     * point; onCreate attaches the callback.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultSize(),mapListener);

    /**
     * Incremented only by showNotification and decremented on each terminal event of a known
     * download; it is clamped to zero so that unexpected terminal events cannot drive it negative.
     */
    private int activeDownloads;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * When set, it receives each status change after the STATUS_CHANGE broadcast.
     */
    private AudioCacheObserver.StatusCallback externalCallback;
    /**
     * Built once and reused, so each progress update changes the same builder and reposts under
     * the same notification id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * An event is acted on only when it names currentFile as its cache or its URL is tracked in
     * cacheMap; other events are ignored, except DOWNLOADED, which is handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();

        // downloads started for the current cache file are always handled
        String filename = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.AUDIO_CACHE_FILENAME");
        // A missing cache name is never current, so such events depend on isTracked alone.
        boolean currentCache = filename!=null && filename.equals(currentFile);

        if ("com.brivinex.ayatalkorsi.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
            String url     = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.FROM_URI");
            // Marking here means downloads started elsewhere for this cache also count as known.
            // activeDownloads is not incremented here; only showNotification does that.
            if (url!=null && url.length()>0) if (currentCache||cacheMap.isTracked(url)) {
            String toPath  = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.TO_PATH");
            cacheMap.setStatus(url,CacheStatus.DOWNLOADING);
            markDownloading(url);
            broadcastDownloading(url,toPath);
            }
            }

        if ("com.brivinex.ayatalkorsi.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
            String url     = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.FROM_URI");
            if (url!=null && url.length()>0) {
            if (currentCache||cacheMap.isTracked(url)) {
            String toPath  = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.TO_PATH");
            // The finished file is pinned in the map, then its status moves to DOWNLOADED.
            cacheMap.setPinned(url,true);
            cacheMap.setStatus(url,CacheStatus.DOWNLOADED);
            boolean autoPlay       = intent.getBooleanExtra("com.brivinex.ayatalkorsi.extra.AUTOPLAY", false);
            if (autoPlay) {
            // A cancelled PendingIntent is ignored, so a stale play request cannot stop the
            // bookkeeping below.
            PendingIntent playIntent = intent.getParcelableExtra("com.brivinex.ayatalkorsi.extra.AUTOPLAY_INTENT");
            if (playIntent!=null) try { playIntent.send(); } catch (PendingIntent.CanceledException e) { }
            }
            // Must be read before unmarkDownloading, because afterwards isDownloading(url) is
            // false and a marked download from another cache would never be counted down.
            boolean knownDownload  = currentCache || isDownloading(url);
            unmarkDownloading(url);
            broadcastDownloaded(url,toPath);
            // Only known downloads count down, so completions never started here cannot end the
            // foreground state early. At zero the map is saved if dirty and the notification is
            // removed.
            if (knownDownload)
            if (--activeDownloads<=0)
            {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
            }
            }
            // Runs for any non-empty URL whose cache name is not currentFile, tracked or not.
            if (!currentCache)
            {
            // the download belongs to another cache file: let the updater store it there
            String toPath = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.TO_PATH");
            // All three values are needed by the updater; if any is missing, nothing is forwarded.
            if (filename!=null && !filename.isEmpty() && url!=null && !url.isEmpty() && toPath!=null && !toPath.isEmpty())
                {
                Intent updateIntent = new Intent("com.brivinex.ayatalkorsi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                // All downloader extras, autoplay ones included, are carried over first, then the
                // cache name, KEY and PATH are written explicitly.
                if (intent!=null) updateIntent.putExtras(intent.getExtras()); // clone extras
                updateIntent.putExtra("com.brivinex.ayatalkorsi.extra.AUDIO_CACHE_FILENAME", filename);
                updateIntent.putExtra("com.brivinex.ayatalkorsi.extra.KEY",url);
                updateIntent.putExtra("com.brivinex.ayatalkorsi.extra.PATH",toPath);
                // The updater's outcome comes back through AudioCacheUpdaterReceiver.
                ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                }
            }
            }
            }

        // Posts under the same id as the foreground notification, so it replaces that notification
        // instead of adding another.
        if ("com.brivinex.ayatalkorsi.FileDownloader.broadcast.PROGRESS".equals(action))
            {
            // update the progress notification
            String url   = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.FROM_URI");
            if (url!=null && url.length()>0) if (currentCache||cacheMap.isTracked(url)) {
            // Both counts default to 0 when the extras are missing and are narrowed to int for
            // setProgress.
            long progress     = intent.getLongExtra("com.brivinex.ayatalkorsi.extra.PROGRESS_BYTES",0);
            long total        = intent.getLongExtra("com.brivinex.ayatalkorsi.extra.TOTAL_BYTES",0);
            String path       = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.TO_PATH");
            // file name only, for the notification text
            int slash         = path!=null ? path.lastIndexOf('/') : -1;
            if (slash<0 && path!=null) slash = path.lastIndexOf('\\');
            String shortPath  = slash>=0? path.substring(slash+1) : (path!=null? path : "");
            Notification notification = getNotificationBuilder()
                    .setContentText(shortPath)
                    .setProgress((int)total,(int)progress,false)
                    .build();
            notificationManager.notify(
                    R.id.audio_download_notification,
                    notification);
            }
            }

        // The status is recorded for any accepted URL, but the counter moves only for
        // current-cache or marked downloads.
        if ("com.brivinex.ayatalkorsi.FileDownloader.broadcast.CANCELLED".equals(action))
            {
            String from  = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.FROM_URI");
            if (from!=null && from.length()>0) if (currentCache||cacheMap.isTracked(from)) {
            cacheMap.setStatus(from,CacheStatus.CANCELLED);
            if (currentCache||isDownloading(from))
            {
            unmarkDownloading(from);
            if (--activeDownloads<=0)
            {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
            }
            }
            }
            }

        // A non-empty downloader message is re-broadcast in the FILE extra; otherwise the generic
        // error is sent with an empty FILE.
        if ("com.brivinex.ayatalkorsi.FileDownloader.broadcast.ERROR".equals(action))
            {
            String from  = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.FROM_URI");
            if (from!=null && from.length()>0) if (currentCache||cacheMap.isTracked(from)) {
            cacheMap.setStatus(from,CacheStatus.ERROR);
            String error = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.ERROR_MESSAGE");
            if (error!=null && error.length()>0)
                {
                Intent serviceIntent = new Intent();
                serviceIntent.setAction("com.brivinex.ayatalkorsi.AudioCache.broadcast.ERROR");
                serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
                serviceIntent.putExtra("com.brivinex.ayatalkorsi.extra.FILE",error);
                broadcastManager.sendBroadcast(serviceIntent);
                }
            else broadcastError(); // general error
            // Same count-down rule as DOWNLOADED and CANCELLED: only current-cache or marked
            // downloads reduce activeDownloads.
            if (currentCache||isDownloading(from)) {
            unmarkDownloading(from);
            if (--activeDownloads<=0)
            {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
            }
            }
            }
            }
        }
    }
    /**
     * Handles results of the SET_DOWNLOADED requests forwarded by FileDownloaderReceiver for
     * downloads that belong to another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();
        if ("com.brivinex.ayatalkorsi.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
            String key = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.KEY");
            if (key!=null && key.length()>0) {
            String path = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.PATH");
            boolean autoplay = intent.getBooleanExtra("com.brivinex.ayatalkorsi.extra.AUTOPLAY", false);
            if (autoplay) {
            PendingIntent playIntent = intent.getParcelableExtra("com.brivinex.ayatalkorsi.extra.AUTOPLAY_INTENT");
            if (playIntent!=null) try { playIntent.send(); } catch (PendingIntent.CanceledException e) { }
            }
            // DOWNLOADED is broadcast in both branches; only a marked key unmarks and counts down.
            if (isDownloading(key)) {
            unmarkDownloading(key);
            broadcastDownloaded(key,path);
            if (--AudioCacheService.this.activeDownloads<=0)
            {
            AudioCacheService.this.activeDownloads = 0;
            saveIfChanged();
            AudioCacheService.this.stopForeground(true);
            }
            }
            else broadcastDownloaded(key,path);
            }
            }
        // Cancelled updater work sends no broadcast; it only releases a marked key from the count.
        if ("com.brivinex.ayatalkorsi.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
            String key = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.KEY");
            if (key!=null && key.length()>0 && isDownloading(key))
            {
            unmarkDownloading(key);
            if (--activeDownloads<=0)
            {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
            }
            }
            }
        // Errors are handled like cancellations: no broadcast, and only marked keys count down.
        if ("com.brivinex.ayatalkorsi.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
            String key = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.KEY");
            if (key!=null && key.length()>0 && isDownloading(key))
            {
            unmarkDownloading(key);
            if (--activeDownloads<=0)
            {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
            }
            }
            }
        }
    }
    /**
     * Results for a name other than savingFile are ignored, so a late reply from a superseded save
     * cannot change the save time.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();
        if ("com.brivinex.ayatalkorsi.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
            String file = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.FILENAME");
            if (file!=null && file.equals(savingFile))
            {
            // Only a confirmed save moves lastSaveTime; cancelled or failed saves leave hasChanges
            // true, so the next saveIfChanged retries.
            lastSaveTime = saveStartTime;
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("com.brivinex.ayatalkorsi.AudioCache.broadcast.SAVED");
            serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
            serviceIntent.putExtra("com.brivinex.ayatalkorsi.extra.FILENAME",file);
            broadcastManager.sendBroadcast(serviceIntent);
            // Cleared before the pending load, so a later save of the same name is accepted again.
            savingFile = "";
            if (pendingFile!=null && pendingFile.length()>0)
                {
                startLoader(pendingFile);
                pendingFile = "";
                }
            }
            }
        if ("com.brivinex.ayatalkorsi.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
            String file = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.FILENAME");
            if (file!=null && file.equals(savingFile))
            {
            // Cancellation is re-broadcast under the file name, and lastSaveTime is left as it
            // was.
            broadcastCancelled(file);
            savingFile = "";
            if (pendingFile!=null && pendingFile.length()>0)
                {
                startLoader(pendingFile);
                pendingFile = "";
                }
            }
            }
        if ("com.brivinex.ayatalkorsi.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
            String file = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.FILENAME");
            if (file!=null && file.equals(savingFile))
            {
            // The generic error carries an empty FILE extra, so listeners cannot tell which save
            // failed.
            broadcastError();
            savingFile = "";
            if (pendingFile!=null && pendingFile.length()>0)
                {
                startLoader(pendingFile);
                pendingFile = "";
                }
            }
            }
        }
    }
    /**
     * LOADED has three cases: a merge of another cache file into the current one, a load of the
     * current file, or a plain load of loadingFile into the registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();
        if ("com.brivinex.ayatalkorsi.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
            String file = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.FILENAME");
            if (file!=null && file.length()>0) {
            // With this flag, the loaded file is another cache whose entries are folded into the
            // current map before that file is deleted.
            boolean mergeAndDelete = intent.getBooleanExtra("com.brivinex.ayatalkorsi.extra.MERGE_AND_DELETE",false);
            if (mergeAndDelete)
            {
            boolean merged = false;
            // A merge request for the current file is skipped entirely.
            if (file!=null && file.length()>0 && ! file.equals(currentFile))
            {
            // Looks up the map the loader placed in the registry; when there is none, nothing is
            // deleted or broadcast.
            AudioCacheMap loadedMap = AudioCacheService.getMap(file);
            // if we can't open it for some reason, we can't migrate!
            if (loadedMap!=null) { merged=true;
            // map connectors
            if (loadedMap!=null)
            {
            loadedMap.listener = mapListener;
            loadedMap.statusCallback = statusCallback;
            // migrate any changes that user made on items in both [the loaded and current caches]
            if (loadedMap!=cacheMap && cacheMap!=null) loadedMap.mergeFrom(cacheMap);
            // The merged map becomes current and is registered under currentFile. Until the
            // removal below, it is also registered under the merged file's name.
            cacheMap = loadedMap; AudioCacheService.putMap(currentFile, cacheMap);
            }
            // delete the merged cache file
            File cacheFile = getFileStreamPath(file);
            String path = cacheFile.getAbsolutePath();
            if (cacheFile.exists()) { FileDeleter filedeleter = new FileDeleter(
                            success -> {
                    }
            );
            filedeleter.execute(path);
            }
            markNotFound(AudioCacheService.this,file);
            if (file!=null && file.length()>0 && cacheMaps!=null) cacheMaps.remove(file);
            }}
            if (merged) {
            // Marks the merged map dirty, so the next saveIfChanged writes it under currentFile.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(file);
            }}
            else
            if (file.equals(currentFile))
            {
            // Adopts the registry's map for this name. If that map differs from cacheMap, edits
            // made in memory while it loaded are merged into it.
            switchCache(file,true); // preserving cache changes if it's current map!
            if (file.equals(pendingFile)) pendingFile = "";
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(file);
            loadingFile = "";
            }
            else
            if (file.equals(loadingFile))
            {
            // Another file's map is loaded into the registry, where switchCache finds it.
            broadcastLoaded(file);
            loadingFile = "";
            }
            }}
        // Only the file being loaded can be cancelled; the cancellation is re-broadcast and
        // loadingFile is cleared.
        if ("com.brivinex.ayatalkorsi.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
            String file = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.FILENAME");
            if (file!=null && file.equals(loadingFile))
            {
            broadcastCancelled(file);
            loadingFile = "";
            }
            }
        // For a merge, a missing file is only recorded in preferences (a null name records
        // nothing). For a normal load, it ends loading with a generic error.
        if ("com.brivinex.ayatalkorsi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
            String file = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.FILENAME");
            boolean mergeAndDelete = intent.getBooleanExtra("com.brivinex.ayatalkorsi.extra.MERGE_AND_DELETE",false);
            if (mergeAndDelete)
            {
            markNotFound(AudioCacheService.this,file);
            }
            else
            if (file!=null && file.equals(loadingFile))
            {
            broadcastError();
            loadingFile = "";
            }
            }
        // Errors during a merge are dropped silently; only errors for loadingFile are reported.
        if ("com.brivinex.ayatalkorsi.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
            String file = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.FILENAME");
            boolean mergeAndDelete = intent.getBooleanExtra("com.brivinex.ayatalkorsi.extra.MERGE_AND_DELETE",false);
            if (!mergeAndDelete)
            if (file!=null && file.equals(loadingFile))
            {
            broadcastError();
            loadingFile = "";
            }
            }
        }
    }

    /**
     * Held so that onCreate registers each receiver only once and onDestroy can unregister it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Runs after field initialisation, so statusCallback is non-null here and can be attached to
     * the map.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id "audio_cache" must match the id used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        { // Briefly, '26+' requires NotificationChannel usage
        NotificationChannel channel = new NotificationChannel(
                "audio_cache", getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
        // Low importance, hidden on the lock screen, and with no badge, lights or vibration, since
        // the notification only tracks download progress.
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
        }
        // A null map, or the EMPTY sentinel, is replaced by a fresh map; in both cases
        // statusCallback is attached next.
        if (cacheMap!=null && cacheMap!=AudioCacheMap.EMPTY)
        {
        // restore cache-map connectors
        cacheMap.statusCallback=statusCallback;
        }
        else cacheMap=new AudioCacheMap(AudioCacheService.defaultSize(),mapListener);
        cacheMap.statusCallback=statusCallback;
        if (downloaderReceiver==null)
            {
            IntentFilter filter = new IntentFilter("com.brivinex.ayatalkorsi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brivinex.ayatalkorsi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brivinex.ayatalkorsi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brivinex.ayatalkorsi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brivinex.ayatalkorsi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
            }
        if (saverReceiver==null)
            {
            IntentFilter filter = new IntentFilter("com.brivinex.ayatalkorsi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brivinex.ayatalkorsi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brivinex.ayatalkorsi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null)
            {
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Clears any name left from an earlier instance, so the first save is not refused as a
            // duplicate.
            savingFile = "";
            }
            }
        if (loaderReceiver==null)
            {
            IntentFilter filter = new IntentFilter("com.brivinex.ayatalkorsi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brivinex.ayatalkorsi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brivinex.ayatalkorsi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brivinex.ayatalkorsi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null)
            {
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
            }
            }
        if (updaterReceiver==null)
            {
            IntentFilter filter = new IntentFilter("com.brivinex.ayatalkorsi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brivinex.ayatalkorsi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brivinex.ayatalkorsi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null)
            {
            broadcastManager.registerReceiver(updaterReceiver, filter);
            }
            }
    }

    /**
     * Ongoing and alert-once, so repeated progress posts update silently and cannot be swiped
     * away.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder==null)
            {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            }
        return notificationBuilder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START is excluded by the outer test, so it only brings the service up. Each other action
        // is checked in the nested else-if chain.
        String action = intent.getAction();
        if (!action.equals("com.brivinex.ayatalkorsi.AudioCache.action.START"))
        if (action.equals("com.brivinex.ayatalkorsi.AudioCache.action.SAVE_CACHE"))
            {
        // A missing name falls back to currentFile. If both are empty, startSaver ignores the
        // request.
        String filename = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.FILENAME");
        if (filename==null || filename.length()==0)
            {
            if (currentFile!=null && currentFile.length()>0) filename = currentFile;
            }
        // With ONLY_IF_CHANGED set, nothing is saved unless a status change happened after the
        // last confirmed save began.
        boolean onlyIfChanged = intent.getBooleanExtra("com.brivinex.ayatalkorsi.extra.ONLY_IF_CHANGED", false);
        if (!onlyIfChanged || hasChanges())
            saveCache(filename);
            }
        else
        if (action.equals("com.brivinex.ayatalkorsi.AudioCache.action.LOAD_CACHE"))
            {
        String filename = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.FILENAME");
        if (filename==null || filename.length()==0)
            {
            if (currentFile!=null && currentFile.length()>0) filename = currentFile;
            }
            // Uses the same fallback to currentFile; startLoader ignores empty names and repeats
            // of loadingFile.
            startLoader(filename);
            }
        else
        if (action.equals("com.brivinex.ayatalkorsi.AudioCache.action.SET_ITEM"))
            {
            // no-op
            }
        else
        if (action.equals("com.brivinex.ayatalkorsi.AudioCache.action.DOWNLOAD"))
            {
            String  url           = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.FROM_URI");
            boolean overwrite     = intent.getBooleanExtra("com.brivinex.ayatalkorsi.extra.OVERWRITE",    false);
            boolean autoPlay      = intent.getBooleanExtra("com.brivinex.ayatalkorsi.extra.AUTOPLAY",     false);
            PendingIntent intentAutoPlay =
                    intent.getParcelableExtra("com.brivinex.ayatalkorsi.extra.AUTOPLAY_INTENT");
            // The autoplay PendingIntent is passed on to the downloader and sent back on
            // completion.
            startDownload(url,overwrite,autoPlay,intentAutoPlay);
            }
        else
        if (action.equals("com.brivinex.ayatalkorsi.AudioCache.action.DELETE"))
            {
            String url      = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.FROM_URI");
            delete(url);
            }
            // Returned for every action: if the system kills the service, it is not restarted
            // until a new start intent arrives.
            return START_NOT_STICKY;
    }

    /**
     * Capacity passed to every map this service creates.
     */
    static int defaultSize() { return 1024; }

    /**
     * Each call must be matched by exactly one count-down in a receiver, or the foreground
     * notification stays up.
     */
    private void showNotification(Notification notification)
    {
        activeDownloads++; // [must deactivate if cancelled or completed/error!]
        startForeground(R.id.audio_download_notification,
                notification);
    }

    /**
     * Saves under currentFile; when currentFile is empty, startSaver does nothing.
     */
    private void saveIfChanged()
    {
        if (hasChanges())
        {
        startSaver(currentFile, cacheMap);
        }
    }

    final void saveCache(String filename) { startSaver(filename, cacheMap); }
    /**
     * Drops empty names, null maps and repeats of the name being saved. A save of "b" while "a" is
     * saving replaces savingFile, so the later SAVED for "a" is ignored.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename!=null && filename.length()>0) if (map!=null) if (!filename.equals(savingFile))
        {
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // the saver picks the map up from the static registry
        putMap(filename,map);
        intent.putExtra("com.brivinex.ayatalkorsi.extra.FILENAME", filename);
        savingFile = filename;
        // Changes made after this are not in the saved map, so they stay unsaved.
        saveStartTime = System.currentTimeMillis();
        // The saver is started as a foreground service, and its outcome arrives through
        // AudioCacheSaverReceiver.
        ContextCompat.startForegroundService(this, intent);
        }
    }

/**
 * URLs whose download is known to this service; it is set back to null once empty.
 */
private Set<String> downloading;

    /**
     * Sets loadingFile before starting the loader, so an immediate repeat of the same name is
     * ignored.
     */
    final void startLoader(String filename)
    {
        if (filename!=null) if (filename.length()>0) if (!filename.equals(loadingFile))
        {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.brivinex.ayatalkorsi.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(pendingFile)) pendingFile = "";
        }
    }

    /**
     * A null map removes the entry instead of storing it, because ConcurrentHashMap rejects null
     * values; any existing map under the name is replaced.
     */
    public static void putMap(String filename, AudioCacheMap map)
    {
    if (filename!=null) if (filename.length()>0)
        {
        if (cacheMaps ==null) { cacheMaps =new ConcurrentHashMap<>(); }
        // REPLACE ANY CURRENT
        if (cacheMaps !=null)
        if (map!=null) { cacheMaps.put(filename,map); }
        else { cacheMaps.remove(filename); }
        }
    }

    /**
     * Returns null for empty names and before the first putMap.
     */
    public static AudioCacheMap getMap(String filename)
    {
    if (filename!=null) if (filename.length()>0)
    if (cacheMaps !=null) return cacheMaps.get(filename);
    return null;
    }

    /**
     * When the file has no registered map, an empty map is registered and made current, and a load
     * is started. The loader's LOADED result then calls back here with mergeChanges true, because
     * currentFile has been set by then.
     */
    final void switchCache(String file, boolean mergeChanges)
    {
        AudioCacheMap newMap = getMap(file);
        if (newMap==null) // not loaded yet
        {
        cacheMap = new AudioCacheMap(AudioCacheService.defaultSize(),mapListener);
        // connect it to the listeners to update the UI & act upon status-updates!
        cacheMap.statusCallback=statusCallback;
        putMap(file,cacheMap);
        startLoader(file);
        }
        else
        { // map connectors
        newMap.listener = mapListener;
        newMap.statusCallback = statusCallback;
        // migrate any changes that user made on items in both [the loaded and current caches]
        if (mergeChanges && cacheMap!=null && newMap!=cacheMap) newMap.mergeFrom(cacheMap);
        cacheMap = newMap;
        }
        // Set in both branches, after the map switch.
        currentFile = file;
    }

    /**
     * Status changes always set lastChangeTime, and confirmed saves set lastSaveTime to their
     * start time; a save that was never confirmed leaves this true.
     */
    private boolean hasChanges()
    {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * The set is created lazily, so isDownloading and unmarkDownloading must handle null.
     */
    private void markDownloading(String url)
    {
        if (downloading==null) downloading=new ArraySet<>();
        downloading.add(url);
    }
    private void unmarkDownloading(String url)
    {
        if (downloading!=null) { downloading.remove(url);
        // Dropped back to null when empty, matching the lazy creation in markDownloading.
        if (downloading.isEmpty()) downloading=null; }
    }
    final boolean isDownloading(String url)
    { return downloading!=null && url!=null && downloading.contains(url); }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String url)
    {
        return startDownload(url,false,false,null);
    }

    /**
     * Returns true if the URL is already downloading or its file is already cached. Returns false
     * for a missing map, an empty URL or no network. The notification is shown and the counter
     * incremented only when the downloader is started.
     */
    public final boolean startDownload(String url,boolean overwrite, boolean autoplay, PendingIntent playIntent)
    {
        // A URL already in flight returns true at once, so repeated requests do not raise
        // activeDownloads again.
        if (isDownloading(url)) return true;
        if (cacheMap!=null)
        {
        if (url!=null && url.length()>0)
        {
        String destination;
        // A map entry whose file no longer exists on disk falls through to a real download.
        if (!overwrite && cacheMap.isCached(url)) {
        destination = cacheMap.getFilePath(url);
        {
        File file = new File(destination);
        if (file.exists())
        {
        cacheMap.setStatus(url,CacheStatus.READY);
        broadcastAlreadyCached(url,destination);
        return true;
        }}}
        // ----------- DO A REAL DOWNLOAD! ----------//
        boolean downloaderStarted = NetworkChecker.isAvailable();
        if (downloaderStarted) {
        // show 'downloader' foreground-notification with progress
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Raises activeDownloads before the downloader starts, so an early terminal event still
        // finds a count to reduce.
        showNotification(notification);
        cacheMap.setStatus(url,CacheStatus.QUEUED);
        String dirname = cacheMap.getDirectory();
        File dir = new File(dirname);
        // Creates the cache directory before the downloader needs it.
        dir.mkdirs();
        // The temp path is recorded in the map, while the downloader is given the final file path
        // as TO_PATH.
        String tempPath = cacheMap.newTempPath(url);
        cacheMap.setTempPath(url,tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.brivinex.ayatalkorsi.extra.FROM_URI", url);
        intent.putExtra("com.brivinex.ayatalkorsi.extra.TO_PATH",  cacheMap.getFilePath(url));
        intent.putExtra("com.brivinex.ayatalkorsi.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.brivinex.ayatalkorsi.extra.AUTOPLAY", autoplay);
        // This cache name is echoed in the downloader's broadcasts, and FileDownloaderReceiver
        // compares it with currentFile.
        intent.putExtra("com.brivinex.ayatalkorsi.extra.AUDIO_CACHE_FILENAME", currentFile);
        long timestamp = System.currentTimeMillis();
        intent.putExtra("com.brivinex.ayatalkorsi.extra.TIMESTAMP", timestamp);
        if (playIntent!=null) intent.putExtra("com.brivinex.ayatalkorsi.extra.AUTOPLAY_INTENT",playIntent);
        // The overwrite argument only skips the cache check above; the downloader is always told
        // false.
        intent.putExtra("com.brivinex.ayatalkorsi.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.brivinex.ayatalkorsi.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(intent);

        // Marked after the start, so DOWNLOADED and other terminal events treat it as a known
        // download.
        markDownloading(url);
        }
        return downloaderStarted;
        }}
        return false;
    }

    /**
     * Requires a map, a non-empty URL and a cached entry. It returns true once
     * deletion is attempted. The outcome arrives later as DELETED or ERROR. A file that is already
     * gone is only unpinned and set READY, with no broadcast.
     */
    public final boolean delete(String url)
    {
        if ((cacheMap!=null)
                && url!=null
                && url.length()>0
                && cacheMap.isCached(url))
        {
            String path = cacheMap.getFilePath(url);
            if (path!=null)
            if (path.length() > 0) {
                File pathFile = new File(path);
                // The callback uses the cacheMap field as it is when deletion finishes, which may
                // be a map switched in meanwhile.
                if (pathFile.exists()) { FileDeleter filedeleter = new FileDeleter(
                        success -> {
                            if (success)
                            {
                                cacheMap.setPinned(url,false);
                                cacheMap.setStatus(url,CacheStatus.READY);
                                broadcastDeleted(url,path);
                            }
                            else
                            broadcastError(url,getString(R.string.unable_to_delete_file,path));
                        }
                );
                filedeleter.execute(path);
                }
                else
                { // already deleted
                cacheMap.setPinned(url,false);
                cacheMap.setStatus(url,CacheStatus.READY);
                }
            }
            // Also reached when the cached entry has no path, in which case nothing is deleted.
            return true;
        }
        return false;
    }

    /**
     * Receivers are unregistered first, so no late broadcast changes state during shutdown.
     */
    public void onDestroy() {
        if (downloaderReceiver!=null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }
        if (saverReceiver!=null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            // Clearing savingFile lets the final saveIfChanged start even if a save of the same
            // name was running; its result is no longer received.
            savingFile = "";
        }
        if (loaderReceiver!=null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFile="";
        }
        if (updaterReceiver!=null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }
        saveIfChanged();
        if (cacheMap!=null) // remove all connectors
            {
            cacheMap.statusCallback=null;
            cacheMap.listener=null;
            }
        // Later observer calls see a null map and return their empty defaults.
        cacheMap=null;
        super.onDestroy();
    }

    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    public IBinder onBind(Intent intent) { return new ServiceBinder<AudioCacheService>(this); }

    /**
     * Returning true asks the system to call onRebind for later clients instead of onBind.
     */
    public boolean onUnbind(Intent intent) { return true; }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * All AudioCache.broadcast intents go through the local broadcast manager, so they reach only
     * receivers in this app.
     */
    final void broadcastDownloading(String from,String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivinex.ayatalkorsi.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.ayatalkorsi.extra.FROM_URI", from);
        intent.putExtra("com.brivinex.ayatalkorsi.extra.TO_PATH",  to);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String from,String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivinex.ayatalkorsi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.ayatalkorsi.extra.FROM_URI", from);
        intent.putExtra("com.brivinex.ayatalkorsi.extra.TO_PATH",  to);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent when startDownload finds the file on disk, instead of starting a download.
     */
    private void broadcastAlreadyCached(String from,String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivinex.ayatalkorsi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.ayatalkorsi.extra.FROM_URI", from);
        intent.putExtra("com.brivinex.ayatalkorsi.extra.TO_PATH",  to);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivinex.ayatalkorsi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.ayatalkorsi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivinex.ayatalkorsi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.ayatalkorsi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String from,String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivinex.ayatalkorsi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.ayatalkorsi.extra.FROM_URI", from);
        intent.putExtra("com.brivinex.ayatalkorsi.extra.TO_PATH",  to);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.brivinex.ayatalkorsi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.ayatalkorsi.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Error for one entry: FILE holds the URL or name, and ERROR_MESSAGE holds the text.
     */
    final void broadcastError(String filename,String error)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivinex.ayatalkorsi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.ayatalkorsi.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.brivinex.ayatalkorsi.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stored in a private preferences file named after this class; apply() writes in the
     * background, and null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename!=null)
        if (filename.length()>0)
        {
            SharedPreferences storage = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (storage!=null)
            {
                SharedPreferences.Editor editor = storage.edit();
                if (editor!=null)
                {
                    editor.putBoolean("notfound_" + filename,true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public final CacheItem getItem(String url)
    { return cacheMap==null? CacheItem.empty() : cacheMap.getItem(url); }
    @Override
    public final boolean isTracked(String url)
    { return cacheMap!=null && cacheMap.isTracked(url); }
    @Override
    public final String getFilePath(String url)
    { return cacheMap==null? "" : cacheMap.getFilePath(url); }
    @Override
    public final boolean isCached(String url)
    { return cacheMap!=null && cacheMap.isCached(url); }
    public final String getDirectory()
    { return cacheMap==null? "" : cacheMap.getDirectory(); }
    @Override
    public final String getFileName(String url)
    { return cacheMap==null? "" : cacheMap.getFileName(url); }
    @Override
    public final void setPinned(String url,boolean pinned)
    { if (cacheMap!=null) cacheMap.setPinned(url,pinned); }
    @Override
    public final void setProgress(String url, int size, CacheStatus status)
    { if (cacheMap!=null) cacheMap.setProgress(url,size,status); }
    @Override
    public final void setStatus(String url, CacheStatus status)
    { if (cacheMap!=null) cacheMap.setStatus(url,status); }
    @Override
    public final void setProgress(String url, int size)
    { if (cacheMap!=null) cacheMap.setProgress(url,size); }
    /**
     * Whenever a map reports a status change, it is treated as an unsaved change, broadcast as
     * STATUS_CHANGE with the status name, and then passed to externalCallback.
     */
    private StatusCallback statusCallback = new StatusCallback()
    {
        public void onStatusChanged(String file, CacheStatus status)
        {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.brivinex.ayatalkorsi.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivinex.ayatalkorsi.extra.STATUS", status.name());
        intent.putExtra("com.brivinex.ayatalkorsi.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
        if (externalCallback!=null) externalCallback.onStatusChanged(file,status);
        }
    };
}
