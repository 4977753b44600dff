package com.cylazo.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.format.Time;

import java.io.File;

/**
 * 각종 유틸리티 함수를 모아놓은 class<br/>
 */
public class MiscUtil {
    /**
     * local 파일 path에서 Uri object를 생성한다.<br>
     * @pre 파일 path
     * @post Uri object
     * 
     */
    static public Uri uriFromLocalPath(String filePath){
        Uri uri = null;
        File newFile = new File(filePath);
        if (newFile != null) {
            uri = Uri.fromFile(newFile);
        }
            
        return uri;
    } 
    
    /**
     * 중복되지 않는 임시파일을 생성하기 위한 파일 이름을 return한다.<br> 
     * 이름 앞에 파일 종류를 붙여주고,<br> 
     * 파일 이름 부분은 날짜시간 3자리를 조합해 고유의 이름을 만든다.<br>
     * @pre <파일 종류> , <파일 확장자 명><br> 
     * @post <종류>yyyymmddhhmmssxxx.<확장자명> 형태의 파일 이름을 반환<br>
     * 
     */
    static public String getTempFileName(String category, String fileExtension) {
        long currTimelong = System.currentTimeMillis();
        // Keeps the millisecond part, padded to three digits, so 1234567 ms gives "567".
        String msec = String.format("%03d", currTimelong % 1000);  
        // Fourteen digits precede the milliseconds. "kk" is the 24-hour clock, so a morning time
        // and an afternoon time give different digits.
        String currentTime = DateFormat.format("yyyyMMddkkmmss",currTimelong).toString();

        return category + currentTime + msec + "." + fileExtension;
    }

    /** get current time as msec
     * method로 현재 시간을 1970년 1월 1일 이후로 얼마만큼 지났는지 알 수 있다.<br/>
     * 시간 단위는 msec임.
     * @post 1970 이후로 지난 msec
     */
    static public long getCurrentTimeAsMsec() {
        Time curTime = new Time();
        curTime.setToNow();
        // false means daylight saving is taken into account.
        long timeAsMsec = curTime.toMillis(false /* ignoreDaylightSavings */);
        return timeAsMsec;
    }
    
    /**
     * path에 해당하는 파일이 존재하는지 알 수 있다.<br/>
     * @return 파일 존재 여부 (true - 해당 파일이 존재함, false - 해당 파일 없음)
     */
	static public boolean fileExists(Uri imageUri) {		
	    // The Uri's whole string form is used as the path, so the Uri must hold a bare file path.
	    File file = new File(imageUri.toString());
	    
	    return file.exists();
	}

    /**
     * path에 해당하는 파일을 삭제한다.
     */
    static public void deleteFile(Uri imageUri) {        
        File file = new File(imageUri.toString());
        
        file.delete();
    }
	
    /**
     * Uri String type을 resolve해서 File String type을 생성함.<br/>
     * @param cr ContentResolver object
     * @param uri Uri object
     * @return File String type
     * @pre cr(ContentResolver)와 uri(uri object)는 null값이 아니어야 한다.
     * @post File String type으로 된 path<br/>
     */
	static public String getFsImagePathFromMediaStorage(ContentResolver cr, Uri uri) {
		String fsPath = null;
		// Only the DATA column is asked for, and only the first row is read.
		Cursor c = cr.query ( uri, new String [] {MediaStore.MediaColumns.DATA}, null, null, null );
		
		// return null if input cursor is null or empty
		if ( c != null ){
			if ( c.moveToNext () ) {
				fsPath = c.getString (0);
			}
			c.close();
		}
		return fsPath;
	}

}
