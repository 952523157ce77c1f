package com.torrevex.cashewnut.sync;

import com.torrevex.cashewnut.util.Logger;

import org.json.JSONObject;

/**
 * Task that stores a file entry in the cache
 *
 */
final class FileTask
        implements Runnable {

    /**
     * Reference to Cache
     */
    final FileCache owner;
    /**
     * Temporary file Path
     */
    final String tempFilePath;
    /**
     * key of the cache entry
     */
    final String key;
    /**
     * Message body stored with the entry
     *
     */
    final JSONObject body;

    /**************************************************************************
     * constructor
     * @param owner FileCache
     * @param tempFilePath path of file
     * @param key key of this cache entry
     * @param body Json object holding the message body
     **************************************************************************/
    FileTask(FileCache owner, String tempFilePath, String key, JSONObject body) {
        this.owner = owner;
        this.tempFilePath = tempFilePath;
        this.key = key;
        this.body = body;
    }

    @Override
    public final void run() {
        Logger.log(FileCache.LOG_TAG + "tempFilePath " + tempFilePath);
        owner.setFile(key, body);
    }
}
