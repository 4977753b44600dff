package com.cylazo.imageviewer;

import android.graphics.Bitmap;
import android.net.Uri;

import com.cylazo.mobireader.GalleryCoverFlowActivity;
import com.cylazo.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Keeps a sliding window of cached thumbnails and full images around a center index; each kind is
 * loaded on its own background thread from its own request queue.
 */
public class ImageLoadFacade 
{
	/** The delegate of loading thumbnail or full image
	 */
	public interface ImageLoadDelegate
	{
		public Bitmap loadThumbnail(Uri imagePath);
		public Bitmap loadFullImage(Uri imagePath);
	}
	
	/** Cache entry of an image.
	 */
	public class ImageToken
	{
		public final static int NOTHING = -1;
		public final static int THUMBNAIL = 1;
		public final static int FULLIMAGE = 0;
		
		private Integer mKey = null;
		private Uri mImageUri = null;
		private Bitmap mImage = null;
		private int mImageType = NOTHING;
		
		/**A new object containing options of image.
		 * @param key Index of the image.
		 * @param imageUri Path of the image.
		 * @param imageType Either FULLIMAGE or THUMBNAIL.
		 */
		public ImageToken(Integer key, Uri imageUri, int imageType)
		{
			mKey = key;
			mImageUri = imageUri;
			mImageType = imageType;
		}
		
		public Integer getKey()
		{
			return mKey;
		}
		
		protected Uri getImageUri()
		{
			return mImageUri;
		}
		
		public void setImage(Bitmap image)
		{
			mImage = image;
		}
		
		public Bitmap getImage()
		{
			return mImage;
		}
		
		public void setImageType(int imageType)
		{
			mImageType = imageType;
		}
		
		public int getImageType()
		{
			return mImageType;
		}
		
		/**
		 * Recycles the bitmap, so no caller may draw it after this. An already recycled bitmap is
		 * left as it is.
		 */
		public void reset()
		{
			if(mImage != null && !mImage.isRecycled())
			{
				mImage.recycle();
				mImage = null; //allow to be de-referenced at any moment for gc.
			}
		}
		
		/**
		 * Two tokens are equal when key and type match; the URI is ignored. The queues rely on
		 * this for contains and remove, so there is at most one request per index and type. Only
		 * compare with another ImageToken, since the cast is unchecked.
		 */
		public boolean equals(Object otherObj)
		{
			ImageToken otherToken = (ImageToken)otherObj;
			Integer key = getKey();
			Integer otherKey = otherToken.getKey();
			return (getImageType() == otherToken.getImageType()) && (key == null ? otherKey == null : key.equals(otherKey));
		}
	}
	
	public interface ImageLoadObserver
	{
		public void imageLoaded(ImageToken token);
	}
	
	private ArrayList<Uri> mImagePaths = new ArrayList<Uri>();
	private Map<Integer, ImageToken> mThumbnails = new TreeMap<Integer, ImageToken>();
	private Map<Integer, ImageToken> mFullImages = new TreeMap<Integer, ImageToken>();
	
	int mThumbnailCacheSize;
	int mFullImageCacheSize;
	int mHalfThumbnailCacheSize;
	int mHalfFullImageCacheSize;
	
	private boolean mCircularIndex = false;

	private BlockingQueue<ImageToken> mThumbnailQueue;
	Thread fetchThumbnailThread;
	private BlockingQueue<ImageToken> mFullImageQueue;
	Thread fetchFullImageThread;
	
	private final Object mSyncObj = new Object();
	
	int mCurrentCenterIdx;
	private ImageLoadDelegate mLoadDelegate = null;
	private ImageLoadObserver mImgLoadObserver;
	
	/**Cache with range slide window.
	 * @param obs The observer who wait for the finish of cache reads.
	 * @param loadDelegate The delegate implementation for loading thumbnail images
	 * and full images.
	 * @param imagePaths The items in cache. Items points at its image file paths.
	 * @param thumbnailCacheSize Thumbnails are load in this range of caches.
	 * @param fullImageCacheSize Actual images are load in this range of buffers.
	 * @param centerIdx The index of the item which will be loaded first.
	 * @param circular Whether the cache slides circularly or not.
	 */
	public ImageLoadFacade(ImageLoadObserver obs, ImageLoadDelegate loadDelegate,  
			String[] imagePaths, int thumbnailCacheSize, int fullImageCacheSize, int centerIdx, boolean circular)
	{
		mImgLoadObserver = obs;
		mLoadDelegate = loadDelegate;
		
		mCircularIndex = circular;
				
		for(int i=0;i<imagePaths.length;i++)
        {
        	mImagePaths.add(Uri.parse(imagePaths[i]));
        }
		
        mThumbnailCacheSize = thumbnailCacheSize;
        mFullImageCacheSize = fullImageCacheSize;
        // Half window, e.g. a size of 7 gives 3, so indexes center-3 through center+3 are kept. A
        // size of 6 also gives 3, which is still 7 indexes.
        mHalfThumbnailCacheSize = (int)Math.floor((double)(thumbnailCacheSize >> 1));
        mHalfFullImageCacheSize = (int)Math.floor((double)(fullImageCacheSize >> 1));


        // With a thumbnail size of 0 there is no thumbnail queue or thread, and later code checks
        // for null. The full image queue is always built, and ArrayBlockingQueue throws for a
        // capacity below 1, so fullImageCacheSize must be at least 1.
        if(mThumbnailCacheSize > 0)
        {
        	mThumbnailQueue = new ArrayBlockingQueue<ImageToken>(mThumbnailCacheSize);
        	fetchThumbnailThread = new Thread(new FetchRunnable(mThumbnailQueue, mThumbnails)); 
        }
        mFullImageQueue = new ArrayBlockingQueue<ImageToken>(mFullImageCacheSize);
		fetchFullImageThread = new Thread(new FetchRunnable(mFullImageQueue, mFullImages));

        mCurrentCenterIdx = centerIdx;

        //ensure center idx in range.
        if(mImagePaths.size() <= mCurrentCenterIdx)
        	mCurrentCenterIdx = mImagePaths.size() - 1;
        
        // Threads are started before the initial load, so the full image requests that load queues
        // are picked up at once.
        startFetch();
        
        loadInitialCaches();
	}

	/**
	 * Runs on the caller's thread. It loads the thumbnails in the window and the center full image
	 * synchronously, then queues the other full images in the window.
	 */
	private void loadInitialCaches()
	{
	    // fetch thumbnails first
        ImageToken token;
        Bitmap bm;
        
        int startPos = Math.max(0, mCurrentCenterIdx - mHalfThumbnailCacheSize);
        int endPos = Math.min(mImagePaths.size() - 1, mCurrentCenterIdx + mHalfThumbnailCacheSize);
        
        for(int i=startPos;i<=endPos;i++)
        {
	        bm = mLoadDelegate.loadThumbnail(mImagePaths.get(i)); 
	        if(bm != null)
	        {
	        	token = new ImageToken(i, mImagePaths.get(i), ImageToken.THUMBNAIL);
	        	token.setImage(bm);
	        	mThumbnails.put(i, token);
	        }
        }
        
        if(mCurrentCenterIdx >= 0 && mImagePaths.size() > mCurrentCenterIdx)
        {
        	//fetch full image for center one
	        bm = mLoadDelegate.loadFullImage(mImagePaths.get(mCurrentCenterIdx));
	        if(bm != null)
	        {
	        	token = new ImageToken(mCurrentCenterIdx, mImagePaths.get(mCurrentCenterIdx), ImageToken.FULLIMAGE);
	        	token.setImage(bm);
	        	mFullImages.put(mCurrentCenterIdx, token);
	        }

	        startPos = Math.max(0, mCurrentCenterIdx - mHalfFullImageCacheSize);
	        endPos = Math.min(mImagePaths.size() - 1, mCurrentCenterIdx + mHalfFullImageCacheSize);
        
	        //Request for full images
	        for(int i=startPos;i<=endPos;i++)
	        {
	        	if(i != mCurrentCenterIdx)
	        		requestFetch(Integer.valueOf(i), mImagePaths.get(i), ImageToken.FULLIMAGE);
	        }
        }
	}
		
	/**
	 * Recycles every bitmap before dropping the maps. Each map is locked while it is emptied, as
	 * the workers lock it when storing.
	 */
	public void clearCaches()
	{
		Set<Map.Entry<Integer, ImageToken>> allThumbnails = mThumbnails.entrySet();
		Set<Map.Entry<Integer, ImageToken>> allFullImages = mFullImages.entrySet();
		synchronized (mThumbnails) {
		for(Iterator<Map.Entry<Integer, ImageToken>> it = allThumbnails.iterator() ; it.hasNext();)
		{
			Map.Entry<Integer, ImageToken> entry = it.next();
			ImageToken token = entry.getValue();
			token.reset();
		}
		mThumbnails.clear();
		}
		
		synchronized (mFullImages) {
		for(Iterator<Map.Entry<Integer, ImageToken>> it = allFullImages.iterator() ; it.hasNext();)
		{
			Map.Entry<Integer, ImageToken> entry = it.next();
			ImageToken token = entry.getValue();
			token.reset();
		}
		mFullImages.clear();
		}
	}
	
	public void clearFullCacheExceptCenterImage()
	{
		synchronized (mFullImages) {
			for(Iterator<Integer> it = mFullImages.keySet().iterator(); it.hasNext();)
			{
				int pos = it.next(); 
				if( pos != this.getCurrentCenterPos())
				{
					ImageToken item_to_delete = mFullImages.get(pos);
					item_to_delete.reset();
					it.remove();
				}
			}
		}
	}
	
	
	/**
	 * A Thread can be started only once. After stopFetch ends a thread, start on it throws
	 * IllegalThreadStateException.
	 */
	public void startFetch()
	{
		if(fetchThumbnailThread != null)
		{
			if(!fetchThumbnailThread.isAlive())
	            fetchThumbnailThread.start();
		}
		
		if(!fetchFullImageThread.isAlive())
            fetchFullImageThread.start();
	}
	
	public void stopFetch()
	{
		if(fetchThumbnailThread != null)
            fetchThumbnailThread.interrupt();
		
		fetchFullImageThread.interrupt();
	}
	
	private class FetchRunnable implements Runnable
	{
		BlockingQueue<ImageToken> mPathQueue;
		Map<Integer, ImageToken> mDataStorage;
		
		public FetchRunnable(BlockingQueue<ImageToken> pathQueue, Map<Integer, ImageToken> dataStorage)
		{
			mPathQueue = pathQueue;
			mDataStorage = dataStorage;
		}
		
		/**
		 * The head is only peeked while loading, so removeImageFromQueue or dropOutrangeCaches can
		 * cancel it mid-load. Afterwards, remove tells whether the request is still wanted.
		 */
		public void run() 
		{
			ImageToken token;
			Bitmap bm = null;
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			
			try
			{
				while(true)
				{
					bm = null;
					while(!mPathQueue.isEmpty())
					{
						synchronized (mPathQueue) {
							token = mPathQueue.peek();
						}
						
						if( token != null)
						{
							Uri imageUri = token.getImageUri();
							bm = null;
	
							// While the interrupt flag is set nothing is loaded and bm stays null,
							// so the token is reset and not stored.
							if(ImageToken.THUMBNAIL == token.getImageType() && !GalleryCoverFlowActivity.isImgLoadInterrupted)
								bm = mLoadDelegate.loadThumbnail(imageUri);
							else if(!GalleryCoverFlowActivity.isImgLoadInterrupted)
								bm = mLoadDelegate.loadFullImage(imageUri);
	
							//if the token is still on queue then set the image
							synchronized (mPathQueue)
							{
								// A false result means the request was cancelled while loading,
								// and its bitmap is recycled instead of being stored.
								if(mPathQueue.remove(token))
								{
									token.setImage(bm);
									
									synchronized (mDataStorage) {
										//if the token is not on storage then add it to storage.
										if(!mDataStorage.containsKey(token.getKey()) && bm != null)
										{
											mDataStorage.put(token.getKey(), token);
											
											mImgLoadObserver.imageLoaded(token);
										}
										else
										{
											token.reset();										
										}
									}
								}
								else
								{
									if( bm != null)
									{
										Logger.d("Key was not found on queue dropping(" + token.getKey() + ", " + (ImageToken.THUMBNAIL == token.getImageType() ? "Thumb" : "Full") + ")");
										bm.recycle();
									}
								}
							}
						}
					}
					
					bm = null;
					//wait for new requests
					synchronized (mSyncObj)
					{
						// Wakes on notifyAll from requestFetch, or after 200 ms at the latest.
						mSyncObj.wait(200);
					}
				}
			}
			catch (InterruptedException e) 
			{
				//if an exception or interrupt happen, recycle bitmap and clear the queue.
				if(bm != null && !bm.isRecycled())
				{
					bm.recycle();
				}
				
				//clear the queue
				mPathQueue.clear();
				
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shares the lock on this with both slideImageWindow methods.
	 */
	public synchronized int getCurrentCenterPos()
	{
		return mCurrentCenterIdx;
	}
	
	public int getImageCount()
	{
		return mImagePaths.size();
	}
	
	public String[] getImagePathsClone()
	{
		String[] paths = new String[mImagePaths.size()];
		for(int i=0;i<paths.length;i++)
			paths[i] = mImagePaths.get(i).toString();
		return paths;
	}
	
	public Uri getImagePathAt(int pos)
	{
		return mImagePaths.get(pos);
	}
	
	public Uri getImagePathAtCenter()
	{
		return mImagePaths.get(mCurrentCenterIdx);
	}
	
	public ImageToken getCenterImage()
	{
		return getImageAt(mCurrentCenterIdx);
	}
	
	public ImageToken getNextImageOfCenter()
	{
		return getImageAt(mCurrentCenterIdx + 1);
	}
	
	public ImageToken getPrevImageOfCenter()
	{
		return getImageAt(mCurrentCenterIdx - 1);
	}
	
	/**
	 * Returns the full image if it is cached, otherwise the thumbnail, otherwise null, and queues
	 * the next missing kind. In circular mode only a one-step overshoot is meant: any position at
	 * or beyond size becomes 0, and any negative position becomes the last index.
	 */
	public ImageToken getImageAt(int position)
	{
		ImageToken token = null;
		
		if(mCircularIndex)
		{
			if(mImagePaths.size() > 1)
			{
				if(position >= mImagePaths.size())
					position = 0;
				if(position < 0)
					position = mImagePaths.size() - 1;
			}
		}
		
		if(position >= 0 && position < mImagePaths.size())
		{
			//first try to find full image
			synchronized (mFullImages) {
				token = mFullImages.get(position);
			}
			
			if(token == null)
			{
				//if no full image, try to find thumbnail
				synchronized (mThumbnails) {
					token = mThumbnails.get(position);
				}
				
				if(token == null && mThumbnailCacheSize > 0)
				{
					//no thumbnail yet, request it
					requestFetch(Integer.valueOf(position), mImagePaths.get(position), ImageToken.THUMBNAIL);
				}
				else
				{
					//thumbnail found or thumbnail cache disabled, request full image
					requestFetch(Integer.valueOf(position), mImagePaths.get(position), ImageToken.FULLIMAGE);
				}
			}
		}
		
		return token;
	}
	
	/** The image is still loading and going to set the image on the position in token, so remove it from load queue cause
	 * it's already removed from cache, suppose never to be relocated once deletion has made request.
	 * @param position Index of the image to remove from the queues.
	 */
	protected void removeImageFromQueue(int position)
	{
		if(mThumbnailQueue != null)
		{
			synchronized (mThumbnailQueue) {
				for (Iterator<ImageToken> it = mThumbnailQueue.iterator(); it.hasNext();) {
					ImageToken token = it.next();
					if(position == token.getKey())
					{
						it.remove();
						
						break;
					}
				}
			}
		}
		
		synchronized (mFullImageQueue) {
			for (Iterator<ImageToken> it = mFullImageQueue.iterator(); it.hasNext();) {
				ImageToken token = it.next();
				if(position == token.getKey())
				{
					it.remove();
					break;
				}
			}
		}
	}
	
	/**Removes the image at the position and reloads the caches.
	 * @param position Index of the image to remove.
	 * @return The path of the removed image.
	 */
	public Uri removeImageAt(int position)
	{
		// Indexes after position shift down by one, so cached keys no longer match. All caches are
		// cleared and reloaded rather than renumbered, and every queued request is dropped.
		Uri imgPath = mImagePaths.remove(position);
		if(mThumbnailQueue != null)
		{
			synchronized (mThumbnailQueue) {
				mThumbnailQueue.clear();
			}
		}
		synchronized (mFullImageQueue) {
			mFullImageQueue.clear();
		}
		
		clearCaches();

		//re-locate center
        mCurrentCenterIdx = Math.min(mCurrentCenterIdx, mImagePaths.size() - 1);//receding from right to left rather than from left to right
                
		mCurrentCenterIdx = Math.max(mCurrentCenterIdx, 0); //receding from left to right rather than from right to left
		
		if(mImagePaths.size() > 0)
			loadInitialCaches();
		
		return imgPath;
	}
	
	public void alternateImageAt(int position, Uri newImagePath)
	{
		// Pending requests for the old URI are cancelled first. A load already running for that
		// index finds its token gone and recycles the result.
		removeImageFromQueue(position);
		
		mImagePaths.set(position,  newImagePath);
		
		clearCaches();
		loadInitialCaches();
	}
	
	/**
	 * Jumps to any center. Out-of-range entries are dropped first, then every missing index in
	 * both windows is requested.
	 */
	public synchronized void slideImageWindow(int center)
	{
		mCurrentCenterIdx = center;
		
		int startPos = Math.max(0, mCurrentCenterIdx - mHalfThumbnailCacheSize);
		int endPos = Math.min(mImagePaths.size() - 1, mCurrentCenterIdx + mHalfThumbnailCacheSize);
		
		dropOutrangeCaches();
		
		//request fetch for missing thumbnails in range
        for(int i=startPos;i<=endPos;i++)
        {
        	if(mThumbnailCacheSize > 0 && !mThumbnails.containsKey(i))
        		requestFetch(Integer.valueOf(i), mImagePaths.get(i), ImageToken.THUMBNAIL);
        }
        

		startPos = Math.max(0, mCurrentCenterIdx - mHalfFullImageCacheSize);
		endPos = Math.min(mImagePaths.size() - 1, mCurrentCenterIdx + mHalfFullImageCacheSize);
		
		//request fetch for missing full images in range
        for(int i=startPos;i<=endPos;i++)
        {
        	if(!mFullImages.containsKey(i))
        		requestFetch(Integer.valueOf(i), mImagePaths.get(i), ImageToken.FULLIMAGE);
        }
	}
	
	/**Slides to the next cache.
	 * @param advanceToNext Whether advancing to next cache or backward to previous
	 */
	public synchronized void slideImageWindow(boolean advanceToNext)
	{
		//move the center
		mCurrentCenterIdx += advanceToNext ? 1 : -1;
		
        if(mCurrentCenterIdx == mImagePaths.size())
        {
        	mCurrentCenterIdx = mCircularIndex ? 0 : mImagePaths.size() - 1;
        }
        else if(mCurrentCenterIdx < 0)
        {
        	mCurrentCenterIdx = mCircularIndex ? mImagePaths.size() - 1 : 0;
        }
		
        if((!advanceToNext && mCurrentCenterIdx > 0) || (advanceToNext && mCurrentCenterIdx < (mImagePaths.size() - 1)))
        {
        	dropOutrangeCaches();
        	
        	int newBound;
        	
    		if(advanceToNext)
    		{
    			newBound = mCurrentCenterIdx + mHalfThumbnailCacheSize;
    			if(newBound - (mImagePaths.size() - 1) <= 0 && mThumbnailCacheSize > 0)
    				requestFetch(Integer.valueOf(newBound), mImagePaths.get(newBound), ImageToken.THUMBNAIL);
    		
    			newBound = mCurrentCenterIdx + mHalfFullImageCacheSize;
    			if(newBound - (mImagePaths.size() - 1) <= 0)
    				requestFetch(Integer.valueOf(newBound), mImagePaths.get(newBound), ImageToken.FULLIMAGE);
    		}
    		else //moving leftward
    		{
    			newBound = mCurrentCenterIdx - mHalfThumbnailCacheSize;
    			if(newBound >= 0 && mThumbnailCacheSize > 0)
    				requestFetch(Integer.valueOf(newBound), mImagePaths.get(newBound), ImageToken.THUMBNAIL);
    		
    			newBound = mCurrentCenterIdx - mHalfFullImageCacheSize;
    			if(newBound >= 0)
    				requestFetch(Integer.valueOf(newBound), mImagePaths.get(newBound), ImageToken.FULLIMAGE);
    		}
        }
	}
	
	/**
	 * Wraps one lap only, valid for idx in [-size, 2*size). E.g. with size 5, 6 gives 1 and -2
	 * gives 3.
	 */
	protected int getCircularIndex(int idx)
	{
		int circularIdx = idx;
		if(idx >= mImagePaths.size())
		{
			circularIdx = idx - mImagePaths.size();
		}
		else if(idx < 0)
		{
			circularIdx = mImagePaths.size() + idx;
		}
		
		return circularIdx;
	}
	
	/**
	 * Clamps to [0, size-1], so indexes past either end collapse onto the first or last index.
	 */
	protected int getNonCircularIndex(int idx)
	{
		return Math.max(Math.min(idx, 
				mImagePaths.size() - 1), 0);
	}
	
	/**
	 * Builds the set of indexes to keep for each kind, recycles cached bitmaps outside it, then
	 * prunes queued requests outside it.
	 */
	protected void dropOutrangeCaches() {
    	//drop outbound thumbnails

		int thumbLowerBound = mCurrentCenterIdx - mHalfThumbnailCacheSize;
		int thumbUpperBound = mCurrentCenterIdx + mHalfThumbnailCacheSize;
		
		Set<Integer> thumbnailIndexes = new TreeSet<Integer>();
		for(int i=thumbLowerBound;i<=thumbUpperBound;i++)
		{
			thumbnailIndexes.add(mCircularIndex ? getCircularIndex(i) : getNonCircularIndex(i));
		}
		
		//clear up loaded contents
    	Logger.d("Dropping outrange caches on buffer.");

    	int position;
		synchronized (mThumbnails) {
			for(Iterator<Integer> it = mThumbnails.keySet().iterator();it.hasNext();)
			{
				position = it.next();
				if(!thumbnailIndexes.contains(position))
				{
					ImageToken token_to_delete = mThumbnails.get(position);
					
					token_to_delete.reset();
					it.remove();
					
					Logger.d("Cache count : " + mThumbnails.size());
				}
			}
		}
	
		int fullLowerBound = mCurrentCenterIdx - mHalfFullImageCacheSize;
		int fullUpperBound = mCurrentCenterIdx + mHalfFullImageCacheSize;
		Set<Integer> fullImageIndexes = new TreeSet<Integer>();
		for(int i=fullLowerBound;i<=fullUpperBound;i++)
		{
			fullImageIndexes.add(mCircularIndex ? getCircularIndex(i) : getNonCircularIndex(i));
		}
		
		synchronized (mFullImages) {
			for(Iterator<Integer> it = mFullImages.keySet().iterator();it.hasNext();)
			{
				position = it.next();
				if(!fullImageIndexes.contains(position))
				{
					ImageToken item_to_delete = mFullImages.get(position);
					item_to_delete.reset();
					it.remove();
					
					Logger.d("Cache count : " + mFullImages.size());
				}
			}
		}
		
		//clean up queue
		ImageToken tokenOnQueue;
		if(mThumbnailQueue != null)
		{
			synchronized (mThumbnailQueue) {
				for(Iterator<ImageToken> it=mThumbnailQueue.iterator();it.hasNext();)
				{
					tokenOnQueue = it.next();
					position = tokenOnQueue.getKey();
					
					if(!thumbnailIndexes.contains(position))
					{
						it.remove();
					}
				}
			}
		}
		
		synchronized (mFullImageQueue) {
			for(Iterator<ImageToken> it=mFullImageQueue.iterator();it.hasNext();)
			{
				tokenOnQueue = it.next();
				position = tokenOnQueue.getKey();
				
				if(!fullImageIndexes.contains(position))
				{
					it.remove();
				}
			}
		}
	}
	
	/**
	 * The bounds are the unwrapped center plus or minus half. In circular mode a key also counts
	 * when it lies in the window one lap away.
	 */
	protected void requestFetch(Integer key, Uri imageUri, int imageType)
	{
		if( ImageToken.THUMBNAIL == imageType)
		{
			int thumbLowerBound = mCurrentCenterIdx - mHalfThumbnailCacheSize;
			int thumbUpperBound = mCurrentCenterIdx + mHalfThumbnailCacheSize;

			if (isInWindow(key, thumbLowerBound, thumbUpperBound))
				requestFetch(mThumbnailQueue, key, imageUri, imageType);
			else
				Logger.e("Image " + key + " is ignored ("
						+ thumbLowerBound + "," + thumbUpperBound + ")");
		}
		else
		{
			int fullLowerBound = mCurrentCenterIdx - mHalfFullImageCacheSize;
			int fullUpperBound = mCurrentCenterIdx + mHalfFullImageCacheSize;
			if (isInWindow(key, fullLowerBound, fullUpperBound))
				requestFetch(mFullImageQueue, key, imageUri, imageType);
			else
				Logger.e("Image " + key + " is ignored ("
						+ fullLowerBound + "," + fullUpperBound + ")");
		}
		
	}
	
	private boolean isInWindow(int key, int lower, int upper)
	{
		int size = mImagePaths.size();
		if(key >= lower && key <= upper)
			return true;
		return mCircularIndex && ((key + size >= lower && key + size <= upper)
				|| (key - size >= lower && key - size <= upper));
	}
	
	/**
	 * add throws IllegalStateException when the queue is at capacity. The catch drops the oldest
	 * request (the head) and retries, so newer requests win.
	 */
	protected void requestFetch(BlockingQueue<ImageToken> queue, Integer key, Uri imageUri, int imageType)
	{
		try
		{
			synchronized (queue)
			{
				ImageToken token = new ImageToken(key, imageUri, imageType);
				if(!queue.contains(token))
				{
					Logger.d("Adding request(" + key  + ", " + (imageType == ImageToken.THUMBNAIL ? "Thumb" : "Full") + ") on the queue.");
					queue.add(token);
					
					synchronized (mSyncObj)
					{
						mSyncObj.notifyAll();
					}
				}
			}
		}
		catch(IllegalStateException e)
		{
			synchronized (queue)
			{
				try
				{
					ImageToken head = queue.remove();
					Logger.d("Queue full. Deleting head(" + head.getKey() + ").");
				}
				catch(NoSuchElementException ex)
				{
					ex.printStackTrace();
				}
			}
			
			requestFetch(queue, key, imageUri, imageType);
		}
	}
}
