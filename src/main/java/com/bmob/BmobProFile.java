/*
 * Client for file transfers over a single shared WebSocket, covering uploads, batch uploads,
 * downloads, server-side thumbnails, local thumbnails and signed URLs. Public operations first
 * consult FileRecordDb to answer from earlier results. Otherwise they build or reuse a packet from
 * PacketFactory and write it to the static socket, connecting and handshaking first through
 * connectWithHandshake when that socket is missing or closed. A ResponseReader installed after
 * each write reads the replies. Results produced here reach listeners on the main looper through
 * the post helpers, and the static spUtil supplies the server address, size limit and scale
 * models.
 */
package com.bmob;

import static com.bmob.utils.Constants.ENCODING;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.bmob.btp.callback.BTPCommandListener;
import com.bmob.btp.callback.BaseListener;
import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.LocalThumbnailListener;
import com.bmob.btp.callback.ShakeHandListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadBatchListener;
import com.bmob.btp.callback.UploadListener;
import com.bmob.btp.file.BTPFileResponse;

import util.BmobUtil;
import util.SharedPrefs;

import helper.ScaleModelHelper;
import helper.FileHelper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import model.ScaleModel;

import packet.PacketFactory;
import packet.DataField;
import packet.DataStatus;

import protocol.StatusCode;
import protocol.SuffixUtil;

import network.SocketClient;
import network.AsyncSocket;
import network.WebSocket;

import callback.ConnectCallback;

import reader.ResponseReader;

import cache.ThumbnailTask;

import db.FileRecordDb;

/**
 * Instances built without start have no transport, context or preferences; getInstance always
 * calls start before handing one out.
 */
@TargetApi(9)
public class BmobProFile {

	private static volatile BmobProFile instance = null;
	private static Object lock = new Object();
	/**
	 * Global context.
	 */
	Context appContext;
	/**
	 * Global transport.
	 */
	PacketFactory transport;

	/**
	 * Shared socket.
	 */
	static WebSocket socket;

	/**
	 * Same double-checked locking as BmobPro: start runs before the volatile field is assigned.
	 */
	public static BmobProFile getInstance(Context context) {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					BmobProFile created = new BmobProFile();
					created.start(context);
					instance = created;
				}
			}
		}
		return instance;
	}

	public void start(Context context) {
		// Convenient objects.
		spUtil = new SharedPrefs(context);
		transport = PacketFactory.getInstance(context);
		appContext = context;
	}

	/**
	 * Socket connection.
	 * 
	 * @param listener
	 */
	public void connectSocket(final ShakeHandListener listener) {

		// The server address comes from preferences, with built-in defaults when the keys are
		// absent; a non-numeric stored port makes parseInt throw before any connect.
		String ip = spUtil.getValue("extra_ip", "file-server.example");
		String port = spUtil.getValue("extra_port", String.valueOf(20007));
		SocketClient.getInstance().connect(ip, Integer.parseInt(port), new ConnectCallback() {

			@Override
			public final void onConnectCompleted(final Exception e, final AsyncSocket s) {

				// On connect failure nothing is written and the listener, if any, gets the first handshake's error.
				if (e == null) {
					// 开始push第一种握手
					s.write((ByteBuffer) transport.buildHandshake(listener).getData());
					// 开始读
					s.setDataCallback(new ResponseReader(appContext, (WebSocket) s));
				} else if (listener != null) {
					listener.onOneHands(9015, e.toString());
				}
			}

		});
		

	}

	/**
	 * Returns synchronously, with a status set on the response only in some branches, while the
	 * outcome arrives later through the listener. A missing file posts SDK_ERROR_FILE_NOT_EXIST
	 * and returns the checkFile response unchanged.
	 */
	public BTPFileResponse upload(String filePath, UploadListener listener) {
		BTPFileResponse response = FileHelper.checkFile(filePath);
		if (!response.isExists()) {
			postError(listener,
					StatusCode.SDK_ERROR_FILE_NOT_EXIST.getValue(), filePath
							+ StatusCode
									.getMessage(StatusCode.SDK_ERROR_FILE_NOT_EXIST));
		} else {
			// 检查文件是否已经被上传过，如果上传过，则直接给出响应
			File file = new File(filePath);
			boolean isFastUpload = FileRecordDb.getInstance(
					appContext).isUploaded(filePath);
			long uploadedLength = FileRecordDb.getInstance(
					appContext).getUploadedLength(filePath);
			long fileSize = file.length();
			boolean isUploadTask = true;
			// A recorded upload only counts when its recorded length equals the current file
			// length. A file that changed size since then, e.g. 2048 recorded vs 4096 now, is
			// uploaded again.
			if (isFastUpload && uploadedLength == fileSize) {
				isUploadTask = false;
			}

			if (isUploadTask) {

				// An open shared socket is reused; otherwise a new one is connected and
				// handshaken, and the upload goes out only after the second handshake succeeds.
				if (socket != null && socket.isOpen()) {

					sendUpload(response, filePath, false, socket, listener);

				} else {

					connectWithHandshake(new BTPCommandListener() {

						@Override
						public void onSuccess(Object mWebSocket) {
							sendUpload(response, filePath, true, (WebSocket) mWebSocket, listener);
						}

						@Override
						public void onError(int resultCode, String data) {
							postError(listener, resultCode, data);
						}
					});
				}
			} else {// 文件已经存在，直接返回url
				String filename = FileRecordDb.getInstance(appContext).getUploadFileName(filePath);
				String url = FileRecordDb.getInstance(appContext).getUploadUrl(filePath);
				postUploadSuccess(listener, filename, url);
				// SDK_ERROR_FILE_UPLOADED marks the returned response as answered from the record,
				// even though the listener receives a success.
				response.setStatusCode(StatusCode.SDK_ERROR_FILE_UPLOADED
						.getValue());
			}
		}

		return response;
	}

	/**
	 * Checks the size limit, then writes the upload packet. hasNewSocket marks a socket fresh from
	 * connectWithHandshake, which becomes the shared socket and is written to whatever the packet
	 * status.
	 */
	private void sendUpload(BTPFileResponse response, String filePath,
			boolean hasNewSocket, WebSocket newSocket,
			UploadListener listener) {
		File file = new File(filePath);
		String fileLimit = spUtil.getValue("userFileLimit", "");
		// With no stored userFileLimit the limit stays 0, so any file with content exceeds it and
		// is refused while an empty file passes; a non-numeric stored value makes parseLong throw.
		long limit = 0;
		if (!TextUtils.isEmpty(fileLimit)) {
			limit = Long.parseLong(fileLimit);
		}
		if (file.length() > limit) {
			response.setStatusCode(StatusCode.SDK_ERROR_FILE_SIZE_LIMIT
					.getValue());
			postError(listener,
					StatusCode.SDK_ERROR_FILE_SIZE_LIMIT.getValue(), filePath
							+ StatusCode
									.getMessage(StatusCode.SDK_ERROR_FILE_SIZE_LIMIT));
		} else {

			// 缓存中是否已经存在
			DataField dataField = transport.getCachedUpload(filePath,
					file.length());

			// A cached packet for the same path and length is reused; only when none exists is a
			// new one built with this listener.
			if (dataField == null) {
				dataField = transport.buildUpload(filePath, listener);
			}

			Map<String, Object> hashMap = (Map<String, Object>) dataField
					.getData();
			int packetStatus = dataField.getStatus();
			ByteBuffer bb = (ByteBuffer) hashMap.get("packet");

			// 同步发送
			if (hasNewSocket) {// 已经存在新的socket
				socket = newSocket;
				socket.write(bb);
				// 再发送预文件上传命令
				socket.setDataCallback(new ResponseReader(appContext,
						socket));
			} else {
				// On the existing socket the packet is sent only when its status is 0 or ERROR.
				// Data_Making and Data_Done send nothing, so this call produces no listener
				// callback.
				if (packetStatus == 0
						|| packetStatus == DataStatus.ERROR) {
					socket.write(bb);
					// 发送预文件上传命令
					socket.setDataCallback(new ResponseReader(appContext,
							socket));

				} else if (packetStatus == DataStatus.Data_Making) {
					// 等待预文件上传

				} else if (packetStatus == DataStatus.Data_Done) {
					// http上传，此处待做
					// SDK暂不支持
				}
			}
		}
	}

	/**
	 * A null or empty array reports SDK_ERROR_FILE_NOT_EXIST directly on the calling thread,
	 * unlike single uploads, which post errors to the main looper.
	 */
	public void uploadBatch(final String[] filePaths,
			final UploadBatchListener listener) {
		if (filePaths != null && filePaths.length > 0) {
			List<String> urls = new ArrayList<String>();
			List<String> names = new ArrayList<String>();
			uploadNext(0, filePaths, names, urls, listener);
		} else {
			listener.onError(StatusCode.SDK_ERROR_FILE_NOT_EXIST
					.getValue(), "the filePaths "
					+ StatusCode
							.getMessage(StatusCode.SDK_ERROR_FILE_NOT_EXIST));
		}
	}

	/**
	 * Files go one at a time: the next upload starts only from the previous onSuccess, so an error
	 * stops the batch. isDone is true only for the last index.
	 */
	private void uploadNext(int currentIndex, final String[] filePaths, final List<String> names,
			final List<String> urls, final UploadBatchListener listener) {
		int length = filePaths.length;
		if (currentIndex + 1 < length) {
			uploadOne(false, length, currentIndex, filePaths, names,
					urls, listener);
		} else {
			uploadOne(true, length, currentIndex, filePaths, names,
					urls, listener);
		}

	}

	private void uploadOne(final boolean isDone, final int length,
			final int index, final String[] filePaths,
			final List<String> names, final List<String> urls,
			final UploadBatchListener listener) {

		upload(filePaths[index], new UploadListener() {

			@Override
			public void onSuccess(String filename, String url) {
				names.add(filename);
				urls.add(url);
				// The arrays are sized to the whole batch, so after the first of three files the
				// listener gets name and url arrays of length 3 with two trailing nulls. onSuccess
				// fires once per file, with isDone true on the last.
				listener.onSuccess(isDone,
						names.toArray(new String[length]),
						urls.toArray(new String[length]));
				if (!isDone) {
					uploadNext(index + 1, filePaths, names,
							urls, listener);
				}
			}

			@Override
			public void onProgress(int progress) {
				// The overall percent is (index+1)/length*100 truncated. For example, with 3 files
				// it is 33 during the first, 66 during the second and 100 during the last.
				listener.onProgress(index + 1, progress, length,
						index + 1 < length ? (int) (((double) (index + 1) / length) * 100)
								: 100);
			}

			@Override
			public void onError(int statuscode, String errormsg) {
				listener.onError(statuscode, errormsg);
			}
		});

	}

	/**
	 * Works like upload: it answers from FileRecordDb when possible and otherwise sends a cached
	 * or newly built download packet. The returned response gets a status only when the download
	 * is skipped.
	 */
	public BTPFileResponse download(String url, final DownloadListener listener) {
		// 缓存中是否已经存在

		BTPFileResponse response = new BTPFileResponse();

		boolean isDownloadTask = true;

		boolean isFastDownload = FileRecordDb.getInstance(appContext)
				.isDownloaded(url);
		int status = FileRecordDb.getInstance(appContext)
				.getDownloadStatus(url);
		String downloadPath = FileRecordDb
				.getInstance(appContext).getDownloadPath(url);

		// The transfer is skipped only when the record says downloaded, status is 1 and the
		// recorded file still exists.
		if (downloadPath != null && isFastDownload && status == 1) {
			File file = new File(downloadPath);
			if (file.exists()) {
				isDownloadTask = false;
			}
		}

		if (isDownloadTask) {
			DataField dataField = transport.getCachedDownload(url);

			if (dataField == null) {
				dataField = transport.buildDownload(url, listener);
			}

			Map<String, Object> hashMap = (Map<String, Object>) dataField
					.getData();
			int packetStatus = dataField.getStatus();

			final ByteBuffer bb = (ByteBuffer) hashMap.get("packet");

			if (socket != null && socket.isOpen()) {

				if (packetStatus == 0
						|| packetStatus == DataStatus.ERROR) {
					socket.write(bb);
					// 再发送下载文件命令
					socket.setDataCallback(new ResponseReader(appContext,
							socket));

				} else if (packetStatus == DataStatus.Data_Making) {
					// 等待预下载

				} else if (packetStatus == DataStatus.Data_Done) {
					// http下载，此处待做
					// SDK暂不支持
				}

			} else {

				// After a new handshake the packet is sent regardless of packetStatus, unlike the
				// open-socket branch.
				connectWithHandshake(new BTPCommandListener() {

					@Override
					public void onSuccess(Object mWebSocket) {
						// The freshly handshaken socket replaces the shared one before the write,
						// so later calls reuse it.
						socket = (WebSocket) mWebSocket;
						socket.write(bb);
						// 再发送预文件下载命令
						socket.setDataCallback(new ResponseReader(appContext,
								socket));
					}

					@Override
					public void onError(int resultCode, String data) {
						postError(listener, resultCode, data);
					}
				});

			}
		} else {
			// The recorded local path is passed to onSuccess in place of a file name.
			String filename = FileRecordDb
					.getInstance(appContext).getDownloadPath(url);
			response.setStatusCode(StatusCode.SDK_ERROR_FILE_DOWNLOADED
					.getValue());
			postDownloadSuccess(listener, filename);
		}
		return response;
	}

	/**
	 * The thumbnail packet is built before the scale mode is checked; sendThumbnailTask validates
	 * the mode against the stored scale models.
	 */
	public void submitThumnailTask(final String filePath, final int mode,final ThumbnailListener listener) {

        final DataField dataField = transport.buildThumbnail(filePath, mode, listener);
        Map<String, Object> hashMap = (Map<String, Object>) dataField.getData();
        final ByteBuffer bb = (ByteBuffer) hashMap.get("packet");

        if (socket != null && socket.isOpen()) {

            sendThumbnailTask(mode, socket,bb, listener);
        }else{
			
			connectWithHandshake(new BTPCommandListener() {
				
				@Override
				public void onSuccess(Object mWebSocket) {
					sendThumbnailTask(mode, (WebSocket) mWebSocket,bb, listener);
				}
				
				@Override
				public void onError(int resultCode, String data) {
					postError(listener, resultCode, data);
				
				}
			});
			

		}
    }

	
	
	/**
	 * Stored scale models are parsed from preferences into a map keyed by mode. An empty map
	 * reports SCALE_MODE_NULL and an unknown mode reports SCALE_MODE_NOT_EXIST. Only a known mode
	 * sends the packet, and that makes newSocket the shared socket.
	 */
	private void sendThumbnailTask(int scaleMode,WebSocket newSocket,ByteBuffer bb,ThumbnailListener listener){
		String scaleModels = spUtil.getValue("userScaleModels", "");
		Map<Integer, ScaleModel> scaleModelMap = ScaleModelHelper.toMap(ScaleModelHelper.parse(scaleModels));
		if (scaleModelMap != null && scaleModelMap.size() > 0) {
			if (scaleModelMap.containsKey(scaleMode)) {
				// 发送上传图片任务的命令
				socket = newSocket;
				socket.write(bb);
				// 再发送上传图片任务的命令
				socket.setDataCallback(new ResponseReader(appContext,
						socket));
				return;
			} else {
				postError(listener,
						StatusCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST
								.getValue(),
						StatusCode.getMessage(StatusCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST));
				return;
			}
		} else {
			postError(listener,
					StatusCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL.getValue(),
					StatusCode.getMessage(StatusCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL));
			return;
		}
	}
	
	/**
	 * Produces a thumbnail on the device using a scale mode from the stored models. A missing
	 * file, or an unsupported suffix (an unrecognised suffix counts as 0), is reported as an error
	 * before anything else runs.
	 */
	public void getLocalThumbnail(String url, final int scaleMode,
			final LocalThumbnailListener listener) {

		BTPFileResponse mFile = FileHelper.checkFile(url);

		if (!mFile.isExists()) {
			postError(listener,
					StatusCode.SDK_ERROR_FILE_NOT_EXIST.getValue(), url
							+ StatusCode
									.getMessage(StatusCode.SDK_ERROR_FILE_NOT_EXIST));
		} else {
			SuffixUtil.Suffix suffix = SuffixUtil.getSuffix(url);
			int fileSuffix;
			if (suffix == null) {
				fileSuffix = 0;
			} else {
				fileSuffix = suffix.value;
			}
			if (!SuffixUtil.isThumbnailSupported(fileSuffix)) {
				postError(
						listener,
						StatusCode.SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT
								.getValue(),
						StatusCode.getMessage(StatusCode.SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT));
				return;
			}
			// Opens a connection with no listener before the scale-mode lookup; its outcome is not
			// awaited and does not change what this call does.
			connectSocket(null);

			String scaleModels = spUtil.getValue("userScaleModels", "");

			Map<Integer, ScaleModel> scaleModelMap = ScaleModelHelper.toMap(ScaleModelHelper.parse(scaleModels));
			if (scaleModelMap != null && scaleModelMap.size() > 0) {
				if (scaleModelMap.containsKey(scaleMode)) {
					ScaleModel scaleParams = scaleModelMap.get(scaleMode);
					// 拼接一个生成规则的名称

					String thumbnailName = ScaleModelHelper.getThumbnailName(url, scaleMode, scaleParams.getWidth(), scaleParams.getHeight());
					// The thumbnail name is derived from url, mode, width and height, so a file
					// already cached under that name is returned directly without starting a task.
					File file = BmobPro.getInstance(appContext).getThumbnail(thumbnailName);
					if(file.exists()){
						postThumbnailSuccess(listener, file.getAbsolutePath());
						return;
					}
					
					ThumbnailTask.create(url,
							listener).setParams(true, scaleMode, scaleParams.getWidth(), scaleParams.getHeight()).start(appContext,
									thumbnailName);
				} else {
					postError(listener,
							StatusCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST
									.getValue(),
							StatusCode.getMessage(StatusCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST));
				}
			} else {
				postError(listener,
						StatusCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL.getValue(),
						StatusCode.getMessage(StatusCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL));
			}
		}
	}

	/**
	 * 自定义图片高度和宽度去生成缩略图
	 */
	public void getLocalThumbnail(String url, int cutMode, int width,
			int height, final LocalThumbnailListener listener) {
		// Unlike the scale-mode variant, this skips the existence, suffix and scale-mode checks
		// and the cache lookup, and always starts a ThumbnailTask.
		String thumbnailName = ScaleModelHelper.getThumbnailName(url, cutMode, width, height);
		ThumbnailTask.create(url,
				listener).setParams(false, cutMode, width, height).start(appContext,
						thumbnailName);
	}


	/**
	 * Turns handshake callbacks into a success/error listener. A first-handshake callback is
	 * always treated as an error, and a second one succeeds only with StatusCode.Success.
	 */
	private void connectWithHandshake(final BTPCommandListener listener) {
		this.connectSocket(new ShakeHandListener() {

			@Override
			public void onOneHands(int statusCode, String response) {
				listener.onError(statusCode, response);
			}

			@Override
			public void onTwoHands(WebSocket mWebSocket, int statusCode,
					String response) {
				if (statusCode == StatusCode.Success.getValue()) {
					listener.onSuccess(mWebSocket);
				} else {
					// After a failed second handshake the stored address is dropped, so the next
					// connectSocket falls back to its defaults.
					spUtil.remove("extra_ip");
					spUtil.remove("extra_port");
					listener.onError(statusCode, response);
				}

			}

		});

	}

	public void postResponse(Runnable runnable) {
		// Creates a new Handler on the main looper for each call, so every listener callback
		// routed through the post helpers runs on the UI thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(runnable);
	}

	public void postError(final BaseListener listener, final int statusCode,
			final String errormsg) {
		postResponse(new Runnable() {

			@Override
			public void run() {
				// Null listeners are allowed: the runnable is still posted and does nothing.
				if (listener != null) {
					listener.onError(statusCode, errormsg);
				}
			}
		});
	}

	public void postUploadSuccess(final UploadListener listener,
			final String filename, final String url) {

		postResponse(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					// Progress 100 is reported before onSuccess, so progress completes before the
					// result handler runs.
					listener.onProgress(100);
					listener.onSuccess(filename, url);
				}
			}
		});
	}

	public void postDownloadSuccess(final DownloadListener listener,
			final String filename) {
		postResponse(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					// Here onSuccess comes before the final onProgress, the reverse of the upload
					// order.
					listener.onSuccess(filename);
					listener.onProgress(filename, 100);
				}
			}
		});
	}

	public void postThumbnailSuccess(final LocalThumbnailListener listener,
			final String thumbnailAbsoluteFilePath) {
		postResponse(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					listener.onSuccess(thumbnailAbsoluteFilePath);
				}
			}
		});
	}
	
	  /**
     * 外链时生成带签名的URL
     *
     * @param domain           空间名
     * @param baseUrl          待签名文件URL
     * @param originStyle      原图样式
     * @param expires          有效时长
     * @return 签名后的URL
     */
    public static String signURL(String domain, String baseUrl, String originStyle,
                                 long expires, String bmobKey) {
        // Any exception, including a failure wrapped by hmacSha1, is printed and leaves the result
        // as an empty string.
        String finalUrl = "";
        try {
            String style = "";
            long deadline = BmobUtil.getTimeStamp() + expires;

            // Without a key the URL only gets the style appended. With a key, /domain is signed
            // with HMAC-SHA1 and the deadline is appended as e.
            if (TextUtils.isEmpty(bmobKey)) {
                String token = "?t=2&a=" + originStyle;
                finalUrl = baseUrl + token;

            } else {
            	// style is always empty, so the signed string is just / followed by domain;
            	// baseUrl, originStyle and the deadline are not part of the signature.
            	String file = "/" + domain + style;
            	String token = "?t=2&a=" + originStyle + "&e=" + deadline;
                byte[] digest = hmacSha1(file, bmobKey);
                String encodedSign = new String(Base64.encode(digest, Base64.NO_WRAP),
                		ENCODING).replace("+", "-").replace("/", "_");
                finalUrl = baseUrl + token + "&token=" + encodedSign;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finalUrl;
    }

    /**
     * Hmac-SHA1加密算法
     *
     * @param data need encode
     * @param key secret key
     * @return signature
     */
    private static byte[] hmacSha1(String data, String key) {
        // Checked exceptions from encoding or the Mac are rethrown unchecked, and signURL catches
        // them.
        try {
            byte[] keyBytes = key.getBytes(ENCODING);
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            return mac.doFinal(data.getBytes(ENCODING));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

	/**
	 * Static and shared by every instance; each start replaces it, and BmobPro keeps its own
	 * separate static helper.
	 */
	public static SharedPrefs spUtil;

}
