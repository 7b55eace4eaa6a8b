/*
 * Tests UserUtils end to end against the in-memory BackendServer, with Robolectric supplying the
 * Context and the main Looper. Each test starts a fresh server on a free port and points
 * Webservice.serviceUrl at it, then calls a UserUtils method. The test reads the reply by idling
 * the main Looper until the handler has received the next Message. Checks look at Message.what,
 * where 0 is success and 1 is failure, at Message.obj, and at the profile UserUtils has stored in
 * the Context.
 */
package cn.miradex.luluHouse.myUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import backend.BackendServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserUtilsTest {
	/**
	 * Robolectric gives each test a new application, so values stored by one test don't leak into
	 * the next; the defaults test depends on this.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private Message last;

	/**
	 * Bound to the main Looper, so messages reach handleMessage only while await idles that
	 * Looper, never on their own.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The Looper recycles a message once it has been dispatched, so a copy is kept for the
			// test to read afterwards.
			last = Message.obtain(msg);
		}
	};

	@Before
	public void startServer() throws Exception {
		// Port 0 picks a free port, so the address differs per run and serviceUrl has to be reset
		// each time. BackendServer.stop clears its users and orders, so every test starts with
		// userId and orderId counting from 1.
		BackendServer.start(0);
		Webservice.serviceUrl = BackendServer.url();
	}

	@After
	public void stopServer() {
		BackendServer.stop();
	}

	/** Waits, bounded, for the next handler message; null when none comes. */
	private Message await(int tries) throws InterruptedException {
		// Cleared first so a message left over from an earlier call isn't mistaken for the answer
		// to this one.
		last = null;
		// Each try idles the Looper and then sleeps 50 ms, so 200 tries wait about 10 s and 40
		// tries about 2 s before giving up with null.
		for (int i = 0; i < tries && last == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return last;
	}

	private Message await() throws InterruptedException {
		return await(200);
	}

	/**
	 * Registering also logs in, so afterwards the stored token and userId belong to this openId
	 * and later calls act as this user.
	 */
	private void registered(String openId) throws InterruptedException {
		UserUtils.register(context, openId, "nick", "icon", "union", handler);
		assertEquals(0, await().what);
	}

	/**
	 * Encodes an all-black RGB image of the given size as PNG bytes in memory.
	 */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void storedProfileReadsBackWhatWasSetAndDefaultsWhenNeverStored() {
		// Nothing has been stored yet, so the getters give their defaults: "" for strings and 0
		// for numbers.
		assertEquals("", UserUtils.getToken(context));
		assertEquals("", UserUtils.getCity(context));
		assertEquals(0L, (long) UserUtils.getUserId(context));
		assertEquals(0f, UserUtils.getWallet(context), 0f);
		UserUtils.setToken(context, "t");
		UserUtils.setUserId(context, 7L);
		UserUtils.setUserNickName(context, "n");
		UserUtils.setUserIcon(context, "i");
		UserUtils.setDeposit(context, 1.5f);
		UserUtils.setWallet(context, 2.5f);
		UserUtils.setIsFranchisee(context, "1");
		UserUtils.setLongitude(context, 3.5f);
		UserUtils.setLatitude(context, 4.5f);
		UserUtils.setLocationName(context, "l");
		UserUtils.setProvince(context, "p");
		UserUtils.setCity(context, "c");
		assertEquals("t", UserUtils.getToken(context));
		assertEquals(7L, (long) UserUtils.getUserId(context));
		assertEquals("n", UserUtils.getUserNickName(context));
		assertEquals("i", UserUtils.getUserIcon(context));
		assertEquals(1.5f, UserUtils.getDeposit(context), 0f);
		assertEquals(2.5f, UserUtils.getWallet(context), 0f);
		assertEquals("1", UserUtils.getIsFranchisee(context));
		assertEquals(3.5f, UserUtils.getLongitude(context), 0f);
		assertEquals(4.5f, UserUtils.getLatitude(context), 0f);
		assertEquals("l", UserUtils.getLocationName(context));
		assertEquals("p", UserUtils.getProvince(context));
		assertEquals("c", UserUtils.getCity(context));
	}

	@Test
	public void clearPreferencesLogsOutAndKeepsIsFranchisee() {
		// The test expects no login at the start and a login once a token and profile are set.
		// After clearPreferences it expects the nickname and city gone but isFranchisee still "1".
		assertFalse(UserUtils.isLogin(context));
		UserUtils.setToken(context, "t");
		UserUtils.setUserNickName(context, "n");
		UserUtils.setCity(context, "c");
		UserUtils.setIsFranchisee(context, "1");
		assertTrue(UserUtils.isLogin(context));
		UserUtils.clearPreferences(context);
		assertFalse(UserUtils.isLogin(context));
		assertEquals("", UserUtils.getUserNickName(context));
		assertEquals("", UserUtils.getCity(context));
		assertEquals("1", UserUtils.getIsFranchisee(context));
	}

	@Test
	public void loginStoresTheProfileAndAnUnknownOpenIdStoresNothing() throws Exception {
		// The server has no user with this openId and answers errorCode 1 with msg "noUser". The
		// test expects that msg as the failure object and expects nothing to be stored.
		UserUtils.login(context, "nobody", handler, false);
		Message msg = await();
		assertEquals(1, msg.what);
		assertEquals("noUser", msg.obj);
		assertFalse(UserUtils.isLogin(context));

		// Registers straight through Webservice, so UserUtils stores nothing here and login is the
		// only source of the profile. As the first user, this one gets userId 1 and isFranchisee
		// "0" from the server.
		Webservice.getRemoteInfo("commonService", new JSONObject().put("soapAction", "register")
				.put("openId", "o1").put("nickName", "Ann").put("userIcon", "icon").toString());
		UserUtils.login(context, "o1", handler, false);
		msg = await();
		assertEquals(0, msg.what);
		JSONObject data = new JSONObject((String) msg.obj).getJSONObject("data");
		// The server creates a new token on every login, so the token from this answer has to be
		// the one stored.
		assertEquals(data.getString("accessToken"), UserUtils.getToken(context));
		assertEquals(1L, (long) UserUtils.getUserId(context));
		assertEquals("Ann", UserUtils.getUserNickName(context));
		assertEquals("icon", UserUtils.getUserIcon(context));
		assertEquals("0", UserUtils.getIsFranchisee(context));

		// With the server gone the connection fails, Webservice returns "error", and the test
		// expects login to pass that on with what 1.
		BackendServer.stop();
		UserUtils.login(context, "o1", handler, false);
		msg = await();
		assertEquals(1, msg.what);
		assertEquals("error", msg.obj);
	}

	@Test
	public void registerSendsTheCleanedNicknameAndRefusesAKnownOpenId() throws Exception {
		// The test expects the stored nickname to be just "Tom", so the emoji, the space and the
		// "!" are dropped before it is stored. It also expects registering to leave the user
		// logged in.
		UserUtils.register(context, "o1", "Tom 😀!", "icon", "union", handler);
		Message msg = await();
		assertEquals(0, msg.what);
		assertEquals("Tom", UserUtils.getUserNickName(context));
		assertTrue(UserUtils.isLogin(context));

		// The same openId again: the server answers "hasUser" and the test expects that as the
		// failure object.
		UserUtils.register(context, "o1", "Tom", "icon", "union", handler);
		msg = await();
		assertEquals(1, msg.what);
		assertEquals("hasUser", msg.obj);

		BackendServer.stop();
		UserUtils.register(context, "o2", "Tom", "icon", "union", handler);
		msg = await();
		assertEquals(1, msg.what);
		assertEquals("error", msg.obj);
	}

	@Test
	public void uploadedIconIsAnsweredByTheNextLogin() throws Exception {
		registered("o1");
		// The server replaces the user's headIcon. Only the next login reads it back into the
		// stored profile.
		UserUtils.uploadUserIcon(context, "newIcon", handler);
		assertEquals(0, await().what);
		UserUtils.login(context, "o1", handler, false);
		await();
		assertEquals("newIcon", UserUtils.getUserIcon(context));
	}

	@Test
	public void editUserPhoneRefusesAPhoneThatAnotherUserHas() throws Exception {
		registered("o1");
		UserUtils.editUserPhone(context, "13800000000", "pw", handler);
		Message msg = await();
		assertEquals(0, msg.what);
		assertEquals("success", msg.obj);

		// Registering o2 switches the stored login to userId 2. The server refuses the phone
		// because userId 1 already has it.
		registered("o2");
		UserUtils.editUserPhone(context, "13800000000", "pw", handler);
		msg = await();
		assertEquals(1, msg.what);
		assertEquals("hasUser", msg.obj);
	}

	@Test
	public void editUserAddressNeedsTheLatestToken() throws Exception {
		registered("o1");
		UserUtils.editUserAddress(context, "Ann", "138", "100000", "Street 1", handler);
		Message msg = await();
		assertEquals(0, msg.what);
		assertEquals("success", msg.obj);

		// Clearing the preferences empties the stored token. The server refuses an empty token, so
		// the call fails with "auth_fail".
		UserUtils.clearPreferences(context);
		UserUtils.editUserAddress(context, "Ann", "138", "100000", "Street 1", handler);
		msg = await();
		assertEquals(1, msg.what);
		assertEquals("auth_fail", msg.obj);
	}

	@Test
	public void ceateYKWOrderAnswersTheOrderIdAndFailsOnAnEmptyAnswer() throws Exception {
		registered("o1");
		// This is the first order since the server was started, so its id is "1".
		UserUtils.ceateYKWOrder(context, "month", 1, handler);
		Message msg = await();
		assertEquals(0, msg.what);
		assertEquals("1", msg.obj);

		// Zero times makes the server answer with an empty body. The test expects UserUtils to
		// treat that as a failure with "" as the object.
		UserUtils.ceateYKWOrder(context, "month", 0, handler);
		msg = await();
		assertEquals(1, msg.what);
		assertEquals("", msg.obj);
	}

	@Test
	public void updateYKWOrderPutsTheCouponOnlyOnTheUsersOwnOrder() throws Exception {
		registered("o1");
		UserUtils.ceateYKWOrder(context, "month", 1, handler);
		String orderId = (String) await().obj;
		UserUtils.updateYKWOrder(context, orderId, "C1", handler);
		Message msg = await();
		assertEquals(0, msg.what);
		assertEquals("success", msg.obj);

		// The order still belongs to userId 1, but the stored login is now userId 2. The server
		// only finds orders whose orderId and userId both match, so it answers "no_order".
		registered("o2");
		UserUtils.updateYKWOrder(context, orderId, "C1", handler);
		msg = await();
		assertEquals(1, msg.what);
		assertEquals("no_order", msg.obj);
	}

	@Test
	public void payOrderAnswersTheOrderUnpaid() throws Exception {
		registered("o1");
		UserUtils.ceateYKWOrder(context, "month", 2, handler);
		String orderId = (String) await().obj;
		// The server answers with the order itself as JSON. It never sets paid, so paid is still
		// false.
		UserUtils.payOrder(context, orderId, handler);
		Message msg = await();
		assertEquals(0, msg.what);
		JSONObject order = new JSONObject((String) msg.obj);
		assertEquals(orderId, order.getString("orderId"));
		assertFalse(order.getBoolean("paid"));
	}

	@Test
	public void anUnreachableServerGivesError() throws Exception {
		UserUtils.setToken(context, "t");
		BackendServer.stop();
		// Calls Webservice directly first, to show that a connection failure gives "error", before
		// checking that payOrder passes it on with what 1.
		assertEquals("error", Webservice.getRemoteInfo("commonService", "{}"));
		UserUtils.payOrder(context, "1", handler);
		Message msg = await();
		assertEquals(1, msg.what);
		assertEquals("error", msg.obj);
	}

	@Test
	public void getErrorDesKnowsTheServersCodes() {
		// The test expects the code to be trimmed, so " no_order " matches like "no_order", and
		// expects "" for a code the method doesn't know.
		assertEquals("已经存在该用户！", UserUtils.getErrorDes("hasUser"));
		assertEquals("系统未查询到您的订单！", UserUtils.getErrorDes(" no_order "));
		assertEquals("", UserUtils.getErrorDes("unknown"));
	}

	@Test
	public void getDeviceIdIsStableUpperCaseHex() {
		String id = UserUtils.getDeviceId(context);
		// The test expects 32 upper-case hex digits and the same value on a second call.
		assertTrue(id, id.matches("[0-9A-F]{32}"));
		assertEquals(id, UserUtils.getDeviceId(context));
	}

	@Test
	public void setBase64BitmapDecodesAnEighthOfEachSide() throws Exception {
		// Decoding at an eighth of each side: 800 / 8 = 100 wide and 400 / 8 = 50 high.
		UserUtils.setBase64Bitmap(Base64.encodeToString(png(800, 400), Base64.DEFAULT), handler);
		Bitmap bitmap = (Bitmap) await().obj;
		assertEquals(100, bitmap.getWidth());
		assertEquals(50, bitmap.getHeight());
	}

	@Test
	public void setHttpBitmapDownloadsAnImageAndIsSilentWhenNothingListens() throws Exception {
		final byte[] image = png(20, 10);
		// A separate local server that answers every request to /a.png with the 20 by 10 PNG.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.png", exchange -> {
			exchange.sendResponseHeaders(200, image.length);
			exchange.getResponseBody().write(image);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png";
		try {
			UserUtils.setHttpBitmap(url, handler);
			Message msg = await();
			assertEquals(0, msg.what);
			assertEquals(20, ((Bitmap) msg.obj).getWidth());
		} finally {
			server.stop(0);
		}
		// The image server is stopped by now, so the download fails. The test expects no message
		// at all, not a what 1, within about 2 s.
		UserUtils.setHttpBitmap(url, handler);
		assertNull(await(40));
	}
}
