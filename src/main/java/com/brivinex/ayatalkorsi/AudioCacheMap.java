/*
 * Holds the per-URL download records of one audio cache in insertion order and derives each URL's
 * file location under the app's files directory. It also converts itself to and from a JSON file.
 * Callers change records through the synchronized setters, which create records on demand through
 * track, and track is also where the capacity limit is enforced by evicting old unpinned records
 * and deleting their files. Status changes go out to statusCallback and file deletions to
 * listener. read builds a fresh map from disk, and mergeFrom folds another copy's newer records
 * into this one.
 */
package com.brivinex.ayatalkorsi;

import android.net.Uri;

import com.brivinex.ayatalkorsi.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The items of one cache file, keyed by URL. Each file lies in getDirectory under getFileName.
 * Every status change reaches statusCallback. Past its capacity the map drops its oldest unpinned
 * items and deletes their files, and each deletion reaches listener.
 */
public class AudioCacheMap
{
    /**
     * Called from track while the map's lock is held, once for each evicted record whose file
     * existed.
     */
    public interface MapListener
    {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A map that tracks nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0,null);

    /**
     * May be null; eviction then deletes files without telling anyone.
     */
    MapListener listener;
    /**
     * May be null; when set, it is called from setStatus while the map's lock is held.
     */
    AudioCacheObserver.StatusCallback statusCallback;
    /**
     * A soft limit: pinned records are never evicted, so a map whose records are all pinned keeps
     * growing past it.
     */
    private final int capacity;
    /**
     * In the order the items were first tracked, oldest first.
     */
    private final LinkedHashMap<String,CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, MapListener listener)
    {
        this.capacity = capacity;
        this.listener = listener;
    }

    public synchronized boolean isTracked(String url) { return items.containsKey(url); }

    public synchronized boolean isCached(String url)
    {
        CacheItem item = items.get(url);
        // A record that exists but is unpinned, such as a queued or failed download, does not
        // count as cached.
        return item!=null && item.pinned;
    }

    public synchronized CacheItem getItem(String url)
    {
        CacheItem item = items.get(url);
        // Unknown URLs get a new placeholder that is not stored in the map, so callers can read
        // its fields without a null check.
        return item!=null? item : CacheItem.empty();
    }

    /**
     * Recomputed from App.context on each call, so App.onCreate must have run; the directory
     * itself is not created here.
     */
    public String getDirectory() { return new File(App.context.getFilesDir(),"audio").getAbsolutePath(); }

    public String getFileName(String url)
    {
        String name = Uri.parse(url).getLastPathSegment();
        // Example: a URL whose path ends in /a/verse.mp3 gives verse.mp3, while a URL with no path
        // segment falls back to the hex form of its String hash code.
        return name!=null && name.length()>0? name : Integer.toHexString(url.hashCode());
    }

    public String getFilePath(String url) { return new File(getDirectory(),getFileName(url)).getAbsolutePath(); }

    /**
     * FileDownloader keeps a download's partial data by the same rule: its TO_PATH plus ".part".
     */
    public String newTempPath(String url) { return getFilePath(url)+".part"; }

    /**
     * Creates the record if needed, so this call can evict older records.
     */
    public synchronized void setTempPath(String url, String path) { track(url).tempPath = path; }

    public synchronized void setPinned(String url, boolean pinned)
    {
        CacheItem item = track(url);
        item.pinned = pinned;
        // Updating changed here is what lets mergeFrom prefer this copy over an older one.
        item.changed = System.currentTimeMillis();
    }

    public synchronized void setStatus(String url, CacheStatus status)
    {
        // Whether the record existed is captured before track creates it, so a brand-new record
        // always reports its first status, even when that equals the default READY.
        boolean tracked = items.containsKey(url);
        CacheItem item = track(url);
        // Setting the same status again does nothing: no timestamp change and no callback.
        if (tracked && item.status==status) return;
        item.status = status;
        item.changed = System.currentTimeMillis();
        if (statusCallback!=null) statusCallback.onStatusChanged(url,status);
    }

    public synchronized void setProgress(String url, int size)
    {
        // Unlike the three-argument form, this never creates a record, so progress for an
        // untracked URL is dropped.
        CacheItem item = items.get(url);
        if (item!=null) item.size = size;
    }

    public synchronized void setProgress(String url, int size, CacheStatus status)
    {
        setStatus(url,status);
        // setStatus has just tracked the URL, and track never evicts the record it has just
        // created, so get finds it here.
        items.get(url).size = size;
    }

    /**
     * Carries over the changes made in other on items that both maps hold: the newer copy wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other)
    {
        // Only records present in both maps are touched; records that exist only in other are not
        // added, and none are removed.
        synchronized (other)
        {
        for (CacheItem item : items.values())
            {
            CacheItem theirs = other.items.get(item.url);
            // Ties go to other: if both changed at 1000, theirs is copied; if theirs changed at
            // 999, ours is kept.
            if (theirs!=null && theirs.changed>=item.changed)
                {
                item.status = theirs.status;
                item.pinned = theirs.pinned;
                item.size = theirs.size;
                item.tempPath = theirs.tempPath;
                item.changed = theirs.changed;
                }
            }
        }
    }

    /**
     * Returns the existing record, or appends a new one at the end of the insertion order;
     * creating a record is the only point where capacity is enforced.
     */
    private CacheItem track(String url)
    {
        CacheItem item = items.get(url);
        if (item==null)
        {
        item = new CacheItem(url);
        items.put(url,item);
        // drop the oldest unpinned items, never the one just tracked (the last)
        Iterator<CacheItem> it = items.values().iterator();
        // Example: capacity 2 holding A (unpinned) and B (pinned); tracking C makes three, so A is
        // removed and its file deleted, leaving B and C. If A were pinned too, nothing is removed
        // and the size stays 3.
        while (items.size()>capacity && it.hasNext())
            {
            CacheItem old = it.next();
            // Pinned records are skipped, and so is the final one the iterator returns, which is
            // the record just added.
            if (old.pinned || !it.hasNext()) continue;
            it.remove();
            File file = new File(getFilePath(old.url));
            // Records whose file was never written are removed without a listener call.
            if (file.exists())
                {
                boolean success = file.delete();
                if (listener!=null) listener.onFileDeleted(old.url,file.getPath(),success);
                }
            }
        }
        return item;
    }

    /**
     * The file format of AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater: a JSON array with
     * an object for each item.
     */
    synchronized void write(File file) throws IOException
    {
        JSONArray array = new JSONArray();
        try
        {
        // A null tempPath leaves its key out, because org.json removes a key whose value is null;
        // read copes with its absence through optString.
        for (CacheItem item : items.values())
            array.put(new JSONObject().put("url",item.url).put("status",item.status.name()).put("pinned",item.pinned)
                    .put("size",item.size).put("tempPath",item.tempPath).put("changed",item.changed));
        }
        catch (JSONException e) { throw new IOException(e); }
        FileOutputStream out = new FileOutputStream(file);
        // The whole array is written in one call, replacing any earlier contents of the file.
        try { out.write(array.toString().getBytes("UTF-8")); }
        finally { out.close(); }
    }

    static AudioCacheMap read(File file) throws IOException
    {
        // The buffer is sized from the file length, and readFully throws EOFException if fewer
        // bytes can be read.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try { in.readFully(data); }
        finally { in.close(); }
        // A loaded map gets the default capacity and neither a listener nor a status callback; a
        // caller that wants them sets them afterwards.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultSize(),null);
        try
        {
        JSONArray array = new JSONArray(new String(data,"UTF-8"));
        for (int i = 0; i<array.length(); i++)
            {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem(json.getString("url"));
            // An unknown status name makes valueOf throw IllegalArgumentException, which is
            // rethrown as IOException, so one bad record rejects the whole file.
            item.status = CacheStatus.valueOf(json.getString("status"));
            item.pinned = json.getBoolean("pinned");
            item.size = json.getInt("size");
            item.tempPath = json.optString("tempPath",null);
            item.changed = json.getLong("changed");
            // Records go straight into items rather than through track, so loading evicts nothing
            // and keeps every saved changed time, even past the capacity.
            map.items.put(item.url,item);
            }
        }
        catch (JSONException|IllegalArgumentException e) { throw new IOException(e); }
        return map;
    }
}
