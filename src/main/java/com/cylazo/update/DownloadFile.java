/*
 * Downloads one file over HTTP from the URL given at construction into the root of mounted
 * external storage. getServerFileSize connects, waits for the first data and returns the
 * Content-Length. startDownload streams the body to a file in 5 KB chunks and updates the size
 * counters, which another thread polls through the getters during the transfer. stopDownload,
 * called from another thread, sets a volatile flag and closes the shared connection and stream
 * fields. Results are CommonData codes, which mix RETURNCODE_ and HANDLER_MSG_ values.
 */
package com.cylazo.update;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadFile {
	private final boolean DEBUG = false;
	private final String TAG = "DownloadFile";

	private String m_szServerPath = null;
	private String m_szDevicePath = null;
	private String m_szServerUrl = null;

	/**
	 * Query string built once from the product number and server path, ending at "FILE_NM=" so
	 * that a file name can be appended.
	 */
	private String m_szServerParamBase = null;
	private String m_szServerParamUse = null;
	private String m_szProNum = null;
	private String m_szFileServerFullPath = null;

	/**
	 * Bytes written so far, and the total length. The total is -1 while unknown and is set to the
	 * written count once an unknown-length download ends.
	 */
	private int m_nCurSize = 0;
	private int m_nMaxSize = 0;

	/**
	 * Kept as fields rather than locals so that stopDownload can close them from another thread.
	 */
	private HttpURLConnection mHUC = null;
	private InputStream mIs = null;
	private FileOutputStream mOs = null;

	/**
	 * Volatile because stopDownload writes it on one thread while the download loop reads it on
	 * another.
	 */
	private volatile boolean mIsDownloadStop = false;

	/**
	 * Chunk size of 5 × 1024 = 5120 bytes per read.
	 */
	private static final int DOWNLOAD_MAX_SIZE = 5 * 1024;

	public DownloadFile(String serverurl, String serverpath, String devicepath,
                        String pronum, String fileURL) {

		m_szServerUrl = serverurl;
		m_szServerPath = serverpath;
		m_szFileServerFullPath = fileURL;

		// Null when external storage is not mounted; startDownload then returns the device-path
		// error code.
		m_szDevicePath = getExternalMemoryMoutedPath();
		m_szProNum = pronum;

		m_szServerParamBase = "?PRONUM=" + m_szProNum + "&PARAM1="
				+ "&mode=K" + "&FILE_URL=" + m_szServerPath + "&FILE_NM=";
	}

	/**
	 * Opens the file URL with a 7 s connect timeout and a 180 s read timeout, then reads until at
	 * least one byte or end of stream arrives before taking getContentLength. Returns 0 on any
	 * caught exception, and -1 when the header is absent.
	 */
	public int getServerFileSize(String filename) {

		URL fileUrl = null;
		int nFileSize = 0;

		HttpURLConnection HUC = null;
		InputStream is = null;

		m_szServerParamUse = m_szServerUrl + m_szServerParamBase
				+ CommonData.APKNAME;
		// Spaces are encoded, so "my app.apk" becomes "my%20app.apk".
		m_szServerParamUse = m_szServerParamUse.replaceAll(" ", "%20");

		try {
			fileUrl = new URL(m_szFileServerFullPath);

			HUC = ( HttpURLConnection ) fileUrl.openConnection();
			if (HUC != null) {
				HUC.setConnectTimeout(CommonData.DELAY_CONNECT_NETWORK);

				HUC.setReadTimeout(CommonData.DELAY_DOWNLOAD_NETWORK);
				HUC.connect();

				int nReadSize = 0;
				byte[] tempdata = new byte[3 * 1000];

				is = HUC.getInputStream();
				if (is != null) {
					// read returns 0 only when no bytes are available yet. Looping until it
					// returns a non-zero value means the response has begun.
					do {
						nReadSize = is.read(tempdata);
					} while (nReadSize == 0);

					nFileSize = HUC.getContentLength();
					is.close();
					is = null;
				}

				HUC.disconnect();
				HUC = null;
			}
		} catch (java.net.SocketTimeoutException e) {

			e.printStackTrace();

			if (HUC != null) {
				HUC.disconnect();
				HUC = null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			try
			{
				if (is != null) is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (HUC != null) {
				HUC.disconnect();
				HUC = null;
			}
			e.printStackTrace();
		}
		return nFileSize;
	}
	
	/**
	 * Resets all transfer state first, because one DownloadFile can be reused for a later
	 * download.
	 */
	public int startDownload(String filename)
	{
		URL fileUrl = null;
		int nReadSize = 0, ret= 0, nTotalSize = 0;
		byte[] tempdata = null;
		mIsDownloadStop = false;
		mHUC = null;
		mIs = null;
		mOs = null;
		m_nCurSize = 0;
		m_nMaxSize = 0;

		// Default result, kept when the response code is not HTTP 200.
		ret = CommonData.RETURNCODE_ERROR_SERVER_WRONG;
		// for none sdcard in DivicePath
		if (m_szDevicePath == null)
			return CommonData.HANDLER_MSG_DEVICE_PATH_ERROR;

		try
		{
			fileUrl = new URL(m_szFileServerFullPath);
			mHUC = (HttpURLConnection) fileUrl.openConnection();
			if(mHUC != null)
			{
				// Three minutes (180000 ms) for both the connect and read timeouts.
				mHUC.setConnectTimeout(3 * 60 * 1000);
				mHUC.setReadTimeout(3 * 60 * 1000);
				try {
					mHUC.connect();
				} catch (IOException ioe) {
					ioe.printStackTrace();
					return CommonData.RETURNCODE_ERROR_NETWORK_STATE;
				}
				
				if (mHUC == null ) {
					return CommonData.RETURNCODE_ERROR_NETWORK_STATE;
				}
				
				if (mHUC.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					if (mHUC == null ) {
						return CommonData.RETURNCODE_ERROR_NETWORK_STATE;
					}
					mIs = mHUC.getInputStream();
					if (mIs != null)
					{
						// The target is the storage root plus the name, for example "/mnt/x/" +
						// "app.apk". If the file cannot be created, FileNotFoundException is
						// thrown and caught below, which returns the network-state code.
						mOs = new FileOutputStream(m_szDevicePath
								+ filename);
						if (mOs == null)
						{	
							if (mIs == null ) {
								return CommonData.RETURNCODE_ERROR_NETWORK_STATE;
							}
							mIs.close();
							
							if (mHUC == null ) {
								return CommonData.RETURNCODE_ERROR_NETWORK_STATE;
							}
							mHUC.disconnect();
							return CommonData.HANDLER_MSG_DEVICE_PATH_ERROR;
						}

						nReadSize = 0;
						tempdata = new byte[DOWNLOAD_MAX_SIZE];
						// The first chunk is read before the length is queried. That chunk is then
						// written by the main loop below.
						do {
							
							if (mIs == null ) {
								return CommonData.RETURNCODE_ERROR_NETWORK_STATE;
							}
							
							nReadSize = mIs.read(tempdata, 0,
									DOWNLOAD_MAX_SIZE);
						} while (nReadSize == 0);
						nTotalSize = mHUC.getContentLength();
						m_nMaxSize = nTotalSize;

						// Each pass checks the stop flag, breaks on end of stream, writes the
						// chunk and counts it. For a length of 12000, reads of 5120, 5120 and 1760
						// leave 6880, 1760 and then 0 remaining, which ends the loop. With an
						// unknown length (-1), it runs until read returns -1.
						do {
							// Returns 0 on stop without closing anything here, because
							// stopDownload already closes the streams and connection.
							if (mIsDownloadStop)
								return 0;
							if (nReadSize < 0)
								break;
							if (nReadSize > 0){								
								
								if (mOs == null ) {
									return CommonData.RETURNCODE_ERROR_NETWORK_STATE;
								}
								
								mOs.write(tempdata, 0, nReadSize);
							}

							m_nCurSize += nReadSize;
							nTotalSize -= nReadSize;
							
							if (mIs == null ) {
								return CommonData.RETURNCODE_ERROR_NETWORK_STATE;
							}
							
							
							nReadSize = mIs
									.read(tempdata, 0, DOWNLOAD_MAX_SIZE);

						} while (nTotalSize > 0 || m_nMaxSize < 0);
						// For an unknown length, the final total is the number of bytes actually
						// written.
						if (m_nMaxSize < 0)
							m_nMaxSize = m_nCurSize;

						if (mOs == null ) {
							return CommonData.RETURNCODE_ERROR_NETWORK_STATE;
						}
						mOs.close();
						
						if (mIs == null ) {
							return CommonData.RETURNCODE_ERROR_NETWORK_STATE;
						}
						mIs.close();
						ret = CommonData.HANDLER_MSG_NOERROR;
					}
				}
				
				if (mHUC == null ) {
					return CommonData.RETURNCODE_ERROR_NETWORK_STATE;
				}
				
				mHUC.disconnect();
			}
			else {
				return CommonData.RETURNCODE_ERROR_SERVER_WRONG;
			}
		} catch (FileNotFoundException fe) {

			fe.printStackTrace();

			ret = CommonData.RETURNCODE_ERROR_NETWORK_STATE;
			try
			{
				if (mOs != null) mOs.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try
			{
				if (mIs != null) mIs.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			if (mHUC != null) {
				mHUC.disconnect();
				mHUC = null;
			}
		} catch (SocketTimeoutException se) {

			se.printStackTrace();

			try
			{
				if (mOs != null) mOs.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try
			{
				if (mIs != null) mIs.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			ret = CommonData.RETURNCODE_ERROR_NETWORK_STATE;
		
			if (mHUC != null) {
				mHUC.disconnect();
				mHUC = null;
			}
		} catch (MalformedURLException e) {

			e.printStackTrace();

			ret = CommonData.RETURNCODE_ERROR_NETWORK_STATE;
		
		} catch (IOException e) {

			e.printStackTrace();

			ret = CommonData.RETURNCODE_ERROR_NETWORK_STATE;

			try
			{
				if (mOs != null) mOs.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try
			{
				if (mIs != null) mIs.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try
			{
				if (mOs != null) mOs.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			if (mHUC != null) {
				mHUC.disconnect();
			}

		}

		return ret;
	}
	
	/**
	 * Sets the flag first so the loop returns at its next check, then closes the stream and
	 * connection to break a read that is blocked.
	 */
	public void stopDownload() {
		mIsDownloadStop = true;
		try
		{
			if (mIs != null) mIs.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try
		{
			if (mOs != null) mOs.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if (mHUC != null) {
			mHUC.disconnect();
		}
	}
	
	public int getMaxDownloadSize()
	{
		return m_nMaxSize;
	}
	
	
	public int getCurDownloadSize()
	{
		return m_nCurSize;
	}
	
	/**
	 * Compares free bytes with a fresh server size query, using strict greater-than. For example,
	 * 4000000 free against 3500000 returns true. A failed query gives 0 or -1, so any positive
	 * free space passes.
	 */
	public boolean checkFreeSpace(boolean bExternalStorage, String szDBFileName)
	{
		if(bExternalStorage)
		{
			if(StorageState.getExternalStorageFreeSize() > getServerFileSize(szDBFileName))
			{
				return true;
			}
		}
		else
		{
			if(StorageState.getInternalStorageFreeSize() > getServerFileSize(szDBFileName))
			{
				return true;
			}			
		}
		
		return false;
	}

	/**
	 * Returns the external storage root with a trailing slash, or null when storage is not
	 * mounted.
	 */
	public String getExternalMemoryMoutedPath() {
		String tmpString = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			tmpString = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		}

		String saveFilePath = null;
		if (tmpString != null) {
			saveFilePath = tmpString + "/";
		}

		return saveFilePath;
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0 : {
				}
				default : {
				}
			}
		}
	};
}
