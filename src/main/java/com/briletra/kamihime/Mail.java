/*
 * Builds an ACTION_SEND intent addressed to a single receiver with the given subject and body, and
 * starts a chooser from the stored AppActivity, so that activity must already exist.
 */
package com.briletra.kamihime;

import android.content.Intent;

public class Mail {
	public static void openSysMail (String receiver, String title, String content)
	{
		Intent email = new Intent(android.content.Intent.ACTION_SEND);

        // 设置邮件地址
        String[] receivers = { receiver };
        email.putExtra(android.content.Intent.EXTRA_EMAIL, receivers);

        // 设置邮件标题
        email.putExtra(android.content.Intent.EXTRA_SUBJECT, title);

        // 设置邮件内容
        email.putExtra(android.content.Intent.EXTRA_TEXT, content);

        email.setType("plain/text");

        // 调用系统的邮件系统
        AppActivity.getAppActivity().startActivity(Intent.createChooser(email, "should choose one mail tool"));
	}
}
