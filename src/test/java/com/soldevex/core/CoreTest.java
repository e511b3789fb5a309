/*
 * Robolectric tests for the core library: a minimal AbstractDataService subclass that makes
 * folders, restores the saved user into HttpUtils' static fields, stores values and encrypts; a
 * SQLite helper that runs its create statements on first open; UI, which runs work off the main
 * thread with callbacks on it; a radio-group tab adapter; and a broadcast receiver wrapper.
 * forgetUser clears the HttpUtils statics after every test, because DataService's constructor sets
 * them.
 */
package com.soldevex.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.soldevex.core.adapter.RadioGroupTablineFragmentAdapter;
import com.soldevex.core.handler.ReceiverLoaderHandler;
import com.soldevex.core.util.HttpUtils;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Supplies the abstract hooks with minimal stubs; encryptWith installs a public key built from
	 * Base64 modulus and exponent, then calls the inherited encrypt.
	 */
	static class DataService extends AbstractDataService {
		DataService(Context context) throws Exception {
			super(context, "coretest");
		}
		String encryptWith(String modulus, String exponent, String data) throws Exception {
			this.publicKey = (RSAPublicKey) getPublicKey(modulus, exponent);
			return encrypt(data);
		}
		public SharedPreferences getSharedPreferences(Context context) {
			return context.getSharedPreferences("core", Context.MODE_PRIVATE);
		}
		public String getPassword(Context context) { return null; }
		public String getUsername(Context context) { return null; }
		public void sync(Context context) { }
	}

	public static class Page extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
			return new TextView(inflater.getContext());
		}
	}

	/**
	 * HttpUtils keeps the user in static fields that outlive a test, so they are cleared each
	 * time.
	 */
	@After
	public void forgetUser() {
		HttpUtils.principal = null;
		HttpUtils.digestKey = null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dataServiceMakesFoldersRestoresUserStoresAndEncrypts() throws Exception {
		DataService ds = new DataService(app);
		assertTrue(new File(ds.getPath("/cache")).isDirectory());
		SharedPreferences sp = ds.getSharedPreferences(app);
		ds.save(sp, "user", new JSONObject().put("username", "ann").put("salt", "s3"));
		// A fresh instance reads the saved "user" JSON and copies its username and salt into
		// HttpUtils.
		new DataService(app);
		assertEquals("ann", HttpUtils.principal);
		assertEquals("s3", HttpUtils.digestKey);

		ds.save(sp, "k", "v");
		assertEquals("v", ds.load(sp, "k", "d"));
		// Saving null removes the value, so load falls back to the default "d"; a null JSONObject
		// likewise makes load return null.
		ds.save(sp, "k", (String) null);
		assertEquals("d", ds.load(sp, "k", "d"));
		assertEquals("s3", ds.load(sp, "user").getString("salt"));
		ds.save(sp, "user", (JSONObject) null);
		assertNull(ds.load(sp, "user"));

		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
		// The modulus and exponent go in as Base64 of BigInteger bytes, flag 0 being DEFAULT.
		String sealed = ds.encryptWith(Base64.encodeToString(pub.getModulus().toByteArray(), 0),
				Base64.encodeToString(pub.getPublicExponent().toByteArray(), 0), "secret 1");
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
		// Decrypting with PKCS1 padding and the private key proves encrypt returns Base64 of
		// RSA/PKCS1 ciphertext.
		assertEquals("secret 1", new String(c.doFinal(Base64.decode(sealed, 0))));

		// Form encoding in UTF-8: space becomes "+", "&" becomes %26, "=" becomes %3D, and the CJK
		// character becomes its three UTF-8 bytes; null gives "".
		assertEquals("a+b%26c%3D%E4%B8%AD", ds.encodeUri("a b&c=中"));
		assertEquals("", ds.encodeUri(null));
		JSONObject o = new JSONObject().put("a", "null").put("b", JSONObject.NULL).put("c", "x");
		// Both the text "null" and JSON null read as null.
		assertNull(ds.getString(o, "a"));
		assertNull(ds.getString(o, "b"));
		assertEquals("x", ds.getString(o, "c"));
	}

	@Test
	public void sqliteHelperCreatesTablesOnceOnFirstOpen() {
		String[] create = { "CREATE TABLE note (id INTEGER PRIMARY KEY, text TEXT)" };
		SQLiteDatabaseHelper helper = new SQLiteDatabaseHelper(app, "core.db", create);
		// The database file is only created on the first getWritableDatabase.
		assertFalse(app.getDatabasePath("core.db").exists());
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("INSERT INTO note (text) VALUES (?)", new Object[] { "one" });
		helper.close();

		// a second create would fail: the table is there already
		db = new SQLiteDatabaseHelper(app, "core.db", create).getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT text FROM note WHERE id = ?", new String[] { "1" });
		assertTrue(cur.moveToFirst());
		assertEquals("one", cur.getString(0));
		cur.close();
		db.close();
	}

	@Test
	public void uiRunsWorkOffTheMainThreadAndTheCallbackOnIt() throws Exception {
		// handler(work, callback) runs work on another thread and then posts the callback to the
		// main thread.
		UI ui = new UI();
		final Thread main = Thread.currentThread();
		final AtomicReference<Thread> worker = new AtomicReference<Thread>();
		final AtomicReference<Thread> callback = new AtomicReference<Thread>();
		ui.handler(() -> worker.set(Thread.currentThread()), () -> {
			assertNotNull(worker.get());
			callback.set(Thread.currentThread());
		});
		long deadline = System.currentTimeMillis() + 5000;
		// Idling the main looper each pass is what lets the posted callback run; the loop gives up
		// after 5 seconds.
		while (callback.get() == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(5);
			idle();
		}
		assertNotSame(main, worker.get());
		assertSame(main, callback.get());

		final List<String> got = new ArrayList<String>();
		// The string-keyed form only posts: nothing runs until the looper is idled.
		ui.handler("m", () -> got.add("m"));
		assertTrue(got.isEmpty());
		idle();
		assertEquals(Arrays.asList("m"), got);
	}

	@Test
	public void tabAdaptersShowTheCheckedTabAndHonourAVeto() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		FrameLayout content = new FrameLayout(activity);
		content.setId(View.generateViewId());
		RadioGroup group = new RadioGroup(activity);
		List<Fragment> pages = new ArrayList<Fragment>();
		for (int i = 0; i < 3; i++) {
			RadioButton rb = new RadioButton(activity);
			rb.setId(View.generateViewId());
			group.addView(rb);
			pages.add(new Page());
		}
		LinearLayout lineBar = new LinearLayout(activity);
		ImageView line = new ImageView(activity);
		lineBar.addView(line, new LinearLayout.LayoutParams(0, 4));
		root.addView(group);
		root.addView(lineBar);
		root.addView(content);
		activity.setContentView(root);

		// The line's width becomes 300 / 3 = 100, and its left margin is the tab index × 100.
		// Returning false from onCheckedChanged vetoes the switch, so tab 2 is refused here.
		RadioGroupTablineFragmentAdapter adapter = new RadioGroupTablineFragmentAdapter(
				activity.getSupportFragmentManager(), pages, content.getId(), group, 300, line, 0, 0, 0, 0) {
			@Override
			public boolean onCheckedChanged(int index) {
				return index != 2;
			}
		};
		// The first tab is shown once pending fragment transactions run.
		idle();
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) line.getLayoutParams();
		assertTrue(pages.get(0).isVisible());
		assertEquals(100, lp.width);
		assertEquals(0, lp.leftMargin);

		((RadioButton) group.getChildAt(1)).setChecked(true);
		idle();
		assertEquals(1, adapter.getCurrentTab());
		assertTrue(pages.get(1).isVisible());
		assertTrue(pages.get(0).isHidden());
		assertEquals(100, lp.leftMargin);

		((RadioButton) group.getChildAt(2)).setChecked(true);
		idle();
		// The veto re-checks button 1, leaves page 2 unadded and keeps the line at 100.
		assertEquals(1, adapter.getCurrentTab());
		assertEquals(group.getChildAt(1).getId(), group.getCheckedRadioButtonId());
		assertFalse(pages.get(2).isAdded());
		assertEquals(100, lp.leftMargin);

		((RadioButton) group.getChildAt(0)).setChecked(true);
		idle();
		assertTrue(pages.get(0).isVisible());
		assertTrue(pages.get(1).isHidden());
		// Returning to tab 0 shows page 0 again, hides page 1 and moves the line back to margin 0.
		assertEquals(0, lp.leftMargin);
	}

	@Test
	public void receiverGetsTheActionOnlyWhileLoaded() {
		final List<String> got = new ArrayList<String>();
		ReceiverLoaderHandler receiver = new ReceiverLoaderHandler(app, "core.TEST",
				intent -> got.add(intent.getStringExtra("v")));
		// The receiver is registered only by load and unregistered by unload.
		receiver.load();
		app.sendBroadcast(new Intent("core.TEST").putExtra("v", "1"));
		app.sendBroadcast(new Intent("core.OTHER").putExtra("v", "x"));
		idle();
		receiver.unload();
		app.sendBroadcast(new Intent("core.TEST").putExtra("v", "2"));
		idle();
		// Only the matching action sent while loaded arrived: the other action and the broadcast
		// after unload were not seen.
		assertEquals(Arrays.asList("1"), got);
	}
}
