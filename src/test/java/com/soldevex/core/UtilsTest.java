/*
 * Checks the core utility classes by what they return or leave on disk. It covers the AES round
 * trip and key rule, the HMAC-SHA256 digest over flattened parameters, and file save, append,
 * load, copy, mkdir and delete. It also covers key-value file parsing, date parsing, and how the
 * JSON response handlers route success and failure. Each test stands alone, and the file tests
 * write under the Robolectric application's files directory.
 */
package com.soldevex.core;

import static org.junit.Assert.*;

import android.os.Environment;

import com.soldevex.core.handler.JSONArrayHandler;
import com.soldevex.core.handler.JSONObjectHandler;
import com.soldevex.core.util.AESUtils;
import com.soldevex.core.util.DateUtils;
import com.soldevex.core.util.DigestUtils;
import com.soldevex.core.util.FileUtils;
import com.soldevex.core.util.HashMapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void aesRoundTripsWithA16CharacterKeyOnly() throws Exception {
		// The same 16-character key encrypts and decrypts, and the text mixes ASCII with CJK
		// characters, so the round trip also covers multibyte text.
		String sealed = AESUtils.encrypt("0123456789abcdef", "text 文字");
		assertEquals("text 文字", AESUtils.decrypt("0123456789abcdef", sealed));
		// A 5-character key must throw with exactly this message. fail() raises an AssertionError,
		// which the catch of Exception does not take, so a missing exception fails the test.
		try {
			AESUtils.encrypt("short", "text");
			fail();
		} catch (Exception e) {
			assertEquals("key length must be = 16 !", e.getMessage());
		}
	}

	@Test
	public void digestSignsSortedSpreadParamsWithoutDigest() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("b", "2");
		params.put("a", new String[] { "y", "x" });
		params.put("c", Arrays.asList("z"));
		params.put("digest", "old");
		params.put("n", null);
		// Worked expectation: "digest" and the null-valued "n" are left out, and keys are sorted
		// a, b, c. Each array or list value is spread as key+value with the array's values in
		// order x, y, giving "ax"+"ay"+"b2"+"cz" = "axayb2cz", signed with HMAC-SHA256 under "key"
		// as hex.
		String want = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, "key").hmacHex("axayb2cz");
		assertEquals(want, DigestUtils.digest("key", params));
	}

	@Test
	public void fileUtilsCopySaveLoadMkdirAndDelete() {
		String dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fu").getPath();
		// The varargs save joins its pieces and creates the missing "a" directory. The boolean
		// overload with true appends, so the file ends as "xy\nz".
		assertTrue(FileUtils.save(dir + "/a/one.txt", "x", "y\n"));
		assertTrue(FileUtils.save(dir + "/a/one.txt", true, "z"));
		assertEquals("xy\nz", FileUtils.load(dir + "/a/one.txt"));
		// A missing file loads as null, not as an empty string.
		assertNull(FileUtils.load(dir + "/none.txt"));

		// Copying creates the missing "b/c" parents. With overwrite false an existing target is
		// kept and false is returned; with true it is replaced.
		assertTrue(FileUtils.copyFile(dir + "/a/one.txt", dir + "/b/c/two.txt", false));
		assertEquals("xy\nz", FileUtils.load(dir + "/b/c/two.txt"));
		FileUtils.save(dir + "/a/three.txt", "new");
		assertFalse(FileUtils.copyFile(dir + "/a/three.txt", dir + "/b/c/two.txt", false));
		assertEquals("xy\nz", FileUtils.load(dir + "/b/c/two.txt"));
		assertTrue(FileUtils.copyFile(dir + "/a/three.txt", dir + "/b/c/two.txt", true));
		assertEquals("new", FileUtils.load(dir + "/b/c/two.txt"));

		// Given a file path, mkdir creates its parent directories d/e.
		FileUtils.mkdir(dir + "/d/e/file.txt");
		assertTrue(new File(dir + "/d/e").isDirectory());
		String storage = FileUtils.createStorageDirectory("core/store");
		// The relative path is resolved under external storage and created there.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "core/store").getPath(), storage);
		assertTrue(new File(storage).isDirectory());

		// Deleting the top directory removes the whole tree beneath it.
		FileUtils.delete(new File(dir));
		assertFalse(new File(dir).exists());
	}

	@Test
	public void hashMapFileStopsAtTheFirstLineThatIsNoPair() {
		String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "map.txt").getPath();
		// "a==1" gives a=1 and " b == 2 " is trimmed to b=2. "no pair" ends the reading, so c==3
		// after it never reaches the map.
		FileUtils.save(path, "a==1\n b == 2 \nno pair\nc==3\n");
		Map<String, String> want = new HashMap<String, String>();
		want.put("a", "1");
		want.put("b", "2");
		assertEquals(want, HashMapUtils.loadFile(path));
		assertNull(HashMapUtils.loadFile(path + ".none"));
	}

	@Test
	public void dateUtilsParsesWithTheDefaultOrAGivenPattern() {
		// With no pattern, "yyyy-MM-dd HH:mm:ss"-style text is accepted; in GregorianCalendar,
		// month 0 is January.
		assertEquals(new GregorianCalendar(2020, 0, 2, 3, 4, 5).getTime(),
				DateUtils.formatStr2Date("2020-01-02 03:04:05"));
		assertEquals(new GregorianCalendar(2020, 0, 2).getTime(), DateUtils.formatStr2Date("2020/01/02", "yyyy/MM/dd"));
		// Text that does not parse yields null rather than an exception.
		assertNull(DateUtils.formatStr2Date("2 Jan"));
	}

	@Test
	public void jsonHandlersGetSuccessesAndErrorsGetFailures() throws Exception {
		final List<Object> got = new ArrayList<Object>();
		JSONObjectHandler objects = new JSONObjectHandler() {
			public void handler(boolean result, String resultCode, String msg, JSONObject data) {
				got.add(resultCode + " " + msg + " " + data.optInt("n"));
			}
			public void error(String resultCode, String msg) {
				got.add("error " + resultCode + " " + msg);
			}
		};
		// result true goes to handler with code "core.get.success", built from the method name.
		// result false without resultCode goes to error as "core.get.error". A given resultCode
		// such as E1 is passed on unchanged, even for the mixed-case method "Post".
		objects.handler("GET", "{\"result\":true,\"message\":\"ok\",\"data\":{\"n\":7}}");
		objects.handler("GET", "{\"result\":false,\"message\":\"no\"}");
		objects.handler("Post", "{\"result\":false,\"resultCode\":\"E1\",\"message\":\"bad\"}");
		JSONArrayHandler arrays = new JSONArrayHandler() {
			public void handler(boolean result, String resultCode, String msg, JSONArray data) {
				got.add(data);
			}
			public void error(String resultCode, String msg) {
			}
		};
		// A null "data" reaches the array handler as null, which is why the expected list ends
		// with null.
		arrays.handler("GET", "{\"result\":true,\"data\":null}");
		assertEquals(Arrays.asList("core.get.success ok 7", "error core.get.error no", "error E1 bad", null), got);
	}
}
