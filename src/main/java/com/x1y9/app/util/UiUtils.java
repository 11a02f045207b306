/*
 * Small Android helpers: an intent to pick openable content, #n template filling, a guess between
 * GBK and UTF-8, action bar setup, and a message dialog with one button.
 */
package com.x1y9.app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.UnsupportedEncodingException;

public class UiUtils {

	public static Intent createOpenIntent(String action, String mimeType)
	{
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType(mimeType);
		return i;
	}

	/**
	 * Template format: #1 #2 ...
	 */
	public static String formatTemplate(String template, String...values){
		// A null or blank template comes back unchanged.
		String result=template;
		if (!TextUtils.isBlank(result)) {
			// Replacement runs from #1 upward, so "#10" is first matched by "#1": with ten values
			// a to j, it becomes "a0".
			for (int i = 1; i <= values.length; i++) {
				result = result.replace("#" + i, values[i - 1]);
			}
		}
		return result;
	}

	public static String decodeText(byte[] data) throws UnsupportedEncodingException {
		// A UTF-8 byte order mark is dropped, and the rest is decoded as UTF-8.
		if (data.length>=3 && data[0]==(byte)0xef && data[1]==(byte)0xbb && data[2]==(byte)0xbf)
			return new String(data, 3, data.length-3, "utf-8");
		// At most the first 500000 pairs are checked; otherwise n is length-1, so data[i+1] stays
		// in range, and empty input skips the loop.
		int n = data.length>500000?500000:data.length -1;
		for (int i=0;i<n;i++){
			int v1 = data[i]&0xff;
			int v2 = data[i+1]&0xff;
			// A lead byte from C0 to FE followed by a byte in 40-7E or C0-FE selects GBK. UTF-8
			// requires a continuation byte 80-BF after such a lead, so valid UTF-8 never matches
			// and is decoded as UTF-8 below.
			if ((v1>=0xC0 && v1<=0xFE && v2>=0x40 && v2<=0x7E) ||
					(v1>=0xC0 && v1<=0xFE && v2>=0xC0 && v2<=0xFE))
				return new String(data, "gbk");
		}
		return new String(data, "utf-8");
	}

	@SuppressLint("NewApi")
	public static void setupActionBar(Activity activity, boolean enableHomeAsUp, int titleId, int contentView)
	{
		if (enableHomeAsUp) {
			try {
				// getActionBar returns null when there is no action bar; the resulting exception
				// is ignored.
				activity.getActionBar().setDisplayHomeAsUpEnabled(true);
			}
			catch (Exception e){

			}
		}
		// A value of -1 skips setting the title or the content view.
		if (titleId!= -1)
			activity.setTitle(titleId);
		if (contentView!=-1)
			activity.setContentView(contentView);
	}

	public static void showMessage(Context context, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The OK button only closes the dialog.
		builder.setMessage(message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id) {
				}
			}).show();
	}
}
