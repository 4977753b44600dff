package com.cylazo.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * < Memory mapped file 생성 관리자 ><br/>
 */
public class MMFManager {
	private static MMFManager uniqueInstance = new MMFManager();
	List<MMF> mMMFList = new ArrayList<MMFManager.MMF>();
	private int mNextIndex = 0;
	
	private MMFManager() {}
	
	static public MMFManager instance() {
		return uniqueInstance;
	}
	
	public final static String TAG = "MMFManager"; 
	
	/**
	 * getMMFBuffer method<br/>
	 * memory mapped file size 지정
	 * @param filePath - 생성할 파일 path(없으면 자동생성)
	 * @param size - 생성할 파일 size
	 * @return MMF - memory mapped file instance
	 */
	public MMF getMMFBuffer(String filePath,int size){
		MMF mmf=null;
		
		if ( filePath != null ){
			File dir = new File(filePath);
			// filePath names a directory, and it is created here if it is absent.
			dir.mkdirs();
			// The name comes from a counter that deleteAll resets, so the third buffer after it is "m2.mmf".
			String mmfPath = filePath + "/" + "m" + mNextIndex++ + ".mmf"; 
			try {
				mmf = new MMF(mmfPath, size);
				mMMFList.add(mmf);
			}
			catch ( Exception e ){
				Log.e(TAG, "Memory-mapped file creation has failed.");
				e.printStackTrace();
			}
		}		
		return mmf;
	}
	
	/**
	 * MMF 삭제
	 * @param mmf Memory mapped file instance
	 */
	public void deleteMMFBuffer(MMF mmf) {
		mMMFList.remove(mmf);
		mmf.clear();
	}
	
	/**
	 * 등록된 MMF 모두 삭제
	 * 
	 */
	public void deleteAll() {
		for ( MMF mmf : mMMFList ) {
			mmf.clear(); // delete from disk.
		}
		mMMFList.clear();
		mNextIndex = 0;
	}
	
	public class MMF {
		File mFile; 
		FileChannel mFileChannel;
		ByteBuffer mBuffer;
		
		/**
		 * Memory mapped file 생성
		 * @param fileName - 생성할 파일 path
		 * @param size - 생성할 파일 size
		 * @throws Exception
		 */
		MMF(String fileName, int size)
		throws Exception {
			mFile = new File(fileName);
			// Delete the temporary file automatically when the VM shutdown.
			mFile.deleteOnExit();
			mFileChannel =  new RandomAccessFile(mFile, "rw").getChannel();
			// A READ_WRITE mapping grows the file to size bytes.
			try {
				mBuffer = mFileChannel.map(FileChannel.MapMode.READ_WRITE, 0, size);
			} catch (Exception e) {
				mFileChannel.close();
				throw e;
			}
		}
		
		public ByteBuffer getBuffer() {
			return mBuffer;
		}
		
		/**
		 * FileChannel close 후 File 삭제<br/>
		 * File에 접근하는 모든 thread 가 제거될때까지 대기.<br/>
		 * 이 함수 이후로 Memory mapped file을 사용하면 안됨.
		 */
		void clear() {
			try {
				mFileChannel.close();
				mFile.delete();
				// Polls every 20 ms until the file no longer exists.
				for ( ;mFile.isFile(); ) {
					// Wait for all threads to detach from memory-mapped file.
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}	
}
