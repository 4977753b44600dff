package com.cylazo.mobireader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.view.KeyEvent;

import com.cylazo.mobireader.pro.R;

/**
 * The class of Dialog factory This class is a factory for some kinds of stock
 * Dialog.
 */
public class StockDialogFactory {
	/**
	 * String id value that means no string is given.
	 */
	public static int INVALID_STR_ID = -1;

	/**
	 * This function is creating the dialog for spin progress.
	 * 
	 * @param context
	 *            This is the context value.
	 * @param msgId
	 *            This is the string ID (like, R.string.app_name) value.
	 * @return This returns the instance of Dialog.
	 */
	public static Dialog getSpinProgressDialog(Context context, int msgId) {
		ProgressDialog dialog = new ProgressDialog(context);
		// Not cancelable, so back does not close it; the caller must dismiss it.
		dialog.setCancelable(false);
		if (INVALID_STR_ID != msgId) {
			dialog.setMessage(context.getText(msgId));
		}
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		return dialog;
	}

	/**
	 * This function is creating the dialog for spin progress.
	 * 
	 * @param context
	 *            This is the context value.
	 * @param msgStr
	 *            This is the string value.
	 * @return This returns the instance of Dialog.
	 */
	public static Dialog getSpinProgressDialog(Context context, String msgStr) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setCancelable(false);
		// Unlike the int overload, the message is set unconditionally.
		dialog.setMessage(msgStr);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		return dialog;
	}

	/**
	 * This function is creating the dialog for horizontal progress.
	 * 
	 * @param context
	 *            This is the context value.
	 * @param msgStrId
	 *            This is the string id value.
	 * @param maxLength
	 *            This is the max value.
	 * @param cancelStrId
	 *            This is the cancel string id value.
	 * @param cancelLis
	 *            This is OnCancelListener instance.
	 * @return This returns the instance of Dialog.
	 */
	public static Dialog getHorizontalProgressDialog(Context context, int msgStrId, int maxLength, int cancelStrId,
			OnCancelListener cancelLis) {
		ProgressDialog dialog = new ProgressDialog(context);
		// msgStrId and cancelStrId are not checked against INVALID_STR_ID, so both must be real
		// ids.
		dialog.setMessage(context.getText(msgStrId));
		// The button calls cancel() rather than dismiss(), so cancelLis fires both for the button
		// and for back.
		dialog.setButton(context.getText(cancelStrId), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dialog.setOnCancelListener(cancelLis);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		return dialog;
	}

	/**
	 * This function is creating the dialog for choosing yes or no.
	 * 
	 * @param context
	 *            This is the context value.
	 * @param titleId
	 *            This is the title string id value.
	 * @param msgId
	 *            This is the message string id value.
	 * @param postiveStrId
	 *            This is the postive string id value.
	 * @param negativeStrId
	 *            This is the negative string id value.
	 * @param lis
	 *            This is DialogInterface.OnClickListener instance.
	 * @return This returns the instance of Dialog.
	 */
	public static Dialog getYesNoDialog(Context context, int titleId, int msgId, int postiveStrId, int negativeStrId,
			DialogInterface.OnClickListener lis) {
		Builder dialogBuilder = new AlertDialog.Builder(context);

		if (INVALID_STR_ID != titleId) {
			dialogBuilder.setTitle(titleId);
		}

		// One listener serves both buttons; it tells them apart by the which argument.
		return dialogBuilder.setMessage(msgId).setPositiveButton(postiveStrId, lis)
				.setNegativeButton(negativeStrId, lis).create();
	}

	/**
	 * This function is creating the dialog of single choice.
	 * 
	 * @param context
	 *            This is the context value.
	 * @param titleId
	 *            This is the title string id value.
	 * @param items
	 *            The pre-defined item values.
	 * @param lis
	 *            This is DialogInterface.OnClickListener instance.
	 * @return This returns AlertDialog instance.
	 */
	public static AlertDialog getSingleChoiceDialog(Context context, int titleId, int items,
			DialogInterface.OnClickListener lis) {
		Builder dialogBuilder = new AlertDialog.Builder(context);

		if (INVALID_STR_ID != titleId) {
			dialogBuilder.setTitle(titleId);
		}

		// Checked index -1 leaves no item preselected.
		return dialogBuilder.setSingleChoiceItems(items, -1, lis).create();
	}

	/**
	 * This function is creating the list dialog.
	 * 
	 * @param context
	 *            This is the context value.
	 * @param titleId
	 *            This is the title string id value.
	 * @param items
	 *            The pre-defined item ID values.
	 * @param lis
	 *            This is DialogInterface.OnClickListener instance.
	 * @return This returns the instance of Dialog.
	 */
	public static AlertDialog getListDialog(Context context, int titleId, int items, DialogInterface.OnClickListener lis) {
		Builder dialogBuilder = new AlertDialog.Builder(context);

		if (INVALID_STR_ID != titleId) {
			dialogBuilder.setTitle(titleId);
		}

		return dialogBuilder.setItems(items, lis).create();
	}

	/**
	 * This function is creating the list dialog.
	 * 
	 * @param context
	 *            This is the context value.
	 * @param titleId
	 *            This is the title string id value.
	 * @param items
	 *            The pre-defined item string array.
	 * @param lis
	 *            This is DialogInterface.OnClickListener instance.
	 * @return This returns the instance of Dialog.
	 */
	public static AlertDialog getListDialog(Context context, int titleId, String[] items,
			DialogInterface.OnClickListener lis) {
		Builder dialogBuilder = new AlertDialog.Builder(context);

		if (INVALID_STR_ID != titleId) {
			dialogBuilder.setTitle(titleId);
		}

		return dialogBuilder.setItems(items, lis).create();
	}

	/**
	 * This API returns Dialog instance to invoke when gps is off.
	 * 
	 * @param taskWindow
	 *            The Task which needs GPS data.
	 * @param isCancelable
	 *            when typing device back key, if this value is true, dialog is
	 *            canceled, false, quit application.
	 * @return the Dialog instance to invoke when gps is off.
	 */
	public static AlertDialog getGpsIsOffDialog(final Activity taskWindow, boolean isCancelable) {

		Builder builder = new AlertDialog.Builder(taskWindow);

		builder.setMessage(R.string.loc_dlg_gps_off_msg);

		builder.setPositiveButton(R.string.c_bt_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent startGpsSetting = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				taskWindow.startActivity(startGpsSetting);
				// The activity finishes right after the location settings screen is launched.
				taskWindow.finish();
			}
		});

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Search and menu are consumed; other keys, back included, keep their default
				// handling.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}

				if (keyCode == KeyEvent.KEYCODE_MENU) {
					return true;
				}

				return false;
			}
		});

		// Back cancels the dialog in both cases. When not cancelable, that cancel also finishes
		// the activity; otherwise a cancel button that only dismisses is added.
		if (isCancelable == false) {
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					taskWindow.finish();
				}
			});
		} else {
			builder.setNegativeButton(R.string.c_bt_cancel, null);
		}

		// Unlike the other factories, this returns a dialog that is already showing.
		return builder.show();
	}

}
