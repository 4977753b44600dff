package com.cylazo.mobireader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.cylazo.imageviewer.ImageViewerActivity;
import com.cylazo.mobireader.contacts.ContactEditorActivity;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;

/**
 * Helpers class implements common utility methods.
 *
 */
public class MenuHelper implements Interfaces {

	/**
	 * Return to main menu screen
	 * @param activity  activity
	 * 			
	 */
	public static void returnToMainMenu(Activity activity){
		// FLAG_ACTIVITY_CLEAR_TOP makes an existing MainMenu_Pro in the task come to the front,
		// and the activities above it are finished. Without it, each call would stack another main
		// menu.
		Intent intent = new Intent(activity, MainMenu_Pro.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
	
	/**
	 * Launch camera preview. 
	 * The user can continue capture document or namecard image using internal_camera.
	 *
	 * @param activity  activity
	 * 			
	 */
	public static void startCameraPreview(Activity activity) {
		Intent intent = new Intent();
		// The component is named inside this app's own package, so the intent targets
		// CameraPreview directly rather than being resolved by action.
		intent.setClassName(activity.getPackageName(), CameraPreview.class.getName());
		activity.startActivity(intent);
	}
	

    /**
     * Launch camera preview. 
     * The user can continue capture document or namecard image using internal_camera.
     *
     * @param activity  activity
     *          
     */
	public static void startCameraPreviewForImage(Activity activity, int reqCode) {
	    SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
	    // The mode is written and committed before the camera is started, so CameraPreview finds
	    // the new value in the default preferences when it opens. commit() writes synchronously.
	    mPreferences.edit().putInt(MobiPref.KEY_RECOGNIZE_MODE, 50397187).commit();

	    Intent intent = new Intent();
        intent.setClassName(activity.getPackageName(), CameraPreview.class.getName());
        intent.putExtra("capture_mode", CameraPreview.MODE_CAPTURE_ACQUIRE);
        // The captured result returns to the caller's onActivityResult under reqCode.
        activity.startActivityForResult(intent, reqCode);
	}
	
	/**
	 * Launch MobiReader preferences screen
	 *
	 * @param activity   activity
	 * 			
	 */
	public static void startPreferences(Activity activity){
		/* start mobi preferences */
		Intent intent = new Intent(activity, MobiPref.class);
		// The request code is fixed, so the caller's onActivityResult must test for this exact
		// value.
		activity.startActivityForResult(intent, REQUEST_SETTING_CHANGE);		
	}

	/**
	 * Launch save business card as a contact screen
	 * @param activity  activity
	 * 			 
	 * @param path  path for saving contact
	 * 				
	 */
	public static void startContacts(Activity activity, String path){
		// Delegates with retry set to false.
		startContacts(activity, path, false);
	}
	
	/**
	 * Launch save business card as a contact screen with retry option. 
	 * If retry is <value>true</value>, the data will be cleared and recognized again.
	 *
	 * @param activity  activity
	 * 			
	 * @param path  path for saving contact
	 * 				
	 * @param retry <value>true</value> will retry the recognition of an image
	 * 			
	 * </br></br><b>Usage</b></br>
	 * @code MenuHelper.startContacts(this, "/sdcard/image.jpg", true);
	 */
	public static void startContacts(Activity activity, String path, boolean retry){
		Intent intent = new Intent();
		intent.setClassName(activity.getPackageName(), ContactEditorActivity.class.getName());
		intent.putExtra("path", path);
		intent.putExtra("extra_retry", retry);
		// startTextView uses the same request code, so a caller's onActivityResult sees the same
		// value from both screens.
		activity.startActivityForResult(intent, REQUEST_RESULT_SAVED);
	}
	 
	/**
	 * launch Image viewer for load one image
	 * 
	 * @param activity  activity
	 * 			
	 * @param imagePath  image path
	 * 			
	 */
	 public static void startImageViewer(Activity activity, String imagePath){
		 Intent intent = new Intent();
		 // A single path is wrapped in a one-element array so the viewer gets the same "paths"
		 // extra as the group overload. No "position" extra is sent here.
		 String[] paths = new String[1];
		 paths[0] = imagePath;
		 intent.setClassName(activity.getPackageName(), ImageViewerActivity.class.getName());
		 intent.putExtra("paths", paths);
		 activity.startActivity(intent);
	 }
	 
	 /**
	  * launch Image viewer  for cycle browsing in image group
	  * imagePath is image file's absolute string.
	  * 
	  * @param activity  activity
	  * 			
	  * @param imagePaths  string array of image files
	  * 				
	  * @param position Index of selected image
	  * 			
	  * </br></br><b>Usage</b></br>
	  * @code MenuHelper.startImageViewer(this, new String[]{"/sdcard/image.jpg", "/sdcard/image1.jpg"}, 1);
	  */
	 public static void startImageViewer(Activity activity, String[] imagePaths, int position){
		 // A request code of -1 selects plain startActivity, so no result comes back.
		 startImageViewer(activity, imagePaths, position, -1);
	 }
	 
	 /**
	  * launch Image viewer  for cycle browsing in image group
	  * imagePath is image file's absolute string.
	  * 
	  * @param activity  activity
	  * 			
	  * @param imagePaths  string array of image files
	  * 
	  * @param position Index of selected image
	  * 			
	  * @param requestCode request Code. -1 will launch this activity as method startActivity()
	  * 				
	  * </br></br><b>Usage</b></br>
	  * @code MenuHelper.startImageViewer(this, new String[]{"/sdcard/image.jpg", "/sdcard/image1.jpg"}, 1, 0x0001);
	  */
	 public static void startImageViewer(Activity activity, String[] imagePaths, int position, int requestCode){
		 Intent intent = new Intent();
		 intent.setClassName(activity.getPackageName(), ImageViewerActivity.class.getName());
		 intent.putExtra("paths", imagePaths);
		 intent.putExtra("position", position);
		 
		 // Any negative code starts the viewer without a result. Zero and above are passed to
		 // startActivityForResult.
		 if (requestCode < 0) {
		     activity.startActivity(intent);
		 } else {
		     activity.startActivityForResult(intent, requestCode);
		 }
	  }
	 
    /**
     * launch the capture review screen after taking picture using camera
     * 
     * @param activity activity
     * @param mode recognition mode {@value {@link Interfaces#DOCUMENT_MODE} or {@link Interfaces#BIZCARD_MODE}}
     * @param imgUri image file path URI
     * @throws IllegalArgumentException
     */
     public static void startCaptureReview(Activity activity,
             int mode,
             Uri imgUri) throws IllegalArgumentException {
         // check validation of parameter 
         if (mode != 0 && 1 != mode) {
             // Only modes 0 and 1 are accepted, and any other value throws before an intent is
             // built.
             throw new IllegalArgumentException("Illegal recognition mode is provided!");
         }
         // The null test comes first, so the short-circuit never calls getPath() on a null Uri. An
         // empty path is also rejected.
         if(null == imgUri || imgUri.getPath().length() == 0) {
             throw new IllegalArgumentException("Image path must not be null!");
         }

         Intent intent = new Intent();
         intent.setClassName(activity.getPackageName(), CaptureReviewActivity.class.getName());
         // The image travels as the intent's data, not as an extra.
         intent.setData(imgUri); 
         intent.putExtra("extra_rec_mode", mode);
         activity.startActivity(intent);
     }

	 /**
	 * Launch recognition screen without showing review screen - crop image.
	 * Cropping rectangle will be provided with recogArea parameter.
	 * Recognition mode can be either {@value {@link Interfaces#DOCUMENT_MODE} or {@link Interfaces#BIZCARD_MODE}}
	 * 
	 * @param activity  activity
	 * 			
	 * @param mode  recognition mode
	 * 				
	 * @param imgUri  image file path to be recognized
	 * 			
	 * @param recogArea  cropping rectangle
	 * 
	 * @throws IllegalArgumentException if <code>mode</code> is not allowed, <code>imgUri</code> is null.
	 */
	 public static void startRecognitionView(Activity activity,
			 int mode,
			 Uri imgUri,
			 Rect recogArea) throws IllegalArgumentException {
		 // Delegates with retry set to false.
		 startRecognitionView(activity, mode, imgUri, recogArea, false);
	 }
	 
	 /**
	 * Launch recognition screen without showing review screen - crop image.
	 * Cropping rectangle will be provided with recogArea parameter.
	 * Recognition mode can be either {@value {@link Interfaces#DOCUMENT_MODE} or {@link Interfaces#BIZCARD_MODE}}
	 * 
	 * @param activity  activity
	 * 			
	 * @param mode  recognition mode
	 * 				
	 * @param imgUri  image file path to be recognized
	 * 			
	 * @param recogArea  cropping rectangle
	 * 
	 * @param retry <value>true</value> will retry the recognition of an image
	 * 
	 * @throws IllegalArgumentException if <code>mode</code> is not allowed, <code>imgUri</code> is null.
	 */
	 public static void startRecognitionView(Activity activity,
			 int mode,
			 Uri imgUri,
			 Rect recogArea,
			 boolean retry) throws IllegalArgumentException {
         // Delegates with request code -1, which starts the screen without a result.
         startRecognitionView(activity, mode, imgUri, recogArea, retry, -1);
	 }

     /**
     * Launch recognition screen without showing review screen - crop image.
     * Cropping rectangle will be provided with recogArea parameter.
     * Recognition mode can be either {@value {@link Interfaces#DOCUMENT_MODE} or {@link Interfaces#BIZCARD_MODE}}
     * 
     * @param activity  activity
     *          
     * @param mode  recognition mode
     *              
     * @param imgUri  image file path to be recognized
     *          
     * @param recogArea  cropping rectangle
     * 
     * @param retry <value>true</value> will retry the recognition of an image
     * 
     * @param requestCode request Code. -1 will launch this activity as method startActivity()
     * 
     * @throws IllegalArgumentException if <code>mode</code> is not allowed, <code>imgUri</code> is null.
     */
     public static void startRecognitionView(Activity activity,
             int mode,
             Uri imgUri,
             Rect recogArea,
             boolean retry,
             int requestCode) throws IllegalArgumentException {
         // check validation of parameter 
         if (mode != 0 && 1 != mode) {
             throw new IllegalArgumentException("Illegal recognition mode is provided!");
         }
         // The null test comes first, so getPath() is never called on a null Uri.
         if(null == imgUri || imgUri.getPath().length() == 0) {
             throw new IllegalArgumentException("Image path must not be null!");
         }

         Intent intent = new Intent();
         intent.setClassName(activity.getPackageName(), RecognitionViewActivity.class.getName());
         intent.setData(imgUri); 
         intent.putExtra("extra_rec_mode", mode);
         // recogArea is not checked here. A null rectangle is put into the intent as it is.
         intent.putExtra("extra_crop_rect", recogArea);
         intent.putExtra("extra_retry", retry);
         
         // Codes of 0 and above expect a result, and -1 or lower use plain startActivity. This is
         // the same split as startImageViewer.
         if (requestCode > -1) {
             activity.startActivityForResult(intent, requestCode);
         } else {
             activity.startActivity(intent);
         }
	 }
 
	/**
	 * open recognition result using text editor
	 * 
	 * @param activity  activity
	 * 			
	 * @param text  recognition result
	 * 				
	 * @param imgUri if <code>null</code>, this parameter will be ignored.
	 * 				
	 */
	 public static void startTextView(Activity activity, 
			 String text,
			 String imgUri){
		 Intent intent = new Intent();
		 intent.setClassName(activity.getPackageName(), TextEditor.class.getName());
		 intent.putExtra("result", text);
		 // When imgUri is null the "imagePath" extra is left out entirely, so the editor sees it
		 // as absent rather than null.
		 if (imgUri != null) {
		     intent.putExtra("imagePath", imgUri);
		 }
		 // This uses the same fixed request code as startContacts.
		 activity.startActivityForResult(intent, REQUEST_RESULT_SAVED);
	 }
	 
	 public static void startTextView(Activity activity, 
			 String[] text,
			 String imgUri){
		 // It is not used.
	 }
	 
	 
		/**
		 * launch a translate view
		 * 
		 * @param activity  activity
		 * 			
		 * @param text  text for translation
		 * 				
		 */
	public static void startTranslateView(Activity activity, String text) {
		// The component is built from the application context, but the activity still starts it
		// within its own task.
		Intent intent = new Intent(activity.getApplicationContext(),
				TranslationActivity.class);
		intent.putExtra("results", text);
		activity.startActivity(intent);
	}	
	
	/**
     * command music service to pause
     * 
     * @param activity  activity
     *          
     * @param text  text for command
     *              
     */
    public static void commandMusicService(Activity activity, String text) {
        Intent appSwitch = new Intent("com.android.music.musicservicecommand");
        appSwitch.putExtra("command", "pause");
        activity.sendBroadcast(appSwitch);
    }  
	
    /**
     * Launch contact picker to choose contact information
     * 
     * @param activity  activity
     *          
     * @param requestCode  Request code for caller
     *              
     */
    public static void startContactPicker(Activity activity, int requestCode) {
       Intent intent = new Intent(Intent.ACTION_PICK,
               ContactsContract.Contacts.CONTENT_URI);
       // The chosen contact comes back as a data Uri in onActivityResult under requestCode.
       activity.startActivityForResult(intent, requestCode);
   } 
	
	/**
	 * send email using Intent.
	 * 
	 * @param activity  activity
	 * 			
	 * @param toAddress  e-mail address of recipient
	 * 				
	 */
	public static void sendEmailTo(Activity activity, String toAddress){
    	// A null address and an empty address both show the same toast and start nothing.
    	if(toAddress == null){
            MobiUtil.simpleToast(activity, R.string.c_err_empty_content);
    	}else{
    		if(toAddress.length() == 0){
                MobiUtil.simpleToast(activity, R.string.c_err_empty_content);
    		}else{
    		    Intent intent =  new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+toAddress));
                String chooseTitle = activity.getString(R.string.c_dlg_choose_email_msg);
                // The chooser makes the user pick a mail app every time, even when a default
                // handler is set.
                Intent chooseIntent = Intent.createChooser(intent, chooseTitle);
                activity.startActivity(chooseIntent);
    		}
    	}
    }
	
	/**
	 * send e-mail using Intent
	 * 
	 * @param activity  activity
	 * 			
	 * @param attachmentFilePath  attachment file path
	 * 				use "null" for no attachment
	 * 
	 * @param subject  e-mail subject
	 *					use "null" to output empty subject
	 * @param text  message text
	 * 					use "null" for empty text
	 * 				
	 */
	public static void sendEmail(Activity activity, String attachmentFilePath, String subject, String text) {
		Uri uriPath = null;
		
		if(attachmentFilePath != null ){
			if(attachmentFilePath.startsWith("file://")){//Stream.
				uriPath = Uri.parse(attachmentFilePath);			
			}else{								//file path
				uriPath = Uri.parse("file://"+attachmentFilePath);
			}
		}
		
    	// A null attachment path stays a null Uri, and the private overload then attaches no
    	// stream.
    	sendEmail(activity, uriPath, subject, text);
    }
    
    /**
     * Send e-mail including attachment
     * 
     * @param activity  activity
     * 					
     * @param attachmentUri Uri file for attachment
     * 					i.e.  file://sdcard/message.txt
     * 						  Uri.parse("file://sdcard/message.txt")
     * @param subject  subject of e-mail
     * 					use "null" for no subject
     * @param text  mail text body
     * 					use "null" for no text
     */
    private static void sendEmail(Activity activity, 
    		Uri attachmentUri,
    		String subject,
    		String text) {
    	
    	Intent email = new Intent(Intent.ACTION_SEND);
    	
    	// Each optional part is added only when non-null, so an absent subject or body sends no
    	// extra at all.
    	if(attachmentUri != null){
        	email.putExtra(Intent.EXTRA_STREAM,  attachmentUri);
    	}
    	
    	email.setType("plain/text");

    	if(subject != null){
    		email.putExtra(Intent.EXTRA_SUBJECT, subject);
    	}
    	if(text != null){
   			email.putExtra(Intent.EXTRA_TEXT, text);
    	}
    	String chooseTitle = activity.getString(R.string.c_dlg_choose_email_msg);
	    Intent chooseIntent = Intent.createChooser(email, chooseTitle);
	    activity.startActivity(chooseIntent);
    }
    
    /**
     * send MMS using Intent.
     * 
     * @param activity  activity
     * 			
     * @param text  message
     * 			
     */
    public static void sendMMS(Activity activity, String text){
    	// Only null is refused, and it is logged. An empty string still opens the messaging app
    	// with an empty body.
    	if(text != null){
    		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
        	intent.putExtra("sms_body", text);
           activity.startActivity(intent);
    	}else{
    		Log.e("MobiReader", "text is null");
    	}
    }
    
    /**
     * Performing an SMS or MMS send message, insert phone number and message.
     * @param phoneNumber recipient
     * @param content sms contents
     */
    public static void sendMMSTo(Activity activity, String phoneNumber, String content){
 	   // fromParts puts the number into the scheme-specific part, so the raw number is used
 	   // without manual escaping. The body is optional.
 	   Intent  sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phoneNumber, null));
       if(content != null){
    	   sendIntent.putExtra("sms_body", content);
       }
       activity.startActivity(sendIntent);
    }
    
    /**
     * call phone dialer
     * 
     * @param activity  activity
     *          
     * @param phoneNumber  phone number to be dialed
     *              
     */
    public static void callTo(Activity activity, String phoneNumber){
        // make Uri for phone call Intent
        Uri number = Uri.fromParts("tel", phoneNumber, null);
        // make phone dialing Intent
        Intent dial = new Intent(Intent.ACTION_CALL, number);
        // ACTION_CALL places the call directly instead of showing the dialer, which needs the
        // CALL_PHONE permission at runtime.
        activity.startActivity(dial);
   }
    
    /**
     * launch google docs zip view.
     * @param activity
     * @param zipfileTitle zip file title in google docs
     */
    public static void startDocsView(Activity activity, int zipfileTitle){
		Intent intent = new Intent(activity.getApplicationContext(), GDocsActivity.class);
		// The title is an int stored under "results", so the receiver must read that key as an
		// int.
		intent.putExtra("results", zipfileTitle);
		activity.startActivity(intent);
	}
	
	/**
	 * open recognition result using file
	 * 
	 * @param activity  activity
	 * 			
	 * @param fileUri  file uri to view
	 */
	 public static void startPDFViewer(Activity activity, Uri fileUri){
		 Uri path = fileUri;
		 
		 if(!fileUri.getPath().startsWith("file://")){	//'file://' restriction
			 path = Uri.parse("file://"+fileUri.getPath());
		 }
		 
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        
        try {
        	// If no PDF viewer is installed, ActivityNotFoundException is caught and a toast is
        	// shown instead of crashing.
        	activity.startActivity(Intent.createChooser(intent, "Select viewer"));

        } catch (ActivityNotFoundException e) {
        	MobiUtil.simpleToast(activity, "No viewer");
        }
	 }

    

    /**
     * Register to picture gallery through Intent.
     * @param activity
     * @param crop image is cropped if <value>true</value>
     * @param size cropped image size
     * @param requestCode identifier for request of an Intent
     */
    public static void launchGalleryImagePicker(Activity activity, boolean crop, Point size, int requestCode) {
        Intent intent0 = new Intent(Intent.ACTION_PICK, null);
        //image type        
        intent0.setType("image/*");
        
        if (crop) {
            // The crop extras request a 1:1 crop. Output size is sent only when size is non-null,
            // and return-data asks for the image in the result extras.
            intent0.putExtra("crop", "true");
            intent0.putExtra("aspectX", 1);
            intent0.putExtra("aspectY", 1);
            if (size != null) {
                intent0.putExtra("outputX", size.x);
                intent0.putExtra("outputY", size.y);
            }
            intent0.putExtra("noFaceDetection", false);
            intent0.putExtra("return-data", true);
        }
        
        activity.startActivityForResult(intent0, requestCode);
    }
    
    /**
     * Register to camera module through Intent
     * @param activity
     * @param crop image is cropped if <value>true</value>
     * @param requestCode identifier for request of an Intent
     */
    public static void launchCamera(Activity activity, boolean crop, Point size, int requestCode) {
        Intent intent0 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent0.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

        // Unlike the gallery picker, no "crop" flag is put here. Only the aspect, size and
        // return-data extras are added.
        if (crop) {
            intent0.putExtra("aspectX", 1);
            intent0.putExtra("aspectY", 1);
            if (size != null) {
                intent0.putExtra("outputX", size.x);
                intent0.putExtra("outputY", size.y);
            }
            intent0.putExtra("noFaceDetection", false);
            intent0.putExtra("return-data", true);
        }
        
        activity.startActivityForResult(intent0, requestCode);
        
    }
}
