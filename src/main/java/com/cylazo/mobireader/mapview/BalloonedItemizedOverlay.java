package com.cylazo.mobireader.mapview;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cylazo.mobireader.pro.R;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Pins drawn with one marker. The selected pin shows a balloon with its title and snippet, added
 * to the MapView as a child view that stands on top of the marker. A tap on a pin selects it, and
 * a tap on the balloon closes it.
 */
public class BalloonedItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private MapView mMapView;
	private int mMarkerHeight;
	private FrameLayout mBalloonView;
	private TextView mTitleView;
	private TextView mSnippetView;

	public BalloonedItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(boundCenterBottom(defaultMarker));
		mMapView = mapView;
		mMarkerHeight = Math.max(0, defaultMarker.getIntrinsicHeight());
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	public void addOverlay(OverlayItem item) {
		mOverlays.add(item);
		populate();
	}

	/**
	 * Removes every pin and closes the balloon.
	 */
	public void clear() {
		mOverlays.clear();
		populate();
		hideBalloon();
	}

	public void selectItem(int index) {
		OverlayItem item = getItem(index);
		setFocus(item);
		showBalloon(item);
	}

	@Override
	protected boolean onTap(int index) {
		selectItem(index);
		return true;
	}

	private void showBalloon(OverlayItem item) {
		if (mBalloonView == null) {
			// The bottom padding lifts the balloon's tip from the point onto the marker's top.
			mBalloonView = new FrameLayout(mMapView.getContext());
			mBalloonView.setPadding(0, 0, 0, mMarkerHeight);
			LayoutInflater.from(mMapView.getContext()).inflate(R.layout.balloon_map_overlay, mBalloonView, true);
			mTitleView = (TextView) mBalloonView.findViewById(R.id.balloon_item_title);
			mSnippetView = (TextView) mBalloonView.findViewById(R.id.balloon_item_snippet);
			mBalloonView.findViewById(R.id.balloon_main_layout).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hideBalloon();
				}
			});
		}
		mTitleView.setText(item.getTitle());
		String snippet = item.getSnippet();
		mSnippetView.setText(snippet);
		mSnippetView.setVisibility(snippet != null && snippet.length() > 0 ? View.VISIBLE : View.GONE);

		if (mBalloonView.getParent() != null) {
			mMapView.removeView(mBalloonView);
		}
		mMapView.addView(mBalloonView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
	}

	private void hideBalloon() {
		setFocus(null);
		if (mBalloonView != null && mBalloonView.getParent() != null) {
			mMapView.removeView(mBalloonView);
		}
	}
}
