package com.raltelin.androidim.freelite.retail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.raltelin.androidim.freelite.Host;
import com.raltelin.androidim.freelite.ui.AccountsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensTheAccountsList() throws Exception {
		Host.startService();
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(AccountsListActivity.class.getName(), next.getComponent().getClassName());
		Activity accounts = Robolectric.buildActivity(AccountsListActivity.class, next).setup().get();
		System.out.println(Host.visibleText(accounts));
	}
}
