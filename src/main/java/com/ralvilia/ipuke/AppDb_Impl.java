/*
 * Lazily builds one DAO of each kind per database instance, using double-checked locking so
 * concurrent callers share the same object.
 */
package com.ralvilia.ipuke;

import io.app.common.data.local.db.dao.CacheDao;
import io.app.common.data.local.db.dao.CacheDao_Impl;
import io.app.common.data.local.db.dao.OpenHelperDao;
import io.app.common.data.local.db.dao.OpenHelperDao_Impl;

public final class AppDb_Impl extends AppDb {
    /**
     * Volatile lets the unlocked null check see a DAO fully published by another thread.
     */
    public volatile OpenHelperDao openHelperDao;
    public volatile CacheDao cacheDao;

    @Override
    public OpenHelperDao getOpenHelperDao() {
        if (openHelperDao != null) {
            return openHelperDao;
        }
        synchronized(this) {
            // Rechecked under the lock, since another thread may have created it after the first
            // check.
            if(openHelperDao == null) {
                openHelperDao = new OpenHelperDao_Impl(this);
            }
            return openHelperDao;
        }
    }

    @Override
    public CacheDao getCacheDao() {
        if (cacheDao != null) {
            return cacheDao;
        }
        synchronized(this) {
            // The same recheck keeps a racing caller from building a second instance.
            if(cacheDao == null) {
                cacheDao = new CacheDao_Impl(this);
            }
            return cacheDao;
        }
    }
}
