/*
 * Builds a two-button confirm dialog and shows it at once. The resource-id overload turns each id
 * into text and delegates to the CharSequence overload, which returns the dialog already on
 * screen.
 */
package com.calvavex.aajizhang.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 确认对话框
 */
public class DialogHelper {
	public static AlertDialog Confirm(Context ctx, int titleId, int messageId, int okTextId,
			DialogInterface.OnClickListener okListener, int cancelTextId,
			DialogInterface.OnClickListener cancelListener) {
		// Every id goes through getText, so each must name an existing string resource.
		return Confirm(ctx, ctx.getText(titleId), ctx.getText(messageId), ctx.getText(okTextId),
				okListener, ctx.getText(cancelTextId), cancelListener);
	}

	public static AlertDialog Confirm(Context ctx, CharSequence title, CharSequence message,
			CharSequence okText, DialogInterface.OnClickListener okListener, CharSequence cancelText,
			DialogInterface.OnClickListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(okText, okListener)
				.setNegativeButton(cancelText, cancelListener)
				.create();
		dialog.show();
		return dialog;
	}
}
