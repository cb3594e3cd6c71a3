/*
 * Builds the app's account, credit, config and reporting requests and sends them as asynchronous
 * OkHttp POSTs. Each public request method first checks that common parameters were set, copies
 * them with buildParams and adds its own fields. It then hands the map, with a Bundle of callback
 * data, to postRequest, which serialises it with Gson and, for API versions other than 1, sends it
 * through postEncrypted. Replies come back through onResponse and onFailure, which record a stats
 * event, may resend a failed main-host request to the retry host, and pass the Bundle on to the
 * Listener. setCommonParams must be given a non-empty map before any request goes out.
 */
package app.account;

import android.os.Bundle;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.core.BaseCoreJni;

import callback.ApiCallback;
import callback.ResponseCallback;
import stats.EventBuilder;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.gson.Gson;

import net.whatscall.goodcall.R;

/**
 * Client for the backend REST API.
 */
public class ApiClient implements ApiCallback{  

    /**
     * Receives each request's outcome with the Bundle the request was built with, which holds
     * "event", "post_url" and "json_data" and, depending on the request, "caller_tag", "from_user"
     * or "purchase_token".
     */
    public interface Listener
    {
    	public void onResponse(Bundle callbackData, Response response);
    	/**
    	 * Called when version 1 makes postRequest skip sending, and after a network failure that
    	 * no retry takes over.
    	 */
    	public void onFailure(Bundle callbackData);
    }
    
    /**
     * Optional; each use checks for null, so requests still go out and stats are still logged
     * without one.
     */
    private Listener listener;

	/**
	 * Base fields copied into every request; the caller's map is kept by reference, so later
	 * changes to it show up in later requests, and a null or empty map blocks all requests.
	 */
	protected Map<String, Object> commonParams;

    /**
     * Paths appended to a host URL, filled by initPaths for the API version; any path not set for
     * version 1 keeps its empty default.
     */
    protected String accountCreatePath = "", accountBindPath = "", accountLoginPath = "";
    protected String bindPhonePath = "", accountGetPath = "", creditGetPath = "", creditAddPath = "";
    protected String creditSignPath = "", creditInvitePath = "", creditRandPath = "";
    protected String creditInviteGetPath = "", feedbackReportPath = "", confGetPath = "";
    protected String infosReportPath = "", ratePhonePath = "", installReportPath = "";
    protected String pollfishRequestPath = "", pollfishQueryPath = "";
    protected String googleProductPath = "", googleCheckPath = "", googlePayPath = "";
    protected String installConfPath = "";
    protected String rateSmsPath = "";
    protected String vcodeSendPath = "", vcodeVerifyPath = "";
    protected String creditCheckPath = "";
    protected String noticeGetPath = "";
    protected String accountDestroyPath = "", unusedPath = "";

    /**
     * Chooses the path set in initPaths and, in postRequest, whether a request is sent or failed
     * at once.
     */
    protected int apiVersion = 1;
    
    protected String hostUrl;
    /**
     * Fallback host for a failed hostUrl request; an empty value or one equal to hostUrl turns the
     * fallback off.
     */
    protected String retryHostUrl;
    /**
     * Requests whose URL starts with this host get no stats event; reportInfos is the only method
     * that posts here.
     */
    protected String reportHostUrl;
    
    protected OkHttpClient client;

    public ApiClient(int apiv)
    {
    	OkHttpClient.Builder builder = new OkHttpClient.Builder();
    	// OkHttp retries connection problems on its own, apart from the retry-host fallback in
    	// onFailure.
    	builder.retryOnConnectionFailure( true );
    	// TLS comes from createSocketFactory, and hostnames are checked with the platform's
    	// default HttpsURLConnection verifier.
    	builder.sslSocketFactory( createSocketFactory() );
    	builder.hostnameVerifier( HttpsURLConnection.getDefaultHostnameVerifier() );
    	client = builder.build();
    	hostUrl = CallIndiaApplication.getAppContext().getString( R.string.freecall_host_url );
    	retryHostUrl = CallIndiaApplication.getAppContext().getString( R.string.freecall_retry_host_url );
    	reportHostUrl = CallIndiaApplication.getAppContext().getString( R.string.freecall_report_host_url );
    	// apiVersion must be set before initPaths, which picks the v1 or v2 paths from it.
    	apiVersion = apiv;
    	initPaths();
    }
	
	public boolean getNotice(int callerTag) 
	{
		// Like every request method, returns without sending or calling the listener when common
		// params are missing; true only means the request was handed to postRequest, not that it
		// succeeded.
		if(!hasParams())  
			return false;
		
		Map<String, Object> params = buildParams();
		// postEvent tags the Bundle with event 27 and the caller's tag, then posts to the main
		// host.
		postEvent(noticeGetPath, 27, params, callerTag);  
		return true;
	}
	
	public boolean queryPollfish(final String requestUuid, final String uid, final String token, int callerTag) 
	{
		if(!hasParams())
			return false;
		
		Map<String, Object> params = buildParams();
		// Per-request fields go in after buildParams, so a key that also exists in commonParams is
		// overwritten by the value given here.
		params.put("request_uuid", requestUuid);
		params.put("uid", uid);
		params.put("token", token);
		postEvent(pollfishQueryPath, 18, params, callerTag);
		return true;
	}

	public boolean fetchGoogleProducts(int callerTag)
	{
		if(!hasParams())
			return false;
		
		Map<String, Object> params = buildParams();
		postEvent(googleProductPath, 19, params, callerTag);
		return true;
	}

	public void requestRandomCredit(String uid, String token, int countryCode, boolean adLoaded)
	{
		if(!hasParams())
			return;
		
		Map<String, Object> params = buildParams();
		params.put("uid", uid);
		params.put("token", token);
		params.put("cc", countryCode);
		// The flag is sent as a number: adLoaded true gives lc=1, false gives lc=0.
		params.put("lc", adLoaded? 1 : 0);
		// Uses createBundle directly, so its callback data carries event 10 but no caller_tag.
		postRequest( hostUrl + creditRandPath, params, createBundle( 10 ) );
	}

	public boolean rateBySms(String uid, String token, String phone, int callerTag) 
	{
		if(!hasParams()) 
			return false;

		Map<String, Object> params = buildParams();
		params.put("uid", uid);
		params.put("token", token);
		params.put("phone", phone);
		postEvent(rateSmsPath, 23, params, callerTag);
		return true;
	}
	
	public boolean reportInfos( String uid, String token, Map<String, Object> infos )
	{
		if(!hasParams())
			return false;
		
		Map<String, Object> params = buildParams();
		params.put("uid", uid);
		params.put("token", token);
		// Entries from infos are put last, so they override any common or uid/token field of the
		// same name; for example an infos entry "uid" replaces the uid argument.
		for( Map.Entry<String, Object> entry : infos.entrySet() )
		{
			params.put( entry.getKey(), entry.getValue() );
		}
		// Posts to reportHostUrl, so no stats event is logged, and the retry-host fallback applies
		// only if reportHostUrl itself begins with hostUrl.
		postRequest(reportHostUrl + infosReportPath, params, createBundle(14));
		
		return true;
	}
	  
	protected void postRequest(String url, Map<String, Object> params, Bundle callbackData)
	{
		// The JSON text and URL are kept in the Bundle so retryOnFallbackHost can resend the same
		// body, and the callbacks can read the URL back.
		String jsonData = new Gson().toJson(params);
		
		callbackData.putString( "json_data", jsonData );
		callbackData.putString( "post_url", url );

		// only API v2 requests are sent; a v1 request fails at once, so its caller is told
		if(apiVersion != 1)
		{
			postEncrypted( url, jsonData, callbackData );
		}
		else if (listener != null)
		{
			listener.onFailure(callbackData);
		}
	}
	
	protected void postEncrypted(String url, String jsonData, Bundle callbackData)
	{
		// One millisecond timestamp is both passed to ged2 and sent in the Authorization header,
		// so it is taken once before either use.
		String tn = "" + System.currentTimeMillis();
		// The body is the byte array BaseCoreJni.ged2 returns for the JSON bytes (platform default
		// charset) and the timestamp bytes.
		byte[] data = BaseCoreJni.ged2( CallIndiaApplication.getInstance(), jsonData.getBytes(), tn.getBytes() );
		// Header value has the form "<millis>:<client id>", reusing the exact timestamp given to
		// ged2.
		tn += ":" + CallIndiaApplication.getClientId();
		Request request = new Request.Builder().url(url).addHeader("Authorization", tn)
		.post(RequestBody.create(MediaType.parse("application/octet-stream"), data)).build();
		// enqueue runs the call off the calling thread; ResponseCallback is given this client as
		// its ApiCallback and the same Bundle that onResponse and onFailure read back.
		client.newCall(request).enqueue(new ResponseCallback(callbackData, this));
	}

	
	/**
	 * Shared by the methods that take a callerTag: puts both event and caller_tag in a new Bundle
	 * and always posts to hostUrl.
	 */
	protected void postEvent(String path, int event, Map<String, Object> params, int callerTag)
	{
		Bundle callbackData = new Bundle();
		callbackData.putInt("event", event);
		callbackData.putInt("caller_tag", callerTag);
		postRequest(hostUrl + path, params, callbackData);
	}
	
	public boolean sendVerifyCode(String uid, String token, String phone, int callerTag) 
	{
		if(!hasParams())
			return false;
		
		Map<String, Object> params = buildParams();
		params.put("uid", uid);
		params.put("token", token);
		params.put("phone", phone);
		postEvent(vcodeSendPath, 24, params, callerTag);
		return true;
	}
	
	public void signCredit( String uid, String token )
	{
		if(!hasParams())
			return;
		
		Map<String, Object> params = buildParams();
		params.put( "uid", uid );
		params.put( "token", token );
		postRequest( hostUrl + creditSignPath, params, createBundle(8) );
	}
	
	public boolean verifyCode(String uid, String token, String code, int callerTag) {
		if(!hasParams())
			return false;
		
		Map<String, Object> params = buildParams();
		params.put("uid", uid);
		params.put("token", token);
		params.put("code", code);
		postEvent(vcodeVerifyPath, 25, params, callerTag);
		return true;
	}

	@Override
	public void onResponse(Bundle callbackData, Response response) {
		// The listener sees the raw response first, whatever the status; stats logging comes
		// afterwards.
		if (listener != null)
			listener.onResponse(callbackData, response);        

        String requestUrl = callbackData.getString( "post_url" );
        int event = callbackData.getInt( "event" );
        int statusCode = response.code();
        // Only status 200 counts as success; a 204 or 500, for example, is logged with success
        // false and its own code.
        boolean success = statusCode == 200;

        // indexOf(...) != 0 means the URL does not start with reportHostUrl; only such URLs are
        // logged.
        if( requestUrl.indexOf( reportHostUrl ) != 0 )
        {
            new EventBuilder()
                    .setEvent(event)
                    .setUrl(requestUrl)
                    .setSuccess(success)
                    .setCode(statusCode)
                    .send();
        }
	}

	@Override
	public void onFailure(Bundle callbackData, IOException e) {
        String requestUrl = callbackData.getString( "post_url" );
        int event = callbackData.getInt( "event" );

        // Failures are logged with code -1 and the exception message, again skipping report-host
        // URLs.
        if( requestUrl.indexOf( reportHostUrl ) != 0 )
        {
            new EventBuilder()
                .setEvent(event)
                .setUrl(requestUrl)
                .setSuccess(false)
                .setCode(-1)
                .setMessage(e.getMessage())
                .send();
        }
        
		// When a retry starts, the listener is not told; it hears of the failure only when no
		// retry applies, and the Bundle's post_url then holds the last URL tried.
		if (retryOnFallbackHost(callbackData))
			return;

		if (listener != null) {
			listener.onFailure(callbackData);
		}        
	}
	
	public void addCredit(String uid, String token, int eventType, int credit)
	{
		if(!hasParams()) 
			return;
		
		Map<String, Object> params = buildParams();
		params.put("uid", uid);
		params.put("token", token);
		params.put("event_type", eventType);
		params.put("credit", credit);
		postRequest( hostUrl + creditAddPath, params, createBundle( 7 ) );
	}

	public void bindEmail(String uid, String token, String email, String password)  
	{
		if(!hasParams()) 
			return;
 
		Map<String, Object> params = buildParams();
		params.put("uid", uid);
		params.put("token", token);
		params.put("plat", "3");  
		params.put("email", email);
		params.put("password", password);
		postRequest( hostUrl + accountBindPath, params, createBundle( 2 ) );
	}

	public void bindPhone(String uid, String token, String phone, int callerTag)
	{
		if(!hasParams())
			return;
 
		Map<String, Object> params = buildParams();
		params.put("uid", uid);
		params.put("token", token);
		params.put("phone", phone);
		params.put("verify", 1);
		// Adds caller_tag by hand, as postEvent would, because this request calls postRequest
		// directly.
		Bundle callbackData = createBundle( 4 );
		callbackData.putInt( "caller_tag", callerTag );
		postRequest( hostUrl + bindPhonePath, params, callbackData);
	}

	public void createAccount()
	{
		if(!hasParams())
			return;
		
		Map<String, Object> params = buildParams();
		// Sends only the common fields plus ts; no uid or token is needed.
		postRequest(hostUrl + accountCreatePath, params, createBundle(1) );
	}
	
	/**
	 * TLS socket factory backed by the platform's default trust managers.
	 */
	protected SSLSocketFactory createSocketFactory()
	{
		SSLContext ctx;
		try 
		{
			ctx = SSLContext.getInstance("TLS");
		    // Null key and trust managers make the context use the platform defaults, seeded by a
		    // new SecureRandom.
		    ctx.init(null, null, new SecureRandom());
		    
		    return ctx.getSocketFactory();
		    
		} catch (Exception e) {}
		
		return null;
	}

	public boolean checkCredit(String uid, String token, int callerTag)
	{
		if(!hasParams())
			return false;
		
		Map<String, Object> params = buildParams();
		params.put("uid", uid);
		params.put("token", token);
		postEvent(creditCheckPath, 26, params, callerTag);
		return true;
	}

	public boolean destroyAccount(String uid, String token, int callerTag)
	{
		if (!hasParams())
			return false;

        Map<String, Object> params = buildParams();
        params.put("uid", uid);
        params.put("token", token);
        postEvent(accountDestroyPath, 28, params, callerTag);
		return true;
	}

	/**
	 * Resends a failed request to the retry host when it differs from the main host.
	 */
	protected boolean retryOnFallbackHost(Bundle callbackData) {
		String url = callbackData.getString("post_url");
		// Applies only to URLs that begin with hostUrl and only with a distinct, non-empty retry
		// host; the rewritten URL begins with retryHostUrl, so a second failure retries again only
		// if retryHostUrl itself begins with hostUrl.
		if (url.indexOf(hostUrl) == 0 && retryHostUrl != null && retryHostUrl.length() > 0 && !hostUrl.equals(retryHostUrl)) {
			String json = callbackData.getString("json_data");
			// Swaps the host prefix and keeps the path, e.g. hostUrl + "/v2/conf/get/" becomes
			// retryHostUrl + "/v2/conf/get/".
			url = retryHostUrl + url.substring(hostUrl.length());
			// post_url is updated in the same Bundle, so later stats events and the listener see
			// the retry URL.
			callbackData.putString("post_url", url);
			if (apiVersion == 1) {
				callbackData.getString("data_sign");
			} else {
				postEncrypted(url, json, callbackData);
			}
			return true;
		}
		return false;
	}

	public boolean sendFeedback( String uid, String token, String content, String email ,String log)
	{
		if(!hasParams())
			return false;

		Map<String, Object> params = buildParams();
		params.put( "uid", uid );
		params.put( "token", token );
		params.put( "email", email );
		params.put( "content", content );
		params.put("log", log);
		postRequest(hostUrl + feedbackReportPath, params, createBundle(12));
		return true;
	}

	public void getAccount(String uid, String token)
	{
		if(!hasParams()) 
			return;
		 
		Map<String, Object> params = buildParams();
		params.put("uid", uid);
		params.put("token", token);
		postRequest( hostUrl + accountGetPath, params, createBundle( 5 ) );
	}

	/**
	 * Callback data for request methods that bypass postEvent; callers add caller_tag or other
	 * keys themselves when needed.
	 */
	protected Bundle createBundle(int event) 
	{
		Bundle data = new Bundle();
		data.putInt("event", event);
		return data;
	}

	public void ratePhone(String uid, String token, String phone, int callerTag)
	{
		if(!hasParams())
			return;
		
		Map<String, Object> params = buildParams();
		params.put("phone", phone);
		params.put("uid", uid);
		params.put("token", token);
		Bundle callbackData = createBundle( 15 );
		callbackData.putInt( "caller_tag", callerTag );
		postRequest( hostUrl + ratePhonePath, params, callbackData);
	}
	
	public void getConfig(int callerTag)
	{
		if(!hasParams()) 
			return;
		
		Map<String, Object> params = buildParams();
		Bundle callbackData = createBundle( 13 );
		callbackData.putInt( "caller_tag", callerTag );
		postRequest( hostUrl + confGetPath, params, callbackData );
	}
	
	public void getCredit(String uid, String token)
	{
		if(!hasParams()) 
			return;
		 
		Map<String, Object> params = buildParams();
		params.put("uid", uid);
		params.put("token", token);
		postRequest( hostUrl + creditGetPath, params, createBundle( 6 ) );
	}
	
	public boolean getInstallConfig(int callerTag)
	{
		if(!hasParams()) 
			return false;
		
		Map<String, Object> params = buildParams();
		postEvent(installConfPath, 22, params, callerTag);
		return true;
	}
	
	public void getInviteList(String uid, String token) 
	{
		if(!hasParams()) 
			return;

		Map<String, Object> params = buildParams();
		params.put("uid", uid);
		params.put("token", token);
		postRequest( hostUrl + creditInviteGetPath, params, createBundle( 11 ) );
	}

	protected Map<String, Object> buildParams()
	{
		Map<String, Object> params = new HashMap<String, Object>();
		// Copies into a fresh map so per-request fields never touch commonParams; putAll needs a
		// non-null commonParams, which hasParams checks first.
		params.putAll(commonParams); 
		// A new ts is set on each call and overrides any ts in commonParams.
		params.put("ts", System.currentTimeMillis());
		return params;
	}

	/**
	 * Every public request method checks this before building parameters.
	 */
	protected boolean hasParams() {
		if (commonParams == null || commonParams.size() == 0)
			return false;
		
		return true;
	}

	public boolean checkProduct(String uid, String token, String productId, int callerTag)
	{
		if(!hasParams())
			return false;

		Map<String, Object> params = buildParams();
		params.put("uid", uid);
		params.put("token", token);
		params.put("productid", productId);
		postEvent(googleCheckPath, 20, params, callerTag);
		return true;
	}

	public boolean reportPurchase( String uid, String token, String cent, String purchaseData, String signature, String purchaseToken, boolean fromUser, int callerTag )
	{
		if(!hasParams())
			return false;

		Map<String, Object> params = buildParams();
		params.put("uid", uid);
		params.put("token", token);
		params.put("cent", cent);
		params.put("inapp_purchase_data", purchaseData);
		params.put("inapp_data_signature", signature);
		
		// purchaseToken and fromUser travel only in the Bundle, not in the posted JSON, so the
		// listener can read them back with the reply.
		Bundle callbackData = new Bundle();
		callbackData.putInt("event", 21);
		callbackData.putInt("caller_tag", callerTag);
		callbackData.putBoolean("from_user", fromUser);
		callbackData.putString( "purchase_token", purchaseToken );
		postRequest( hostUrl + googlePayPath, params, callbackData );
		
		return true;
	}
	
	public void setListener(Listener lsnr)
	{
		this.listener = lsnr;
	}
	
	public void setCommonParams(Map<String, Object> params)
	{
		commonParams = params;
	}

	protected void initPaths()
	{
		// Any version other than 1, such as 2 or 3, gets the v2 set below; version 1 leaves the
		// v2-only paths, such as credit check, notice and account destroy, empty.
		if( apiVersion == 1 )
		{
			accountCreatePath	= "/v1/account/create/";
			accountBindPath		= "/v1/account/bind/";
			accountLoginPath	= "/v1/account/login/";
			bindPhonePath		= "/v1/account/bind/phone/";
			accountGetPath		= "/v1/account/get/";
			creditGetPath		= "/v1/credit/get/";
			creditAddPath		= "/v1/credit/add/";
			creditSignPath		= "/v1/credit/sign/";
			creditInvitePath	= "/v1/credit/invite/";
			creditRandPath		= "/v1/credit/rand/";
			creditInviteGetPath = "/v1/credit/invite/get/";
			feedbackReportPath	= "/v1/feedback/report/";
			confGetPath			= "/v1/conf/get/";
			infosReportPath		= "/v1/infos/report/";
			ratePhonePath		= "/v1/rate/phone/";
			installReportPath	= "/v1/install/report/";
		}
		else
		{
			accountCreatePath	= "/v2/account/create/";
			accountBindPath		= "/v2/account/bind/";
			accountLoginPath	= "/v2/account/login/";
			bindPhonePath		= "/v2/account/bind/phone/";
			accountGetPath		= "/v2/account/get/";
			creditGetPath		= "/v2/credit/get/";
			creditAddPath		= "/v2/credit/add/";
			creditSignPath		= "/v2/credit/sign/";
			creditInvitePath	= "/v2/credit/invite/";
			creditRandPath		= "/v2/credit/rand/";
			creditInviteGetPath = "/v2/credit/invite/get/";
			creditCheckPath		= "/v2/credit/check/";
			feedbackReportPath	= "/v2/feedback/report/";
			confGetPath			= "/v2/conf/get/";
			infosReportPath		= "/v2/infos/report/";
			ratePhonePath		= "/v2/rate/phone/";
			installReportPath	= "/v2/install/report/";
			pollfishRequestPath	= "/v2/pollfish/request/";
			pollfishQueryPath	= "/v2/pollfish/query/";
			googleProductPath	= "/v2/google/product/";
			googleCheckPath		= "/v2/google/check/";
			googlePayPath		= "/v2/google/pay/";
			installConfPath		= "/v2/install/conf/";
			rateSmsPath			= "/v2/rate/sm/";
			vcodeSendPath		= "/v2/vcode/send/";
			vcodeVerifyPath		= "/v2/vcode/verify/";
			noticeGetPath		= "/v2/notice/get/";
			accountDestroyPath  = "/v2/account/destroy/";

		}
	}
	
	public void reportInstall(String uid, String token, String packageName, int callerTag) 
	{
		if(!hasParams())
			return;
		
		Map<String, Object> params = buildParams();
		params.put("uid", uid);
		params.put("token", token);
		params.put( "package_name", packageName );
		Bundle callbackData = createBundle( 16 );
		callbackData.putInt( "caller_tag", callerTag );
		postRequest( hostUrl + installReportPath, params, callbackData);
	}

	public void inviteFriend(String uid, String token, String inviteUid, int callerTag)
	{
		if(!hasParams())
			return;

		Map<String, Object> params = buildParams();
		params.put("uid", uid);
		params.put("token", token);
		params.put( "invite_uid", inviteUid );

		Bundle callbackData = createBundle(9);
		callbackData.putInt( "caller_tag", callerTag );
		postRequest( hostUrl + creditInvitePath, params, callbackData);
	}

	public void login(String email, String password)
	{
		if(!hasParams())
			return;

		Map<String, Object> params = buildParams();
		params.put("plat", "3");
		params.put("email", email);
		params.put("password", password);
		postRequest( hostUrl + accountLoginPath, params, createBundle( 3 ) );
	}
}
