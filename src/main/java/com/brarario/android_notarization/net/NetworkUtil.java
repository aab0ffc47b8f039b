/*
 * Synchronous network helpers used by the update check: a connectivity test, an HTTP reachability
 * probe and a whole-body reader. I/O failures are thrown unchecked through rethrow, so callers
 * need no throws clause.
 */
package com.brarario.android_notarization.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetworkUtil {

	public static boolean isNetworkAvailable(Context c) {
		ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		// True only when an active network exists and is connected.
		return (info != null && info.isConnected());
	}

	public static boolean checkUrl(String surl) {
		boolean flag = false;
		LogUtil.debug("传入的url=" + surl);
		HttpURLConnection conn = null;
		try {
			URL url = new URL(surl);
			conn = (HttpURLConnection) url.openConnection();
			// Only the connect phase is limited to 6000 ms; any status other than 200, redirects
			// included, yields false.
			conn.setConnectTimeout(6000);
			if (conn.getResponseCode() == 200) {
				flag = true;
			}
			conn.disconnect();
		} catch (MalformedURLException e) {
			throw rethrow(e);
		} catch (IOException e) {
			throw rethrow(e);
		}
		return flag;
	}

	/** 读取远程url的内容 */
	public static String readUrl(String url) {
		StringBuffer buffer = new StringBuffer();
		BufferedReader br = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = "";
			// readLine drops line terminators, so a multi-line body comes back as one line; bytes
			// are decoded with the platform default charset.
			while ((line = br.readLine()) != null) {
				buffer.append(line);
			}
		} catch (MalformedURLException e) {
			throw rethrow(e);
		} catch (IOException e) {
			throw rethrow(e);
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				throw rethrow(e);
			}
		}
		return buffer.toString();
	}

	/** 抛出受检异常而无需声明 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the checked exception is thrown unchanged; the
		// RuntimeException return type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}

}
