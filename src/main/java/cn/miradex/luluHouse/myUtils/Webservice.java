package cn.miradex.luluHouse.myUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Webservice {
	// The address of the app's server; every method name is appended to it.
	public static String serviceUrl = "http://127.0.0.1:8080/";

	/**
	 * POSTs the JSON to serviceUrl + methodName and returns the answer's body, or "error" when
	 * the server can't be reached or answers with a failure.
	 */
	public static String getRemoteInfo(String methodName, String json) {

		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(serviceUrl
					+ methodName).openConnection();
			conn.setConnectTimeout(6000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(json.getBytes("UTF-8"));
			os.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "error";
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			is.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		}

	}

}
