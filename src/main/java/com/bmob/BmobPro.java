/*
 * Process-wide entry point that owns the cache configuration and a shared preferences helper, and
 * forwards cache queries and clearing to the configured disk cache. getInstance creates and starts
 * the single instance, and start builds a default configuration that initConfig may later replace.
 * initAppKey registers a handler class for each protocol command, and it opens a socket through
 * BmobProFile when any stored server setting is missing.
 */
package com.bmob;

import android.content.Context;
import android.text.TextUtils;

import util.SharedPrefs;

import handler.UploadHandler;
import handler.BusiDataHandler;
import handler.ShakeHandsOneHandler;
import handler.HandlerRegistry;
import handler.ShakeHandsTwoHandler;
import handler.AddressTrackerHandler;
import handler.DownloadHandler;

import java.io.File;
import java.text.DecimalFormat;

import db.FileRecordDb;

import protocol.Command;

public class BmobPro {
	private static volatile BmobPro instance = null;
	private static Object lock = new Object();
	private Context appContext;
	public BmobConfiguration configuration;
	public static SharedPrefs spUtil;
    public static String TAG = "BmobPro";
    /**
     * Double-checked locking on a volatile field: the instance is started before it is published,
     * so no other thread sees it before configuration and spUtil exist.
     */
    public static BmobPro getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                	BmobPro created = new BmobPro();
                	created.start(context);
                	instance = created;
                }
            }
        }
        return instance;
    }
    
    public void start(Context context) {
    	// spUtil is static, so the helper built here is shared by everyone reading BmobPro.spUtil.
    	spUtil = new SharedPrefs(context);
    	appContext = context;
    	 if(configuration == null){
        	configuration = new BmobConfiguration.Builder(appContext).build();
    	 }
    }
    
    public synchronized void initConfig(BmobConfiguration config) {
    	if (config == null) {
			throw new IllegalArgumentException(
					"BmobConfiguration can not be initialized with null");
		}
		configuration = config;
    }
    
    public void initAppKey(String applicationId){
    	
		HandlerRegistry.register(Command.ShakeHands_One,ShakeHandsOneHandler.class);
		HandlerRegistry.register(Command.ShakeHands_Two,ShakeHandsTwoHandler.class);
		HandlerRegistry.register(Command.UpLoad, UploadHandler.class);
		HandlerRegistry.register(Command.Download, DownloadHandler.class);
		HandlerRegistry.register(Command.Extra_Address_Tracker, AddressTrackerHandler.class);
		HandlerRegistry.register(Command.GetBusiData, BusiDataHandler.class);
		
		String fileLimit = spUtil.getValue("userFileLimit", ""); 
		String dns = spUtil.getValue("userDns", ""); 
		String scaleModels = spUtil.getValue("userScaleModels", ""); 
		// A connection is attempted when any one of the three stored values is empty; with a null
		// listener, a failed connect is reported to no one.
		if(TextUtils.isEmpty(fileLimit) 
				|| TextUtils.isEmpty(dns)
				|| TextUtils.isEmpty(scaleModels)){
			
			BmobProFile.getInstance(appContext).connectSocket(null);
        }
		
    }
    
    
    /**
	 * 得到当前缓存路径
	 */
	public String getCacheDir(){
		return configuration.disCache.getCacheDir();
	}
	
	/**
	 * 下载缓存路径
	 */
	public String getCacheDownloadDir(){
		return configuration.disCache.getCacheDownloadDir();
	}
	
	/**
	 * 得到缩略图的缓存路径
	 */
	public String getCacheThumbnailDir(){
		return configuration.disCache.getCacheThumbnailDir();
	}
	
	public File getThumbnail(String url){
		return configuration.disCache.getThumbnail(url);
	}
	
	/**
	 * 清理所有的缓存文件
	 */
	public void clearCache(){
		configuration.disCache.clearCache();
		// Both the files on disk and the upload/download records are cleared, so later fast-path
		// checks in BmobProFile find no earlier transfers.
		FileRecordDb.getInstance(appContext).clear();
	}
	
	/**
	 * 获取总共多少字节
	 */
	public long getCacheFileSize() {
		return configuration.disCache.getCacheFileSize();
	}

	/**
	 * 获取格式化的文件大小 例如 2k
	 */
	public String getCacheFormatSize() {
		
		long size = getCacheFileSize();
    	DecimalFormat df = new DecimalFormat( "#.00" );
    	String fileSize = "";
    	// Units step by 1024. For example, 1536 bytes is below 1048576, so it is shown as
    	// 1536/1024 formatted with #.00, giving 1.50K. A zero or negative size yields 0B.
    	if (size > 0) {
    		if(size < 1024)
            {
                fileSize = df.format((double) size) + "B";
            }
            else if(size < 1048576)
            {
                fileSize = df.format((double) size / 1024) + "K";
            }
            else if(size < 1073741824)
            {
                fileSize = df.format((double) size / 1048576) + "M";
            }
            else
            {
                fileSize = df.format((double) size / 1073741824) + "G";
            }
		}else {
			fileSize = "0B";
		}
		return fileSize;
		
	}
		
}
