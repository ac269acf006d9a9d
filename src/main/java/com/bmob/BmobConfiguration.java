/*
 * Holds the disk cache that the rest of the library reads its cache paths from, and is built
 * through the nested Builder. The Builder either uses a named subdirectory of the external cache
 * directory or, if none was set by the time build runs, falls back to a BmobCache subdirectory of
 * the app cache directory.
 */
package com.bmob;

import android.content.Context;

import com.bmob.utils.StorageUtils;

import java.io.File;

import cache.DiskCache;

public final class BmobConfiguration {

    public final DiskCache disCache;

    private BmobConfiguration(Builder builder) {
        disCache = builder.disCache;
    }

    /** 使用默认的cache路径 **/
    public static BmobConfiguration createDefault(Context context){
        return new Builder(context).build();
    }
    
    /**
     * 
     * <p>
     * Builder class for {@link BmobConfiguration}
     * 
     */
    public static class Builder {
        private Context appContext;
        
        private DiskCache disCache = null;

        public Builder(Context context) {
            // Keeps the application context rather than the caller's, so an Activity passed in is
            // not the context held for cache lookups.
            appContext = context.getApplicationContext();
        }

        /**
         * 自定义缓存路径
         * @param cacheBaseDir cache 的目录名
         */
        public Builder customExternalCacheDir(String cacheBaseDir){
        	  File baseCacheDir = StorageUtils.getExternalCacheDirectory(appContext);
        	  File cacheDir = new File(baseCacheDir, cacheBaseDir);
              if (!cacheDir.exists()) {
                  cacheDir.mkdir();
              }
              String path = cacheDir.getAbsolutePath();
              disCache = new DiskCache(new File(path));
              return this;
        }
        
        

        public BmobConfiguration build() {
            if (disCache == null){
                String cacheBaseDir = "BmobCache";
                File baseCacheDir = StorageUtils.getCacheDirectory(appContext, false);
                File cacheDir = new File(baseCacheDir, cacheBaseDir);
                // If the BmobCache folder can neither be found nor created, the cache falls back
                // to the base directory itself instead of failing.
                if (cacheDir.exists() || cacheDir.mkdir()) {
                    baseCacheDir = cacheDir;
                }
                String path = baseCacheDir.getAbsolutePath();
                disCache = new DiskCache(new File(path));
            }
            return new BmobConfiguration(this);
        }

        
    }

}
