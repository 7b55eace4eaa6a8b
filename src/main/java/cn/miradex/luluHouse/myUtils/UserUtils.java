/*
 * Keeps the signed-in user's profile and location in the private "phone" SharedPreferences file,
 * and sends the account, avatar, address and order requests through Webservice. Each setter opens
 * the file, writes one key and commits synchronously. Each getter reads one key and falls back to
 * an empty string or zero. Each network method builds its JSON body on the calling thread, reading
 * the stored userId and token at that moment. It then starts a new Thread that calls
 * Webservice.getRemoteInfo and reports back through the caller's Handler with what=0 or what=1.
 */
package cn.miradex.luluHouse.myUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUtils {
	/**
	 * Every getter and setter reassigns this field, so it only ever refers to the "phone" file. It
	 * is shared across threads and carries nothing that matters from one call to the next.
	 */
	public static SharedPreferences preferences;
	/**
	 * The synchronized setters lock on the class, so two setters never interleave their edit and
	 * commit. The unsynchronized getters can still reassign preferences while a setter is running.
	 */
	public static SharedPreferences.Editor editor;
	/**
	 * Log tag for the debug output in getDeviceId.
	 */
	public static String tag="userUtil";

	/**
	 * Returns "" before the first login and after clearPreferences; isLogin tests for exactly that
	 * value.
	 */
	public static String getToken(Context context) {

		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);

		return preferences.getString("accessToken", "");

	}
	
	/**
	 * commit writes before it returns, so a later getToken on any thread sees the new token. login
	 * calls this from its worker thread.
	 */
	public static synchronized void setToken(Context context,String accessToken) {
		 
		preferences = context.getSharedPreferences("phone",
					context.MODE_PRIVATE);
		editor=preferences.edit();
		editor.putString("accessToken", accessToken);
		editor.commit();
		
	}

	/**
	 * The value is stored exactly as the login response gives it, and reads as "" until the first
	 * successful login.
	 */
	public static String getIsFranchisee(Context context) {

		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);

		return preferences.getString("isFranchisee", "");
	}
	public static synchronized void setIsFranchisee(Context context,String isFranchisee) {
		 
		preferences = context.getSharedPreferences("phone",
					context.MODE_PRIVATE);
		editor=preferences.edit();
		editor.putString("isFranchisee", isFranchisee);
		editor.commit();
		
	}
	
	/**
	 * putLong takes a primitive, so a null userId is auto-unboxed and throws NullPointerException.
	 */
	public static synchronized void setUserId(Context context, Long userId) {

		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putLong("userId", userId);
		editor.commit();

	}

	/**
	 * Returns 0 when no user is stored; the requests below then send that 0 as the user id.
	 */
	public static Long getUserId(Context context) {
		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);

		return preferences.getLong("userId", 0);

	}
	
	
	/**
	 * Money values are kept as float, so login narrows the response's double. For example,
	 * 12.3456789 is stored as about 12.345679.
	 */
	public static synchronized void setDeposit(Context context, float deposit) {

		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putFloat("deposit", deposit);
		editor.commit();

	}

	public static float getDeposit(Context context) {

		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);

		return preferences.getFloat("deposit", 0);

	}
	
	public static synchronized void setWallet(Context context, float wallet) {

		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putFloat("wallet", wallet);
		editor.commit();

	}
	
	public static float getWallet(Context context) {
		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);

		return preferences.getFloat("wallet", 0);

	}

	
	public static synchronized void setUserNickName(Context context, String userName) {

		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("nickName", userName);
		editor.commit();

	}

	public static String getUserNickName(Context context) {
		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);

		return preferences.getString("nickName", "");

	}
	
	public static synchronized void setUserIcon(Context context, String userIcon) {

		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("icon", userIcon);
		editor.commit();

	}

	public static String getUserIcon(Context context) {
		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);

		return preferences.getString("icon", "");

	}
	
	/**
	 * Coordinates are floats too and keep about seven significant digits. For example, 116.397128
	 * is held as about 116.39713.
	 */
	public static synchronized void setLongitude(Context context, float longitude) {

		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putFloat("longitude", longitude);
		editor.commit();

	}
	
	public static float getLongitude(Context context) {
		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);

		return preferences.getFloat("longitude", 0);

	}
	public static synchronized void setLatitude(Context context, float latitude) {

		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putFloat("latitude", latitude);
		editor.commit();

	}

	public static float getLatitude(Context context) {
		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);

		return preferences.getFloat("latitude", 0);

	}
	
	public static synchronized void setLocationName(Context context, String locationName) {

		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("locationName", locationName);
		editor.commit();

	}

	public static String getLocationName(Context context) {
		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);

		return preferences.getString("locationName", "");

	}
	
	public static synchronized void setProvince(Context context, String province) {

		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("province", province);
		editor.commit();

	}

	public static String getProvince(Context context) {
		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);

		return preferences.getString("province", "");

	}
	
	public static synchronized void setCity(Context context, String city) {

		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("city", city);
		editor.commit();

	}

	public static String getCity(Context context) {
		preferences = context.getSharedPreferences("phone",
				context.MODE_PRIVATE);

		return preferences.getString("city", "");

	}
	
	/**
	 * True for any non-empty token; the token is not checked with the server.
	 */
	public static boolean isLogin(Context context) {

		return !"".equals(getToken(context));

	}
	
	/**
	 * Commits eleven keys one at a time, each through its own synchronized setter. isFranchisee is
	 * not among them and keeps its last value. Afterwards isLogin returns false and getUserId
	 * returns 0.
	 */
	public static void clearPreferences(Context context) {

		setToken(context, "");
		setUserNickName(context, "");
		setUserIcon(context, "");
		setUserId(context, 0L);
		setDeposit(context, 0f);
		setWallet(context, 0f);
		setLongitude(context, 0f);
		setLatitude(context, 0f);
		setLocationName(context, "");
		setProvince(context, "");
		setCity(context, "");

	}
	
	
	/**
	 * Posts what=0 with the raw response on success, or what=1 with the server's "msg" when
	 * errorCode is non-zero, or with the raw response (such as "error") when it can't be read.
	 * Handler messages arrive on the handler's own looper thread.
	 */
	public static void login(final Context context, String openId,
			final Handler handler, final boolean isFirstLogin) {

		// The device id is computed on the caller's thread, before the worker starts, because it
		// needs system services from the context.
		String deviceId = getDeviceId(context);

		JSONObject json = new JSONObject();
		try {
			json.put("soapAction", "login");
			json.put("openId", openId);
			json.put("deviceId", deviceId);

			// The worker thread makes the blocking network call. It only reads json, and every put
			// has finished before start is called.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String result = Webservice.getRemoteInfo(
							"commonService", json.toString());
					// Prints the raw reply before parsing, so failed parses can still be inspected
					// in the output.
					System.out.println("userUtil:" + result);
					JSONObject resultRootJson;
					try {
						resultRootJson = new JSONObject(result);
						// Profile fields are committed before the message is sent, so the handler
						// sees updated preferences. If a key is missing, getString throws partway
						// through. Fields already stored stay saved, and what=1 is sent with the raw
						// response.
						if (resultRootJson.getInt("errorCode") == 0) {
							JSONObject resultJson=resultRootJson.getJSONObject("data");
							setToken(context, resultJson.getString("accessToken"));
							setUserId(context, resultJson.getLong("userId"));
							setUserNickName(context, resultJson.getString("userNickName"));
							setUserIcon(context, resultJson.getString("headIcon"));
							setDeposit(context, (float) resultJson.getDouble("deposit"));
							setWallet(context, (float) resultJson.getDouble("wallet"));
							setIsFranchisee(context, resultJson.getString("isFranchisee"));
							Message msg = new Message();
							msg.what = 0;
							msg.obj = result;
							handler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = 1;
							msg.obj = resultRootJson.getString("msg");
							handler.sendMessage(msg);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
						handler.sendMessage(msg);
					}

				}
			}).start();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	

	
	/**
	 * Registers the account. On errorCode 0 it chains straight into login with the same openId and
	 * handler, so the caller gets login's what=0 or what=1 message rather than a separate register
	 * result. On a non-zero errorCode it posts what=1 with the server's msg, or with the raw reply
	 * when that reply cannot be read as JSON carrying errorCode.
	 */
	public static void register(final Context context,final String openId, final String nickName,
			final String userIcon, final String unionId,final Handler handler) {

		// 1.获取设备Id
		String deviceId = getDeviceId(context);

		// 2.初始化一个传入后台的数据（注册）
		JSONObject json = new JSONObject();
		try {

			json.put("soapAction", "register");
			json.put("openId", openId);
			json.put("deviceId", deviceId);
			json.put("nickName", nickName==null?"":nickName.replaceAll("[^0-9a-zA-Z\u4e00-\u9fa5_]+", ""));
			json.put("userIcon", userIcon);
			json.put("unionId", unionId);

			// 3.开启一个新线程去请求
			new Thread(new Runnable() {
				@Override
				public void run() {

					String result = Webservice.getRemoteInfo("commonService",
							json.toString());

					JSONObject resultJson;
					System.out.println("userUtil:" + result);
					try {
						resultJson = new JSONObject(result);

						// 当返回为0时表示操作成功
						if (resultJson.getInt("errorCode") == 0) {

							// login starts its own thread, so this worker ends at once and the
							// handler receives exactly one message, from login.
							login(context, openId, handler, true);
							

						}

						else {
							Message msg = new Message();
							msg.what = 1;
							msg.obj = resultJson.getString("msg");
							handler.sendMessage(msg);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
						handler.sendMessage(msg);
					}

				}
			}).start();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// 用户上传头像
	public static void uploadUserIcon(Context context, String userIcon, final Handler handler) {

		// 初始化一个传入后台的数据
		JSONObject json = new JSONObject();
		try {

			// The stored userId and token are read here, before the thread starts, so the request
			// carries their values at call time.
			json.put("userId", getUserId(context));
			json.put("accessToken", getToken(context));
			json.put("userIcon", userIcon);

			// 开启一个新线程去请求
			new Thread(new Runnable() {
				@Override
				public void run() {

					String result = Webservice.getRemoteInfo("uploadIcon",
							json.toString());

					// Only the exact strings "auth_fail" and "error" count as failure. Any other
					// reply, including "", is passed on as what=0 with the raw text.
					if ("auth_fail".equals(result) || "error".equals(result)) {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
						handler.sendMessage(msg);
					}

					else {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = result;
						handler.sendMessage(msg);
					}

				}
			}).start();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	// 通过错误代码获取错误描述
	public static String getErrorDes(String code) {
		// Maps a reply code to a Chinese message for display, comparing the trimmed code, so "
		// error " matches "error". Unknown codes give "". code must not be null because trim is
		// called on it. "no_order" and "noOrderId" map to the same text.
		String des = "";
		if ("error".equals(code.trim())) {
			des = "请检查网络是否连接正常！";
		} else {
			if ("hasUser".equals(code.trim())) {
				des = "已经存在该用户！";
			} else {
				if ("noUser".equals(code.trim())) {
					des = "用户名或密码不对！";
				} else {
					if ("auth_fail".equals(code.trim())) {
						des = "用户授权失败，请重新注销登录！";
					} else {
						if ("noKnowId".equals(code.trim())) {
							des = "云端没有收藏过该知识！";
						} else {
							if ("hasFaved".equals(code.trim())) {
								des = "云端已经收藏过该知识！";
							} else {
								if ("has_bindding".equals(code.trim())) {
									des = "该账号已经完成过扫码赠送药币活动！";
								} else {
									if ("no_partner".equals(code.trim())) {
										des = "非法二维码！";
									} else {
										if ("hasOrderThisCommodity"
												.equals(code.trim())) {
											des = "检测到您已经有该商品的未支付订单，请到订单页面查看！";
										} else {
											if ("no_order".equals(code.trim())) {
												des = "系统未查询到您的订单！";
											}else{
												if ("userHasNoAddress".equals(code.trim())) {
													des = "未设置地址，请到个人中心完善！";
												} else{
													if ("noOrderId".equals(code.trim())) {
														des = "系统未查询到您的订单！";
													} 
												}
												
											}

										}

									}

								}

							}

						}

					}

				}

			}

		}

		return des;
	}

	/**
	 * 获取设备ID
	 * 
	 * @param context
	 *            Context 上下文
	 * @return String 唯一设备ID
	 */
	public static String getDeviceId(Context context) {
		// Builds an id from three parts: the telephony device id, a string of Build field lengths,
		// and the Wi-Fi MAC. It then hashes them, so the result stays the same only while all
		// three inputs stay the same.
		TelephonyManager TelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Android documents a null return when no device id is available. String concatenation
		// then writes it as "null" in the joined value.
		String szImei = TelephonyMgr.getDeviceId();
		Log.d(tag, "szImei = " + szImei);

		/** DeviceInfo **/
		String m_szDevIDShort = "35" + (Build.BOARD.length() % 10)
				+ (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
				+ (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10)
				+ (Build.HOST.length() % 10) + (Build.ID.length() % 10)
				+ (Build.MANUFACTURER.length() % 10)
				+ (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
				+ (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
				+ (Build.USER.length() % 10); // 13 digits
		// The short id above takes each Build field's length modulo 10. For example, a MODEL of
		// length 7 gives 7 and one of length 12 gives 2, so different devices can produce the same
		// digits.
		Log.d(tag, "m_szDevIDShort = " + m_szDevIDShort);

		// wifi MAC
		String m_szWLANMAC;
		// getConnectionInfo supplies the MAC that becomes the third part of the joined string.
		m_szWLANMAC = ((WifiManager) context
				.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()
				.getMacAddress();
		Log.d(tag, "m_szWLANMAC = " + m_szWLANMAC);

		// The parts are joined with "_" separators, so the same three values always give the same
		// string before hashing.
		String m_szLongID = szImei + "_" + m_szDevIDShort + "_" + m_szWLANMAC;
		// compute md5
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// MD5 over the joined string yields 16 bytes, which the loop below turns into 32 hex
		// characters.
		m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
		// get md5 bytes
		byte p_md5Data[] = m.digest();
		// create a hex string
		String m_szUniqueID = new String();
		for (int i = 0; i < p_md5Data.length; i++) {
			// Masking with 0xFF maps a negative byte into 0 to 255; for example, byte -1 becomes
			// 255, "ff". Values from 0 to 15 print as one hex digit, so a "0" is put in front: 10
			// becomes "0a".
			int b = (0xFF & p_md5Data[i]);
			// if it is a single digit, make sure it have 0 in front (proper
			// padding)
			if (b <= 0xF)
				m_szUniqueID += "0";
			// add number to string
			m_szUniqueID += Integer.toHexString(b);
		} // hex string to uppercase
		// Upper-casing turns "0a" into "0A", so the returned id is 32 characters drawn from 0 to 9
		// and A to F.
		m_szUniqueID = m_szUniqueID.toUpperCase();
		return m_szUniqueID;
	}

	
	
	/**
	 * BASE64解码为图片
	 */
	public static void setBase64Bitmap(String icon,final Handler handler) {

		// Decodes on the calling thread and posts what=0 in every case. If Base64 decoding fails
		// or the bytes are not an image, msg.obj is null.
		byte[] imgByte = null;
		Bitmap bitmap = null;
		InputStream input = null;
		
		try {
			imgByte = Base64.decode(icon, Base64.DEFAULT);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Sampling by 8 shrinks each side to one eighth. For example, an 800x640 image decodes
			// to 100x80, which is 1/64 of the pixels.
			options.inSampleSize = 8;
			
				input = new ByteArrayInputStream(imgByte);
					        
				SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(
						BitmapFactory.decodeStream(input, null, options));
					        
				bitmap = softRef.get();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		Message msg = new Message();
		msg.what = 0;
		msg.obj = bitmap;
		handler.sendMessage(msg);

	}
	
	
	/**
	 * Downloads and decodes on a new thread, then posts what=0 with the bitmap; the bitmap is null
	 * when the data is not an image. Any exception, a timeout included, is printed and no message
	 * is posted, so the handler may never hear back.
	 */
	public static void setHttpBitmap(final String url, final Handler handle) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					URL myFileURL = new URL(url);

					HttpURLConnection conn = (HttpURLConnection) myFileURL
							.openConnection();
					// The 6000 ms limit covers connecting only; no read timeout is set here.
					conn.setConnectTimeout(6000);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					InputStream is = conn.getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();
					Message message = new Message();
					message.what = 0;
					message.obj = bitmap;
					handle.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}).start();

	}
	
	/**
	 * Sends the stored user id under the "userName" key, together with the token, the new phone
	 * and the password, to "editUserPhone".
	 */
	public static void editUserPhone(final Context context,String phone, String password,
			final Handler userPhoneHandler) {

		// 初始化一个传入后台的数据
		JSONObject json = new JSONObject();
		try {

			json.put("userName", getUserId(context));
			json.put("accessToken", getToken(context));
			json.put("phone", phone);
			json.put("password", password);

			// 开启一个新线程去请求
			new Thread(new Runnable() {
				@Override
				public void run() {

					String result = Webservice.getRemoteInfo("editUserPhone",
							json.toString());

					// "hasUser" also counts as failure, and getErrorDes turns it into its
					// user-already-exists text.
					if ("auth_fail".equals(result) || "error".equals(result)||"hasUser".equals(result)) {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
						userPhoneHandler.sendMessage(msg);
					}

					else {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = result;
						userPhoneHandler.sendMessage(msg);
					}

				}
			}).start();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Posts to "commonService" with action "editAddress". Unlike login and uploadUserIcon, it
	 * sends the token under the "token" key rather than "accessToken".
	 */
	public static void editUserAddress(final Context context,String name, String phone,
			String code,String addressStr,final Handler userAddressHandler) {

		// 初始化一个传入后台的数据
		JSONObject json = new JSONObject();
		try {
			json.put("action", "editAddress");
			json.put("userId", getUserId(context));
			json.put("token", getToken(context));
			json.put("name", name);
			json.put("phone", phone);
			json.put("code", code);
			json.put("addressStr", addressStr);

			// 开启一个新线程去请求
			new Thread(new Runnable() {
				@Override
				public void run() {

					String result = Webservice.getRemoteInfo("commonService",
							json.toString());

					// The reply is not parsed here; the handler gets the raw string on both paths.
					if ("auth_fail".equals(result) || "error".equals(result)) {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
						userAddressHandler.sendMessage(msg);
					}

					else {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = result;
						userAddressHandler.sendMessage(msg);
					}

				}
			}).start();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * type and times go to "commonService" with action "ceateYKWOrder"; times is sent as a JSON
	 * number.
	 */
	public static void ceateYKWOrder(final Context context,String type, int times,final Handler handler) {

		// 初始化一个传入后台的数据
		JSONObject json = new JSONObject();
		try {
			json.put("action", "ceateYKWOrder");
			json.put("userId", getUserId(context));
			json.put("token", getToken(context));
			json.put("type", type);
			json.put("times", times);

			// 开启一个新线程去请求
			new Thread(new Runnable() {
				@Override
				public void run() {

					String result = Webservice.getRemoteInfo("commonService",
							json.toString());

					// An empty reply also counts as failure here, so the handler gets what=1 with
					// "".
					if ("auth_fail".equals(result) || "error".equals(result)||"".equals(result)) {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
						handler.sendMessage(msg);
					}

					else {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = result;
						handler.sendMessage(msg);
					}

				}
			}).start();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Like editUserPhone, this sends the stored user id under "userName". "no_order" is one of its
	 * failure replies.
	 */
	public static void updateYKWOrder(final Context context,String orderId, String couponCode,final Handler handler) {

		// 初始化一个传入后台的数据
		JSONObject json = new JSONObject();
		try {
			json.put("action", "updateYKWOrder");
			json.put("userName", getUserId(context));
			json.put("token", getToken(context));
			json.put("orderId", orderId);
			json.put("couponCode", couponCode);

			// 开启一个新线程去请求
			new Thread(new Runnable() {
				@Override
				public void run() {

					String result = Webservice.getRemoteInfo("commonService",
							json.toString());

					// getErrorDes maps "no_order" to its order-not-found text, so the handler can
					// show that text directly.
					if ("no_order".equals(result) || "auth_fail".equals(result) || "error".equals(result)) {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
						handler.sendMessage(msg);
					}

					else {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = result;
						handler.sendMessage(msg);
					}

				}
			}).start();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Sends orderId with action "payYKWByWeixin". The raw reply goes to the handler as what=0
	 * unless it is exactly "auth_fail" or "error".
	 */
	public static void payOrder(final Context context,String orderId,final Handler handler) {

		// 初始化一个传入后台的数据
		JSONObject json = new JSONObject();
		try {
			json.put("action", "payYKWByWeixin");
			json.put("userId", getUserId(context));
			json.put("token", getToken(context));
			json.put("orderId", orderId);

			
			// 开启一个新线程去请求
			new Thread(new Runnable() {
				@Override
				public void run() {

					String result = Webservice.getRemoteInfo("commonService",
							json.toString());

					if ("auth_fail".equals(result) || "error".equals(result)) {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
						handler.sendMessage(msg);
					}

					else {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = result;
						handler.sendMessage(msg);
					}

				}
			}).start();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
