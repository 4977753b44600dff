package com.cylazo.imageviewer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.cylazo.imageviewer.ImageLoadFacade.ImageLoadDelegate;
import com.cylazo.imageviewer.ImageLoadFacade.ImageToken;
import com.cylazo.mobireader.RecogAbleActivity;
import com.cylazo.mobireader.StockDialogFactory;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;
import com.cylazo.util.Logger;

import java.io.File;

/**
 * 이미지 뷰어 액티비티. RecogAbleActivity 클래스로 부터 상속 받는다.
 * 
 */
public class ImageViewerActivity extends RecogAbleActivity 
	implements ImageLoadDelegate, ImageLoadFacade.ImageLoadObserver, TouchableImageView.ImageViewResolver,
	View.OnClickListener {

	
	private static final int ANIMATION_DURATION = 250; // 에니메이션 애니메이션 시간(msec)
	
	public static final int THUMBNAIL_CACHE_SIZE = 7; // 썸네일 캐쉬 크기	
	public static final int FULLIMAGE_CACHE_SIZE = 3; // 캐쉬될 풀이미지 개수
	private static final int PREV = 0;
	private static final int NEXT = 1;
	
	// 전달 파라미터 키 값들
	public static final String KEY_PATHS = "paths"; // 이미지가 놓여 있는 경로들
	public static final String KEY_POSITION = "position"; // 현재 이미지 인덱스 번호
	public static final String KEY_SHOW_MENU = "show_options"; // 메뉴 표시 여부를 나타낸다.
	
	// 핸들러 메시지 목록
	private static final int MSG_SWITCHER_SHOW_NEXT = 0;
	private static final int MSG_SWITCHER_INIT_VIEW = 1;
	private static final int MSG_IMAGE_ARRIVED = 2;

	
	boolean mIsExtraDataLoaded = false;
	boolean mShowOptionsMenu = false;
	
	protected ImageLoadFacade mImgFetcher;
	protected ImageLoader mThumbnailLoader;
	protected ImageLoader mFullImageLoader;
	
	ViewSwitcher mSwitcher;
	
	View mBtnZoomin;
	View mBtnZoomout;
	
	public TextView mPageBox;

	/**
	 * Intent 로 부터 필요한 데이터들을 읽은 후 초기화 한다.
	 */
	void loadExtraDataFromIntent() {
		Bundle extras = getIntent().getExtras();
		
		// Runs once, and only when the intent has extras. KEY_POSITION defaults to 0. The loaders
		// are created first because the facade works through this delegate.
		if(false == mIsExtraDataLoaded &&
			null != extras) {
			
			preloadImageLoader();
			mImgFetcher = new ImageLoadFacade(
					this,
					this, 
					getIntent().getStringArrayExtra(KEY_PATHS), 
					THUMBNAIL_CACHE_SIZE, 
					FULLIMAGE_CACHE_SIZE, 
					getIntent().getIntExtra(KEY_POSITION, 0),
					false); 

			mShowOptionsMenu = extras.getBoolean(KEY_SHOW_MENU);
			mIsExtraDataLoaded = true;			
		}
	}

	/**
	 * 썸네일 로더와 풀이미지 로더를 준비한다.
	 */
	private void preloadImageLoader() {
		mThumbnailLoader = ImageLoaderFactory.getImageLoadMethod(ImageLoaderFactory.MethodType.LOCAL_THUMBNAIL, this);
		mFullImageLoader = ImageLoaderFactory.getImageLoadMethod(ImageLoaderFactory.MethodType.LOCAL_FULLIMAGE, this);
		// 풀이미지의 최대 크기를 제한한다.
		mFullImageLoader.imageSizeLimit().setMaximumLimit(new Point(1600, 1200));
	}

	// 메시지 처리 핸들러들
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// View Switcher 가 안정될 때까지 대기후 첫화면을 셋팅한다.
			case MSG_SWITCHER_INIT_VIEW:
				mViewSwitcherStabilizer.interrupt();  
				initializeImageViews();
				break;
				
			// View Switcher 가 불안정할 경우, 다음 뷰로 전환한다.
			case MSG_SWITCHER_SHOW_NEXT:
				mSwitcher.showNext();
				break;
				
			// 로딩되어 있는 이미지만 화면에 출력한다.
			case MSG_IMAGE_ARRIVED:
				ImageToken token = (ImageToken)msg.obj;				
				// Only an image whose key matches the current center position is shown. Images
				// that arrive late for a position already swiped away are not drawn.
				if( null != mImgFetcher && mImgFetcher.getCurrentCenterPos() == token.getKey() ) {
					Logger.d("Updating image");
					getCurrentView().setImageBitmapResetBase(token.getImage(), false);
				}
				break;
			}
		}
		
	};
	
	// 화면 전환 시 View Switcher 가 준비되기를 기다리기 위한 스레드
	// 이 스레드는 MSG_SWITCHER_SHOW_NEXT 을 전달하거나, MSG_SWITCHER_INIT_VIEW 을 전달한다.
	Thread mViewSwitcherStabilizer = new Thread(new Runnable() {
		// Runs off the UI thread. It only reads view widths and posts messages, and leaves all
		// view changes to mHandler.
		public void run() {
			while(true) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
				
				// Until the current view has been laid out with a positive width, keep polling
				// every 100 ms and send nothing.
				if(0 >= getCurrentView().getWidth()) {
					continue;
				}
				
				// Once both children of the switcher have a width, the first image can be set.
				// This thread then sends MSG_SWITCHER_INIT_VIEW once and ends.
				if(0 != getNextView().getWidth()) {
					mHandler.sendEmptyMessage(MSG_SWITCHER_INIT_VIEW);
					return;
				}
				
				// The next child has not been laid out yet, so ask the UI thread to flip the
				// switcher. That lets the other child get measured on a later poll.
				mHandler.sendEmptyMessage(MSG_SWITCHER_SHOW_NEXT);
				continue;
			}
		}
	}); 
	
	/**
	 *  모바일 리더에 맞춰 수정된 터치 이벤트 리스너
	 */
	OnTouchListener mOnTouchListener = new OnTouchListener() {
		
		// ====================================================================	
		// 스크롤 및 확대 기능을 위해 사용되는 타입 정의 및 데이터들 		
		
		// 스크롤 및 확대 기능을 수행하는 함수 및 변수들 
		public  static final int NOTHING  = -1;
		public static final int MOVING = 0;
		public static final int PINCH = 1;
		private int mState = NOTHING; // 현재 상태
		
		private PointF mMovedOffset = new PointF(); // 스크롤 오프셋
		private PointF mPrevPoint = new PointF(); // 이전 터치좌표
		private RectF mEdgeInfo = new RectF(); // 이미지가 처해져 있는 위치
		private final float CHANGE_IMAGE_THRESHOLD = 160.0f; // 이미지 교체를 위한 임계치(px단위)
		
		// 스크롤 및 확대 기능을 수행하는 함수 및 변수들 
		private PointF mPinchMidPoint = new PointF();
		private float mPinchDistance = 0;
		private final float ZOOM_DURATION = 150.0f;
		// ====================================================================

		// ====================================================================	
		// 제스쳐 디텍터 관계 필드 
		private OnGestureListener mGestureListener = new SimpleOnGestureListener(){
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				setBlockTouch(true);
				// 현재 중심 이미지 뷰를 가져와서 
				// 확대되어 있으면 원본 비율로, 아니면 3배로 확대한다.
				if(1.0f < getCurrentView().getScale()) {
					getCurrentView().zoomToPoint(1.0f,
							e.getX(), e.getY());
				} else {
					getCurrentView().zoomToPoint(3.0f, 
							e.getX(), e.getY());
				}
				return true;
			}
			
		};
		private GestureDetector mGestureDetector = new GestureDetector(
				getBaseContext(), mGestureListener);	
		
		private boolean mBlockTouch = false;
		
		// Synchronized so that reads and writes of the block flag go through the same lock.
		private synchronized void setBlockTouch(boolean blockTouch) {
			mBlockTouch = blockTouch;
		}
		
		private synchronized boolean isBlockingTouch() {
			return mBlockTouch;
		}		
		
		// ====================================================================

		// 이미지 뷰에 등록된 터치 이벤트 리스너 
		public boolean onTouch(View v, MotionEvent event) {
			// One pointer scrolls, switches images and handles double taps. Two pointers
			// pinch-zoom. Other pointer counts are consumed and ignored.
			int nPointerCount = event.getPointerCount();
			
			// 단일 터치의 경우, 스크롤 및 이미지 교환기능이다.
			if(1 == nPointerCount) {
				// 더블탭으로 확대 및 축소를 위한 제스쳐 디터텍터 호출
				mGestureDetector.onTouchEvent(event);
				
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// 클릭한 좌표를 원점으로 하는 이동 정보 
					// 이전 이동 좌표를 초기화로 설정한다. 
					mMovedOffset.set(0, 0);
					mPrevPoint.set(event.getX(), event.getY());
					
					// 이미지가 애니메이션 중인 경우는
					if( getCurrentView().isAnimating() ) {
						setBlockTouch(true);
						break;
					}
					
					setBlockTouch(false);
					
					// 그 외에는 일반적인 경우로 스크롤 및 이밎 교체가 가능하다.					
					// 이미지가 이동 중이라는 표시를 위해서
					getCurrentView().setIsMoving(true);
					getNextView().setIsMoving(true);					
					
					break;
					
				case MotionEvent.ACTION_UP:						
					// 단일 터치로 스케일링 진행 중 마지막 좌표가 사라질 경우에
					// Pinch 가 되면서 아무 스케일링도 결정되지 않음을 방지
					if( getCurrentView().isAnimating() ) {
						setBlockTouch(true);
					}
							
					// 스케일링 상태가 아니고
					if( PINCH != mState &&
						// 애니메이션 중이 아닐 경우는
						false == getCurrentView().isAnimating() ) {
													
						
						// 이동 범위를 계산해서 임계치보다 크면 화면 교체
						if( CHANGE_IMAGE_THRESHOLD < Math.abs(mMovedOffset.x) &&
							mImgFetcher.getImageCount() > 1 ) {
							
							// 이미지의 방향을 왼쪽->오른쪽, 오른쪽->왼쪽으로
							// 왼쪽 편에 있는 이미지가 표시된다. 왼쪽->오른쪽
							if( mMovedOffset.x < 0 ) {
								mSwitcher.setInAnimation(animateInFrom(NEXT));
								mSwitcher.setOutAnimation(animateOutTo(PREV));
								
							} 
							// 오른쪽 편에 있는 이미지가 표시된다. 오른쪽->왼쪽 
							else {
								mSwitcher.setInAnimation(animateInFrom(PREV));
								mSwitcher.setOutAnimation(animateOutTo(NEXT));
								
							}
							
							// 화면 교체의 경우
							getCurrentView().setOnTouchListener(null);
							getNextView().setIsMoving(false);
							getCurrentView().setIsMoving(false);
							mSwitcher.showNext();
							mImgFetcher.slideImageWindow(mMovedOffset.x < 0);
							updatePageBox();
						} 
						// 임계치 안에 있는 경우, 이전 위치로 되돌린다.
						else {							
							getCurrentView().checkEdge(mEdgeInfo);
							restoreOriginalPosition();
						}
						setBlockTouch(false);
					}
					// Pinch 의 경우 임의의 위치에서 손을 떼는 경우
					else {
						// 원본 비율 이하로 축소하는 경우에는 원본 비율로 조정해준다.
						if(1.0f > getCurrentView().getScale()) {
							setBlockTouch(true);
							getCurrentView().zoomTo(1.0f, ZOOM_DURATION);
						}
					}
					
					mState = NOTHING;
					break;
					
				case MotionEvent.ACTION_MOVE:
					// 단일 터치로 스케일링 진행 중 마지막 좌표가 사라질 경우에
					// Pinch 가 되면서 아무 스케일링도 결정되지 않음을 방지
					if( getCurrentView().isAnimating() ) {
						setBlockTouch(true);
					}
											
					// 스케일링 시 이동 방지를 위해서 
					if( PINCH != mState &&
						// 애니메이션에 의한 자동 스크롤 중 이벤트 발생에 따른 작동 방지
						false == isBlockingTouch() ) {

						// 현재 이미지와 다음 이미지를 쉽게 가져온다.
						final TouchableImageView curImgView = getCurrentView();
						final TouchableImageView nextImgView = getNextView();
						
						// 이동한정보와 이전 이동정보와 비교해서 
						final float fAmountX = event.getX() - mPrevPoint.x;
						final float fAmountY = event.getY() - mPrevPoint.y;
						mState = MOVING;
						
						// 현재 이동한 좌표를 저장한다. 
						mPrevPoint.set(event.getX(), event.getY());							
						curImgView.checkEdge(mEdgeInfo);

						// Y축으로 이미지가 끝에 닿은 경우는
						if(curImgView.isYEdge()) {
							// Y축 이동만 처리한다. 
							mMovedOffset.y += fAmountY;
						}
						
						// X축으로 이미지가 더이상 이동하지 않을 경우는
						if(false == curImgView.isXEdge()) {
							// 현재 이미지의 시작 위치를 초기화한다. 
							curImgView.setDrawStartingPos(0);
							// 현재 이미지를 그대로 이동한다. 
							curImgView.panBy((int)fAmountX, fAmountY);
							curImgView.invalidate();
						}						
						// 그 외에 경우는
						else {
							
							// X축 이동만 처리한다.
							mMovedOffset.x += fAmountX;

							ImageToken token = null;
							Bitmap imgForNextView = null;
							
							// 현재 방향에 따라서 보조 이미지를 다르게 가져온다. 
							if( mMovedOffset.x < 0 ) { 
								token = mImgFetcher.getNextImageOfCenter();
							} else {
								token = mImgFetcher.getPrevImageOfCenter();
							}
							
							if(null != token) {
								imgForNextView = token.getImage();
							}
							
							// 해당되는 이미지가 없는 경우는 현재 이미지를 사용한다.
							if(null == imgForNextView) {
								imgForNextView = mImgFetcher.getCenterImage().getImage();
							}
							// 보조 이미지에 설정해준다. 오프셋은 따로 설정해주지 않는다.
							nextImgView.setImageBitmapResetBase( imgForNextView, true);
							
							// X축으로 이동한다. 정해진 오프셋이 없으므로 현재 value 를 사용한다.
							// 그리고 Y축은 이미지가 원본크기보다 크지 않을 경우는 아무 이동도 일어나지 않는다.
							curImgView.offsetDrawStartingPos(fAmountX);
							// Vertical movement follows the finger only when the image is zoomed
							// above 1.0.
							curImgView.panBy(fAmountX, curImgView.getScale() > 1.0f ? fAmountY : 0 );							
							curImgView.invalidate();
						}					
					}
					break;
				}	
			}
			
			// 다중 터치일 경우는 확대 및 축소기능이다.
			else if(2 == nPointerCount) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_POINTER_2_DOWN:
					// 단일 터치로 스케일링 진행 중 마지막 좌표가 사라질 경우에
					// Pinch 가 되면서 아무 스케일링도 결정되지 않음을 방지
					if( false == isBlockingTouch() ) {
						// 이동정보를 갱신해준다. 
						mState = PINCH;
						// Stores the starting finger distance that later pinch moves are compared
						// against.
						mPinchDistance = getDistance(event);
						
						final TouchableImageView curView = getCurrentView();
						// 이미지가 정렬되지 않고 들어왔을 경우는
						// 조금 교정해준다. 
						if(0 != curView.getDrawStartingPos()) {
							curView.setDrawStartingPos(0);
						}
						
						// 이미지의 중심을 이동 중심좌표를 설정해준다.
						curView.zoomTo(curView.getScale(), 
								mPinchMidPoint.x, mPinchMidPoint.y);						
					}
					break;
					
				case MotionEvent.ACTION_MOVE:
					if( false == isBlockingTouch() ) {
						final float ptDistanceDiff = getDistance(event) - mPinchDistance;
						final TouchableImageView curView = getCurrentView();
						
						// 많이 움직였을 경우에만 처리한다. 손떨림의 영향을 차단한다. 
						if( 40.0f < Math.abs(ptDistanceDiff) ) { 
							float newZoomScale = curView.getScale();
							
							// 벌어지는 경우는 40 % 확대해준다.
							if(ptDistanceDiff > 0) {
								newZoomScale *= 1.4f;
							} 
							// 모아지는 경우에는 1.4 배로 축소해준다.
							else { 
								newZoomScale /= 1.4f;
							}
							
							// 이동정보를 갱신해준다. 
							mPinchDistance = getDistance(event);
							
							// 두 터치 좌표의 중점을 갱신해준다.
							getMidPoint(mPinchMidPoint, event);
							
							// 현재 이미지의 중심을 이동 중심좌표로 이동해준다. 
							curView.zoomTo(newZoomScale,
									mPinchMidPoint.x,
									mPinchMidPoint.y, 75.0f);							
						}
					}
					break;
				}
			}
			
			return true;
		}
		
		/**
		 * 이미지의 위치가 화면 밖에 있을 경우
		 * 화면 안으로 이동시킨다.
		 */
		private void restoreOriginalPosition() {
			final TouchableImageView curImgView = getCurrentView();
			final long startTime = System.currentTimeMillis();
			final float xIncPerMs;
			final float yIncPerMs;
			
			// 이미지의 폭이 화면의 폭보다 작을 경우에는
			// 복구하지 않는다.
			if( curImgView.isXEdge() &&
				mEdgeInfo.width() > curImgView.getWidth() ) {

				// 오른쪽으로 밀려간 경우는 이미지의 오른쪽 끝이 화면의 오른쪽 끝에서
				// 끝나도록 되돌린다.
				if( mEdgeInfo.right <= curImgView.getWidth() ) {
					// Right edge inside the view: the offset becomes negative, for example 400 -
					// 480 = -80. Panning by its negation moves the image 80 px right, so its right
					// edge meets the view's right edge.
					mMovedOffset.x = mEdgeInfo.right - curImgView.getWidth();
				} 
				// 왼쪽으로 밀려 간 경우는 이미지의 왼쪽 끝이 화면의 왼쪽 끝에서
				// 끝나도록 되돌린다. 
				else if( mEdgeInfo.left >= 0 ) {
					// Left edge inside the view: an offset of 50 pans the image 50 px left, so its
					// left edge returns to 0.
					mMovedOffset.x = mEdgeInfo.left;
				}
			}
			
			// 이미지의 높이가 화면의 높이보다 작을 경우에는
			// 복구하지 않는다.
			if( curImgView.isYEdge() &&
				mEdgeInfo.height() > curImgView.getHeight() ) {

				// 위쪽으로 밀려간 경우는 이미지의 위쪽 끝이 화면의 위쪽 끝에서
				// 끝나도록 되돌린다.
				if( mEdgeInfo.bottom <= curImgView.getHeight() ) {
					mMovedOffset.y = mEdgeInfo.bottom - curImgView.getHeight();					
				} 
				// 아래쪽으로 밀려 간 경우는 이미지의 아래 끝이 화면의 아래 끝에서
				// 끝나도록 되돌린다. 
				else if( mEdgeInfo.top >= 0 ) { 
					mMovedOffset.y = mEdgeInfo.top;
				}
			}
            
            // The return slide lasts 300 ms. The offset is turned into a per-millisecond rate and
            // applied with the opposite sign in run().
            xIncPerMs = mMovedOffset.x / 300.0f;
            
            // 확대비율이 원본보다 작게 줄어든 경우 원본 비율로 확대한다.
            if(curImgView.getScale() < 1.0f) {
            	curImgView.zoomTo(1.0f);
            }

            // At a scale of exactly 1.0 no vertical correction is animated.
            yIncPerMs = (1.0f == curImgView.getScale()) ? 0 : mMovedOffset.y / 300.0f;

            mHandler.post(new Runnable() {
                float runDurationMs = 0;
                
                public void run() {
                    final long now = System.currentTimeMillis();                    
                    // Clamping to 300 makes the steps add up to exactly the saved offset. For
                    // example, with mMovedOffset.x = 120 the rate is 0.4 px/ms and the total pan
                    // is 0.4 * 300 = 120 px, however the frames fall.
                    final float currentMs = Math.min(300, now - startTime);
                    // Only the time since the previous frame is applied, so each frame pans by its
                    // own share and does not repeat earlier movement.
                    final float diffMs = (currentMs - runDurationMs);
                    
                    curImgView.panBy(-(xIncPerMs * diffMs), -(yIncPerMs * diffMs));
					curImgView.offsetDrawStartingPos(-(xIncPerMs * diffMs));
                    curImgView.invalidate();
                    
                    runDurationMs = currentMs;
                    if (currentMs < 300.0f) {                    	
                        mHandler.post(this);
                    } else {
                        curImgView.setDrawStartingPos(0);
                        curImgView.invalidate();
                    }
                }
            });
		}
		
		private float getDistance(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			// Straight-line distance between the first two pointers. For (0,0) and (30,40) it is
			// 50.
			return FloatMath.sqrt(x * x + y * y);
		}
		
		private void getMidPoint(PointF point, MotionEvent event) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			// Midpoint of the first two pointers. For (0,0) and (30,40) it is (15,20).
			point.set(x / 2, y / 2);
		}		
	};
	

	/**
	 * 썸네일 이미지를 로딩한다.
	 */
	public Bitmap loadThumbnail(Uri path) {
		return mThumbnailLoader.loadImage(path);
	}

	/**
	 * 풀 이미지를 로딩한다.
	 */
	public Bitmap loadFullImage(Uri path) {
		return mFullImageLoader.loadImage(path);
	}

	/**
	 * 이미지 로딩이 완료되었을 경우.
	 */
	public void imageLoaded(ImageToken token) {
		 // Routes the token through mHandler, so the view update runs on the main thread where the
		 // handler was created.
		 Message msg = new Message();
		 msg.what = MSG_IMAGE_ARRIVED;
		 msg.obj = token;
		 mHandler.sendMessage(msg);
	}
	
	/**
	 * 스크롤에 필요한 변수들과 이미지뷰를 초기화한다.
	 */
	void initializeLayoutContents() {
		setContentView(R.layout.image_view);
		
		// 관련 컨트롤 초기화 
		mSwitcher = (ViewSwitcher)findViewById(R.id.view_switcher);
		mBtnZoomin = findViewById(R.id.view_zoomin);
		mBtnZoomout = findViewById(R.id.view_zoomout);
		mPageBox = (TextView)findViewById(R.id.imgview_page);
		mBtnZoomin.setOnClickListener(this);
		mBtnZoomout.setOnClickListener(this);

		final TouchableImageView curImgView = getCurrentView();
		final TouchableImageView nextImgView = getNextView();
		
		// 기본 연산을 위한 리졸버로 자신을 등록한다. 
		curImgView.setImageViewActivityOperation(this);
		nextImgView.setImageViewActivityOperation(this);
		
		updatePageBox();
		
		// A Thread can be started only once, so initializeLayoutContents must run only once per
		// instance. It runs after setContentView because the thread reads the switcher's views.
		mViewSwitcherStabilizer.start();
	}

	/**
	 * 박스의 내용을 현재 위치 및 총 개수로 설정한다. 
	 */
	void updatePageBox() {
		// The index is 0-based, so center index 0 of 5 images shows "1/5".
		mPageBox.setText(new StringBuilder()
				.append(mImgFetcher.mCurrentCenterIdx + 1).append("/")
				.append(mImgFetcher.getImageCount()).toString());
	}
	
	void initializeImageViews() {
		final TouchableImageView curImgView = getCurrentView(); 
		final ImageToken imgToken = mImgFetcher.getCenterImage();
				
		// 현재 표시해야할 썸네일을 삽입한다.
		if( null != imgToken ) {
			curImgView.setOnTouchListener(mOnTouchListener);
			curImgView.setImageBitmapResetBase( imgToken.getImage(), true);
		}
	}


	public TouchableImageView getCurrentView() {		
		return (TouchableImageView)mSwitcher.getCurrentView();
	}

	public TouchableImageView getNextView() {
		return (TouchableImageView)mSwitcher.getNextView();
	}

	public void showNext() {
		mSwitcher.showNext();
	}

	public void onClick(View v) {
		if(mBtnZoomin.getId() == v.getId()) {
			getCurrentView().zoomIn();
		} else if(mBtnZoomout.getId() == v.getId()) {
			getCurrentView().zoomOut();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// 커스텀 타이틀을 위한 윈도우 피쳐를 등록한다.		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		// 엑스트라 데이터를 로딩한다.		
		loadExtraDataFromIntent();	
		
		initializeLayoutContents();		
		
		// 커스텀 피쳐를 이용하여 바를 생성한다.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView title = (TextView)findViewById(R.id.custom_title);
		title.setText(R.string.imgview_activity_title);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onResume() {
		// Display priority while the activity is resumed. It is reset to default in onPause.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
		super.onResume();
	}

	@Override
	protected void onPause() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
		super.onPause();
	}	
	
	@Override
	protected void onDestroy() {
		// Writes the last viewed position back into the intent before the fetcher is cleared.
		getIntent().putExtra(KEY_POSITION, mImgFetcher.getCurrentCenterPos());

		// 캐쉬리스트를 모두 비운다. 
		mImgFetcher.stopFetch();
		mImgFetcher.clearCaches();
		mImgFetcher = null;

		if(null != mThumbnailLoader) {
			mThumbnailLoader = null;
		}
		
		if(null != mFullImageLoader) {
			mFullImageLoader = null;
		}
		
		System.gc();		
		super.onDestroy();
	}
	
	private Animation animateInFrom(int direction) {
		Animation ani = null;

		switch(direction) {
		case PREV:
			// Both directions start from the next view's draw offset in absolute pixels and end at
			// 0. The incoming image continues from where the drag left it.
			ani = new TranslateAnimation(
					TranslateAnimation.ABSOLUTE, getNextView().getDrawStartingPos(), 
					TranslateAnimation.RELATIVE_TO_PARENT, 0,
					TranslateAnimation.RELATIVE_TO_PARENT, 0,
					TranslateAnimation.RELATIVE_TO_PARENT, 0);
			break;
			
		case NEXT:
			ani = new TranslateAnimation(
					TranslateAnimation.ABSOLUTE, getNextView().getDrawStartingPos(), 
					TranslateAnimation.RELATIVE_TO_PARENT, 0,
					TranslateAnimation.RELATIVE_TO_PARENT, 0,
					TranslateAnimation.RELATIVE_TO_PARENT, 0);
			break;
		}
		

		if(null != ani) {
			ani.setDuration(ANIMATION_DURATION);
			ani.setInterpolator(new AccelerateInterpolator());
			ani.setAnimationListener(new AnimationListener() {
				
				public void onAnimationStart(Animation animation) {
					// After showNext the incoming view is the current one. Its own draw offset is
					// cleared because the animation now carries it.
					getCurrentView().setDrawStartingPos(0);
				}
				
				public void onAnimationRepeat(Animation animation) {					
				}
				
				public void onAnimationEnd(Animation animation) {
					getCurrentView().setOnTouchListener(mOnTouchListener);					
				}
			});
		}

		return ani;
	}

	private Animation animateOutTo(int direction) {
		Animation ani = null;

		switch(direction) {
		case PREV:
			// PREV slides the outgoing view one parent width to the left. NEXT slides it one width
			// to the right.
			ani = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, 0,
					TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, 0,
					TranslateAnimation.RELATIVE_TO_PARENT, 0);
			break;
			
		case NEXT:
			ani = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, 0,
					TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, 0,
					TranslateAnimation.RELATIVE_TO_PARENT, 0);
			break;
		
		}
		
		
		if(null != ani) {
			ani.setDuration(ANIMATION_DURATION);
			ani.setInterpolator(new AccelerateInterpolator());
			ani.setAnimationListener(new AnimationListener() {
				
				public void onAnimationStart(Animation animation) {
				}
				
				public void onAnimationRepeat(Animation animation) {
				}
				
				public void onAnimationEnd(Animation animation) {
					// The view that has just left is reset to scale 1.0 and offset 0, ready to be
					// reused as the next view.
					getNextView().zoomTo(1.0f);
					getNextView().setDrawStartingPos(0);
				}
			});
		}
		
		return ani;
	}


	@Override
	protected void mobiRecogPreprocessing() {
		
	}


	@Override
	protected void mobiRecognizeFail() {

	}


	@Override
	protected void mobiRecognizeFinish() {
		
	}


	@Override
	protected void mobiWordRecogFinish() {

	}


	@Override
	protected void mobiTextRecogFinish() {

		
	}


	@Override
	protected void mobiSDcardStatusChange() {
		// 메모리 카드 상태가 바뀐 경우 액티비티를 종료한다.
		if(mStorageStatus == STORAGE_DISABLE) {
			finish();
		}

	}

	public boolean removeItem(int position) {
		Uri fileToDelete =  mImgFetcher.removeImageAt(position);

		// 현재 중심 이미지 교체 처리
		final ImageToken token = mImgFetcher.getCenterImage();
		// After removal the view shows the new center image, or is cleared when none remains.
		if(null != token) {
			getCurrentView().setImageBitmapResetBase(token.getImage(), false);
		} else {
			getCurrentView().setImageBitmapResetBase(null, false);
		}
		
		// 파일 삭제 처리
		File deletee = new File(fileToDelete.getPath());
		// A path that is not a regular file is reported and the method returns false without
		// touching MediaStore.
		if(false == deletee.isFile()) {
			String frm = getString(R.string.c_err_is_not_a_file);
			MobiUtil.simpleToast(this, String.format(frm, deletee.getAbsolutePath()));
			return false;
		} 
		else if(deletee.delete()) {
			// 파일이 실제로 사라질 때까지 대기한다.
			while(deletee.isFile());
			String where = MediaStore.Images.Media.DATA + " = ?";
			getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where,
					new String[] { deletee.getAbsolutePath() });

			updatePageBox();
			return true;
		} else {
			MobiUtil.simpleToast(this, R.string.c_err_delete_fail);
			return false;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dig = null;
		switch(id) {
		case DIALOG_DELETE:
			DialogInterface.OnClickListener lsn = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					if(DialogInterface.BUTTON_POSITIVE == whichButton) {
						removeItem(mImgFetcher.getCurrentCenterPos());

						// If that deletion left no images, the viewer closes with a message.
						if(mImgFetcher.getImageCount() == 0) {
							Toast.makeText(getApplicationContext(), R.string.c_err_no_content, Toast.LENGTH_SHORT).show();
							ImageViewerActivity.this.finish();
						}
					}
				}
			};
			dig = StockDialogFactory.getYesNoDialog(
					this, R.string.imgview_opt_delete, R.string.imgview_dlg_delete_message,
					R.string.c_bt_ok, R.string.c_bt_cancel, lsn);
			break;
		default:
			dig = super.onCreateDialog(id);
			break;
		}
		
		return dig;
	}
}
