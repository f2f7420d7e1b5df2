/*
 * Wraps blocking HTTP calls to the server's login, deal, voucher, redemption and filter endpoints
 * using Apache HttpClient. Each endpoint method takes a URL from Global and sends it through
 * getResponse (GET) or postResponse (POST), then hands the body text to a ParsingFunctioin parser;
 * the status variants return only the numeric code. Every call builds its own DefaultHttpClient
 * with HTTP/1.1 and the TIMEOUT value and shuts down its connection manager before returning, so
 * no connection state is shared between calls. A failed request comes back as the string "ERROR"
 * or status 0 instead of an exception.
 */
package parsing;

import android.util.Log;

import com.weldalor.jtrewards.Global;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import model.FilterModel;
import model.ProductModel;
import model.QrRedeemModel;
import model.VoucherModel;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class WebFunction {

	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout, so 600000
	 * allows up to ten minutes for each.
	 */
	private static final int TIMEOUT = 600000;

	public static String getToken(String username, String password) {

		// Global.loginURL is joined as-is, so any separator before user= has to come from that
		// value.
		String url = Global.loginURL + "user=" + encodeQueryValue(username)
				+ "&pwd=" + encodeQueryValue(password);

		return getResponse(url);

	}

	private static String encodeQueryValue(String value) {
		try {
			// URLEncoder does form encoding, which turns spaces into '+'; the replace turns those
			// into %20, so "a b" becomes "a%20b". A literal '+' is already encoded as %2B, so the
			// replace leaves it alone. String.valueOf turns a null value into the text "null".
			return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// Every JVM supports UTF-8, so this branch is not expected to run; it rethrows
			// unchecked so callers don't have to handle the exception.
			throw new IllegalStateException(e);
		}
	}

	public static ArrayList<ProductModel> getDeals(ArrayList<NameValuePair> header_list) {

		String url = Global.productURL;

		if (!Global.isProductionBuild) {
			Log.d("post_url", url);
		}

		String result = postResponse(url, header_list);

		return ParsingFunctioin.parseProductModel(result);
	}
	
	/**
	 * Sends the same POST as getDeals but keeps only the status code, so calling both sends the
	 * server two requests.
	 */
	public static int getDealsStatus(ArrayList<NameValuePair> header_list) {

		String url = Global.productURL;

		return getStatusCode(url, header_list);
	}

	public static ArrayList<VoucherModel> getVouchers(ArrayList<NameValuePair> header_list) {

		String url = Global.voucherURL;

		if (!Global.isProductionBuild) {
			Log.d("voucher_url", url);
		}

		String result = postResponse(url, header_list);

		return ParsingFunctioin.parseVoucherModel(result);
	}
	
	public static VoucherModel redeemVoucher(ArrayList<NameValuePair> header_list) {

		String url = Global.redeemVoucherURL;

		String result = postResponse(url, header_list);

		return ParsingFunctioin.parseVoucherOBJ(result);
	}
	
	public static QrRedeemModel redeemVoucherWithQR(ArrayList<NameValuePair> header_list) {

		String url = Global.redeemVoucherQR;

		String result = postResponse(url, header_list);

		return ParsingFunctioin.parseQROBJ(result);
	}

	/**
	 * Posts to the same QR redemption URL as redeemVoucherWithQR and returns only the status code.
	 */
	public static int getRedeemStatus(ArrayList<NameValuePair> header_list) {

		String url = Global.redeemVoucherQR;

		return getStatusCode(url, header_list);
	}

	public static ArrayList<FilterModel> getFilterList(String outlet_id,
			ArrayList<NameValuePair> header_list) {

		// outlet_id is appended without encoding; postResponse later replaces only its spaces with
		// %20.
		String url = Global.filterURL + outlet_id;

		if (!Global.isProductionBuild) {
			Log.d("Filter URL", url);
		}

		String result = postResponse(url, header_list);

		return ParsingFunctioin.parseFilterModel(result);
	}

	public static String getResponse(String url) {
		// Only spaces are escaped here; getToken has already encoded its values, so this changes
		// nothing for it.
		String request_url = url.replaceAll(" ", "%20");
		String result = "ERROR";
		HttpClient httpclient = new DefaultHttpClient();

		HttpParams http_params = httpclient.getParams();
		http_params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);

		HttpConnectionParams.setConnectionTimeout(http_params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(http_params, TIMEOUT);

		HttpResponse response = null;
		try {

			HttpGet httpget = new HttpGet(request_url);

			response = httpclient.execute(httpget);

			// The status is only logged, so the body of a 4xx or 5xx response is returned to the
			// caller like a successful one.
			Log.d("Status", response.getStatusLine().getStatusCode() + "");

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result = "ERROR";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}

		HttpEntity entity = null;
		try {
			// response is null only when execute threw, and result then stays "ERROR".
			if (response != null) {
				entity = response.getEntity();
			}

			// If getContent throws, the empty catch below leaves result as "ERROR". A response
			// without an entity also returns "ERROR".
			if (entity != null) {
				result = convertStreamToString(entity.getContent());
			}
		} catch (IOException e) {
		}
		// The exceptions above are caught, so this shutdown runs on every path and frees the
		// client's connections.
		httpclient.getConnectionManager().shutdown();
		return result;
	}

	// Each pair is sent both as a request header and as a form field.
	public static String postResponse(String url,
			ArrayList<NameValuePair> header_list) {

		String request_url = url.replaceAll(" ", "%20");
		String result = "ERROR";
		HttpClient httpclient = new DefaultHttpClient();

		HttpParams http_params = httpclient.getParams();
		http_params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);

		HttpConnectionParams.setConnectionTimeout(http_params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(http_params, TIMEOUT);

		HttpResponse response = null;
		try {

			HttpPost httppost = new HttpPost(request_url);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			// A null header_list throws NullPointerException here, and this method does not catch
			// it.
			for (int i = 0; i < header_list.size(); i++) {

				httppost.addHeader(header_list.get(i).getName(), header_list
						.get(i).getValue());

				nameValuePairs.add(new BasicNameValuePair(header_list.get(i)
						.getName(), header_list.get(i).getValue()));
			}

			// With an empty list no entity is set, so the POST has no body.
			if (!nameValuePairs.isEmpty()) {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));
			}

			response = httpclient.execute(httppost);

			Log.d("Status", response.getStatusLine().getStatusCode() + "");

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result = "ERROR";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}

		HttpEntity entity = null;
		try {
			if (response != null) {
				entity = response.getEntity();
			}

			if (entity != null) {
				result = convertStreamToString(entity.getContent());
			}
		} catch (IOException e) {
		}
		httpclient.getConnectionManager().shutdown();
		return result;

	}

	// Returns the HTTP status code of the POST, or 0 on failure.
	public static int getStatusCode(String url, ArrayList<NameValuePair> header_list)
			 {

		String request_url = url.replaceAll(" ", "%20");
		int result = 0;
		HttpClient httpclient = new DefaultHttpClient();

		HttpParams http_params = httpclient.getParams();
		http_params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);

		HttpConnectionParams.setConnectionTimeout(http_params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(http_params, TIMEOUT);

		HttpResponse response = null;
		try {

			HttpPost httppost = new HttpPost(request_url);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			for (int i = 0; i < header_list.size(); i++) {

				httppost.addHeader(header_list.get(i).getName(), header_list
						.get(i).getValue());

				nameValuePairs.add(new BasicNameValuePair(header_list.get(i)
						.getName(), header_list.get(i).getValue()));
			}

			if (!nameValuePairs.isEmpty()) {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));
			}

			response = httpclient.execute(httppost);

			Log.d("Status", response.getStatusLine().getStatusCode() + "");

			// Any status the server sends is returned, including error codes; 0 appears only when
			// execute throws.
			result = response.getStatusLine().getStatusCode();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result = 0;
		} catch (IOException e) {
			e.printStackTrace();
			result = 0;
		}

		httpclient.getConnectionManager().shutdown();
		return result;

	}

	private static String convertStreamToString(InputStream is) {

		// InputStreamReader without a charset decodes with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// readLine drops line terminators and a "\n" is added after each line, so "a\r\nb"
				// comes back as "a\nb\n".
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			// If reading fails partway, the text read so far is returned.
			e.printStackTrace();
		} finally {
			try {
				// Closing in finally releases the stream even when reading fails.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

}
