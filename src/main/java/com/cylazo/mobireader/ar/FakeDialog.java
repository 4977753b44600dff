/*
 * Imitates a dialog inside a layout that is already on screen, toggling the visibility of its
 * sections rather than opening a window. Callers set content through the setters, which only store
 * values, and then call show(), which turns on the title, progress, list or message section and
 * the buttons that have content. show() only ever makes parts visible, so reset() is what hides
 * every section and clears all content and listeners. Construction runs reset(), which leaves the
 * dialog empty and cancelable. Clicking either button calls the caller's listener and then
 * dismiss().
 */
package com.cylazo.mobireader.ar;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cylazo.mobireader.pro.R;

public class FakeDialog {

	/**
	 * Set to -1 by reset; the dialog only stores it and returns it through getId.
	 */
	private int mId;
	private String mTitle;
	private String mProgressMessage;
	/**
	 * When true, show picks the progress section and ignores both the adapter and the message.
	 */
	private boolean mIsProgress;
	private String mMessage;
	private String mBtnPosiText;
	private String mBtnNegaText;
	/**
	 * Gates dismiss: while false, neither button clicks nor dismiss calls hide the layout.
	 */
	private boolean mIsCancelable;
	private boolean mIsShowing;

	private ListAdapter mAdapter;

	private View.OnClickListener mPositiveListener;
	private View.OnClickListener mNegativeListener;
	private AdapterView.OnItemClickListener mItemClickListener;

	private Context mContext;

	/**
	 * Holds the views found in the supplied layout; it is created once and refilled on each
	 * initializeLayout call.
	 */
	private FakeDialogViewHolder viewHolder;

	private class FakeDialogViewHolder {
		public View layout;
		public View titleArea;
		public View titleDivider;
		public View progressArea;
		public View messageArea;
		public View buttonArea;
		public ListView list;

		public TextView title;
		public TextView progressMsg;
		public TextView message;
		public Button btnPositive;
		public Button btnNegative;
	}

	/**
	 * Routes clicks by view id and runs the caller's listener before dismiss. A null listener
	 * still dismisses, and a non-cancelable dialog stays visible after the listener runs.
	 */
	private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.fakeDlgBtnPositive) {
				if (mPositiveListener != null) {
					mPositiveListener.onClick(v);
				}
				dismiss();
			} else if (v.getId() == R.id.fakeDlgBtnNegative) {
				if (mNegativeListener != null) {
					mNegativeListener.onClick(v);
				}
				dismiss();
			}
		}
	};

	/**
	 * Returning true consumes each touch on the dialog layout, so touches there stop at the dialog
	 * rather than reaching views behind it.
	 */
	private View.OnTouchListener consumeTouchEvent = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	public FakeDialog(Context context, View fakeDialogLayout) {
		this.mContext = context;
		initializeLayout(fakeDialogLayout);
	}

	/**
	 * The casts require the layout to contain these ids with matching view types. reset must run
	 * after the holder is filled, because it sets the visibility of these views.
	 */
	private void initializeLayout(View fakeDialogLayout) {
		if (viewHolder == null) {
			viewHolder = new FakeDialogViewHolder();
		}

		viewHolder.layout = fakeDialogLayout;
		viewHolder.titleArea = fakeDialogLayout.findViewById(R.id.fakeDlgTitleArea);
		viewHolder.titleDivider = fakeDialogLayout.findViewById(R.id.fakeDlgTitleDivider);
		viewHolder.messageArea = fakeDialogLayout.findViewById(R.id.fakeDlgMessageArea);
		viewHolder.progressArea = fakeDialogLayout.findViewById(R.id.fakeDlgProgressArea);
		viewHolder.buttonArea = fakeDialogLayout.findViewById(R.id.fakeDlgBtnArea);
		viewHolder.list = (ListView) fakeDialogLayout.findViewById(R.id.fakeDlgList);

		viewHolder.title = (TextView) fakeDialogLayout.findViewById(R.id.fakeDlgTitleText);
		viewHolder.progressMsg = (TextView) fakeDialogLayout.findViewById(R.id.fakeDlgProgressText);
		viewHolder.message = (TextView) fakeDialogLayout.findViewById(R.id.fakeDlgMessageText);
		viewHolder.btnPositive = (Button) fakeDialogLayout.findViewById(R.id.fakeDlgBtnPositive);
		viewHolder.btnNegative = (Button) fakeDialogLayout.findViewById(R.id.fakeDlgBtnNegative);

		viewHolder.layout.setOnTouchListener(consumeTouchEvent);

		reset();
	}

	/**
	 * Sections come on in priority order progress, then list, then message. For example, with an
	 * adapter and a message set and progress off, only the list shows. Anything left visible by an
	 * earlier show stays visible until reset.
	 */
	public void show() {
		if (mTitle != null) {
			viewHolder.title.setText(mTitle);

			viewHolder.titleArea.setVisibility(View.VISIBLE);
			viewHolder.titleDivider.setVisibility(View.VISIBLE);
		}

		if (mIsProgress) {
			// The progress area appears even without a message; the text line appears only when a
			// message is set.
			if (mProgressMessage != null) {
				viewHolder.progressMsg.setText(mProgressMessage);
				viewHolder.progressMsg.setVisibility(View.VISIBLE);
			}
			viewHolder.progressArea.setVisibility(View.VISIBLE);
		} else {
			if (mAdapter != null) {
				viewHolder.list.setAdapter(mAdapter);
				viewHolder.list.setOnItemClickListener(mItemClickListener);
				viewHolder.list.setVisibility(View.VISIBLE);
			} else if (mMessage != null) {
				viewHolder.message.setText(mMessage);
				viewHolder.messageArea.setVisibility(View.VISIBLE);
			}
		}

		// The shared button area appears when at least one button has text, and each button is
		// shown only if its own text is set.
		if (mBtnPosiText != null || mBtnNegaText != null) {
			if (mBtnPosiText != null) {
				viewHolder.btnPositive.setText(mBtnPosiText);
				viewHolder.btnPositive.setOnClickListener(mBtnClickListener);
				viewHolder.btnPositive.setVisibility(View.VISIBLE);
			}
			if (mBtnNegaText != null) {
				viewHolder.btnNegative.setText(mBtnNegaText);
				viewHolder.btnNegative.setOnClickListener(mBtnClickListener);
				viewHolder.btnNegative.setVisibility(View.VISIBLE);
			}
			viewHolder.buttonArea.setVisibility(View.VISIBLE);
		}

		viewHolder.layout.setVisibility(View.VISIBLE);
		mIsShowing = true;
	}

	/**
	 * While not cancelable, this does nothing and isShowing stays true.
	 */
	public void dismiss() {
		if (mIsCancelable) {
			viewHolder.layout.setVisibility(View.GONE);
			mIsShowing = false;
		}
	}

	public void reset() {
		// Forcing cancelable first lets the following dismiss hide a dialog that was shown as
		// non-cancelable.
		mIsCancelable = true;
		if (mIsShowing) {
			dismiss();
		}

		mId = -1;
		mTitle = null;
		mAdapter = null;
		mIsProgress = false;
		mProgressMessage = null;
		mMessage = null;
		mBtnPosiText = null;
		mBtnNegaText = null;
		mItemClickListener = null;
		mPositiveListener = null;
		mNegativeListener = null;

		viewHolder.titleArea.setVisibility(View.GONE);
		viewHolder.titleDivider.setVisibility(View.GONE);
		viewHolder.progressArea.setVisibility(View.GONE);
		viewHolder.progressMsg.setVisibility(View.GONE);
		viewHolder.list.setVisibility(View.GONE);
		viewHolder.messageArea.setVisibility(View.GONE);
		viewHolder.btnPositive.setVisibility(View.GONE);
		viewHolder.btnNegative.setVisibility(View.GONE);
		viewHolder.buttonArea.setVisibility(View.GONE);
	}

	public boolean isShowing() {
		return mIsShowing;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public void setCancelable(boolean isCancelable) {
		mIsCancelable = isCancelable;
	}

	/**
	 * The int overloads resolve the resource string through the Context at call time; show later
	 * uses that stored text.
	 */
	public void setTitle(int id) {
		setTitle(mContext.getString(id));
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setIsProgress(boolean isProgress) {
		mIsProgress = isProgress;
	}

	public void setProgressMessage(int id) {
		setProgressMessage(mContext.getString(id));
	}

	public void setProgressMessage(String message) {
		mProgressMessage = message;
	}

	public void setMessage(int id) {
		setMessage(mContext.getString(id));
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	/**
	 * Used only when progress is off; a null listener leaves list items without click handling.
	 */
	public void setAdapter(ListAdapter adapter, AdapterView.OnItemClickListener listener) {
		mAdapter = adapter;
		mItemClickListener = listener;
	}

	public void setPositiveButton(int id, View.OnClickListener listener) {
		setPositiveButton(mContext.getString(id), listener);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		mBtnPosiText = text;
		mPositiveListener = listener;
	}

	public void setNegativeButton(int id, View.OnClickListener listener) {
		setNegativeButton(mContext.getString(id), listener);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		mBtnNegaText = text;
		mNegativeListener = listener;
	}

}
