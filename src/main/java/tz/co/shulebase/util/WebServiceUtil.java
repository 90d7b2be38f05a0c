/*
 * Sends JSON requests to the server as HTTP POST bodies and parses each reply as JSON. Both call
 * methods first run checkHostVerification, which installs hostname and TLS trust wrappers that log
 * and delegate to the platform defaults. They then post to SERVER plus "/" plus the service name
 * via sendPost. Any failure along the way is logged and reaches the caller as a null result.
 */
package tz.co.shulebase.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class WebServiceUtil {

	public static final String SERVER = System.getProperty("drafti.server", "https://gamestaging.example");
	/**
	 * Set in the finally block, so installation is attempted only once even when it fails.
	 */
	public static boolean hostVerificationDone = false;
	
	/**
	 * Joins host and port and strips the dots: host a.b with port 8443 gives ab8443. With no port
	 * the second split has one element, the index throws, and the empty string is returned.
	 */
	public static String getFileStoreSuffix() {
		String tag = "";
		
		try {
			String webHost = WebServiceUtil.SERVER;
			String[] schemeAndAddress = webHost.split(Pattern.quote("://"));
			String[] hostAndPort = schemeAndAddress[1].split(Pattern.quote(":"));
			tag = (hostAndPort[0] + "." + hostAndPort[1]).replace(".", "");
		} catch (Exception e) {
		}

		return tag;
	}

	public static JSONObject callSingleService (String name, JSONObject jsonObject) {
		
		JSONObject respData = null;
		try {
			checkHostVerification();

			// A null request becomes {}, so an empty object is posted.
			if (jsonObject == null)
				jsonObject = new JSONObject();
			
			Map postResult = sendPost(SERVER+"/"+name, jsonObject.toString());

			// sendPost leaves out "response" when the request fails, so resp is null, parsing
			// throws and null is returned.
			String resp = (String) postResult.get("response");
			respData = new JSONObject(resp);
		} catch (Exception e) {
			Log.e("CONSOLE",e.getMessage(),e);
		}
		
		return respData;
	}

	public static JSONObject callRemoteService (String service, JSONObject data) {
		JSONObject respData = null;

		try {
			checkHostVerification();

			// Unlike callSingleService, a null data throws here and the call returns null.
			Map postResult = sendPost(SERVER+"/"+service, data.toString());
			String resp = (String) postResult.get("response");
			respData = new JSONObject(resp);

		} catch (Exception e) {
			Log.e("CONSOLE",e.getMessage(),e);
		}

		return respData;
	}
	
	/**
	 * Returns a map with responseCode, responseMessage and response; keys are added only as far as
	 * the request got before any failure.
	 */
	private static Map sendPost (String url, String urlParameters) {
		Map postResult = new HashMap();
		
		try {
			
			URL address = new URL(url);
			HttpURLConnection con = (HttpURLConnection) address.openConnection();

			con.setRequestMethod("POST");
			

			// Send post request
			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			// The body is written as UTF-8 bytes; no Content-Type header is set.
			wr.write(urlParameters.getBytes("UTF-8"));
			wr.flush();
			wr.close();

			int responseCode = con.getResponseCode();
			String responseMessage = con.getResponseMessage();
			
			postResult.put("responseCode", responseCode);
			postResult.put("responseMessage", responseMessage);
			
			// For error status codes HttpURLConnection throws from getInputStream, so the map
			// keeps the code and message but gets no response.
			BufferedReader in = new BufferedReader(
			        new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			// readLine drops line breaks, so a multi-line reply is joined into one string before
			// parsing.
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			
			postResult.put("response", response.toString());
			
		} catch (Exception e) {
			Log.e("CONSOLE",e.getMessage(),e);
		}
		
		return postResult;
	}

	/**
	 * Runs once per process. It replaces the default hostname verifier with one that logs each
	 * host and defers to the previous default, then installs a TLS context whose trust manager
	 * forwards every check to the platform's default one.
	 */
	private static void checkHostVerification() {
		if (!hostVerificationDone) {
			try {
				final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
				HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

					@Override
					public boolean verify(String hostname, SSLSession session) {
						Log.i("RestUtilImpl", "Checking certificate for " + hostname);
						return defaultVerifier.verify(hostname, session);
					}
				});
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				// Takes the first trust manager from the factory initialised with the default key
				// store; each wrapper method below passes its arguments to it unchanged.
				final X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
				SSLContext sslcontext = SSLContext.getInstance("TLS");
				sslcontext.init(null,
						new X509TrustManager[] { new X509TrustManager() {
							@Override
							public void checkClientTrusted(X509Certificate[] arg0, String arg1)
									throws CertificateException {
								defaultTrustManager.checkClientTrusted(arg0, arg1);
							}

							@Override
							public void checkServerTrusted(X509Certificate[] arg0, String arg1)
									throws CertificateException {
								defaultTrustManager.checkServerTrusted(arg0, arg1);
							}

							@Override
							public X509Certificate[] getAcceptedIssuers() {
								return defaultTrustManager.getAcceptedIssuers();
							}
						} }, new SecureRandom());
				// Becomes the socket factory for every HttpsURLConnection opened afterwards in the
				// process.
				HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
			} catch (Exception e) {
				Log.e("CONSOLE",e.getMessage(),e);
			} finally {
				hostVerificationDone = true;
			}

		}
	}
}
