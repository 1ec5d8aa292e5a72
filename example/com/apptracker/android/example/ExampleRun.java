package com.apptracker.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.module.AppModuleActivity;
import com.apptracker.android.stubs.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

// Runs the example app under Robolectric, with the ad server stand-in serving the sample data. It plays the
// host's part: it starts the activity that the library asks for, and is the WebView that loads the ad's page,
// follows the page's link and runs the page's close script.
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		AdServerStub server = new AdServerStub(new File("stubs/data"));
		Intent start = new Intent().putExtra(ExampleActivity.SERVER, server.url());
		ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class, start).setup().get();
		ShadowActivity.IntentForResult asked = null;
		for (int i = 0; asked == null && i < 500; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			asked = shadowOf(app).getNextStartedActivityForResult();
		}
		AppModuleActivity module = Robolectric.buildActivity(AppModuleActivity.class, asked.intent).setup().get();
		WebView page = findPage(module.getWindow().getDecorView());
		WebViewClient client = shadowOf(page).getWebViewClient();
		client.onPageFinished(page, null);
		client.shouldOverrideUrlLoading(page, "https://example.com/offer");
		((AppJSInterface) shadowOf(page).getJavascriptInterface("appModule")).onCloseClick();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500);
		System.out.println("the ad server got: " + server.requests());
		server.stop();
	}

	private static WebView findPage(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView page = findPage(((ViewGroup) view).getChildAt(i));
			if (page != null) {
				return page;
			}
		}
		return null;
	}
}
