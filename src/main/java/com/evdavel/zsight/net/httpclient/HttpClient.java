/*
 * Runs HTTP GET and POST requests one at a time on a single background worker thread and hands
 * each response body to one shared listener. Callers queue an HttpRequestItem through
 * AddHttpGetRquest or AddHttpPostRquest, and the worker takes items in order and sends each with a
 * fresh connection. It then reads the "result" field, and when Utils.IsNeedLogin accepts it, shuts
 * down P2PManager and broadcasts TOKENID_INVALIDATE before passing the body on. Only one listener
 * is held at a time, so each response goes to whichever listener is set when it is delivered.
 * Stop() ends the worker, and the next queued request starts a new one.
 */
package com.evdavel.zsight.net.httpclient;

import android.content.Intent;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.net.client.P2PManager;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpClient
{
	/**
	 * Timeouts in milliseconds for both GET and POST: 40 s to open the connection and 20 s of
	 * silence while reading.
	 */
	public static final int CONNECTTIMEOUT = 40000;
	public static final int SOTIMEOUT = 20000;

	/**
	 * Created lazily by getInstance, whose first call also starts the worker thread through the
	 * constructor.
	 */
	public static HttpClient mInstance = null;

	/**
	 * When this is null, a response still goes through the token check but is then dropped.
	 */
	private HttpResult mHttpResult;

	/**
	 * Holds HttpRequestItem objects in FIFO order, so requests are sent in the order they were
	 * added.
	 */
	public LinkedBlockingQueue mRquestQueue;

	/**
	 * The current worker thread, or null once a worker has ended while it was still the current
	 * one.
	 */
	public Thread runner;

	/**
	 * Set by Stop() and cleared by startThread when it builds a new worker.
	 */
	public boolean mIsStop = false;

	public interface HttpResult
	{
		/**
		 * aType is the request code given when the request was queued, and aCode is 0 for every
		 * call from this class. aData is "" when the status was not 200 or the request threw.
		 */
		public void HandleHttpData(String aData, int aType, int aCode);
	}

	public static HttpClient getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new HttpClient();
		}
		return mInstance;
	}

	private HttpClient()
	{
		mRquestQueue = new LinkedBlockingQueue();
		startThread();
	}

	/**
	 * 设置得到数据后的回调函数
	 * 
	 * @param aHttpResult
	 */
	public void setListener(HttpResult aHttpResult)
	{
		mHttpResult = aHttpResult;
	}

	/**
	 * Clears the listener only while it is still aHttpResult, so one set since by another screen
	 * is kept.
	 */
	public void removeListener(HttpResult aHttpResult)
	{
		if (mHttpResult == aHttpResult)
		{
			mHttpResult = null;
		}
	}

	/**
	 * 添加HTTP GET请求
	 */
	public void AddHttpGetRquest(String aUrl, String aParams, int aCode)
	{
			mRquestQueue.add(new HttpRequestItem(aUrl, aParams, aCode,true));
		// The worker ends after Stop() or an exception, so queuing restarts it. startThread only
		// builds a thread once runner has been reset to null or after Stop().
		if (runner == null || !runner.isAlive() || mIsStop)
		{
			startThread();
		}
	}

	/**
	 * 添加HTTP POST请求
	 */
	public void AddHttpPostRquest(String aUrl, String aParams, int aCode)
	{
			LogUtils.e(true, "Zsight.Print", "request url=" + aUrl + " \nrequest param=" + aParams);
			mRquestQueue.add(new HttpRequestItem(aUrl, aParams, aCode,false));
		if (runner == null || !runner.isAlive() || mIsStop)
		{
			startThread();
		}
	}

	private void startThread()
	{
		// A live worker that was not stopped is left to drain the queue, so at most one current
		// worker exists.
		if (runner == null || mIsStop)
		{
			mIsStop = false;
			runner = new Thread()
			{
				@Override
				public void run()
				{
					super.run();
					try
					{
						do
						{
							// take blocks until an item arrives; an interrupt from Stop() throws
							// here and ends the loop through the outer catch.
							HttpRequestItem nItem = (HttpRequestItem) mRquestQueue.take();
							if (nItem != null)
							{
								LogUtils.e(true, "Zsight.Print", "@@@url=" + nItem.getUrl());
								LogUtils.e(true, "Zsight.Print", "@@@url=" + nItem.mRequestParams);

								String nJsonStr;

								if (nItem.mIsGet)
								{
									nJsonStr = sendHttpGet(nItem);
								}
								else
								{
									nJsonStr = SendHttpPost(nItem);
								}
								
								// The token check runs before the listener sees the body; after
								// the shutdown and broadcast, the listener still receives the same
								// response.
								String nResult = JsonParser.ParseJson(nJsonStr, "result");
								if(Utils.IsNeedLogin(nResult))
								{// token失败，需要重新登录。
									P2PManager.getInstance(ZsightApp.context).shutdown();
									ZsightApp.getApplication().sendBroadcast(new Intent("TOKENID_INVALIDATE"));
								}
									
								LogUtils.e("@@@response=" + nJsonStr);
								
								// A listener exception is caught here, so one failing callback
								// does not end the worker.
								try
								{
									if (mHttpResult != null)
									{
										mHttpResult.HandleHttpData(nJsonStr, nItem.mRequestCode, 0);
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
						while (runner == this && !mIsStop && !Thread.currentThread().isInterrupted());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						// The field is reset only when it still refers to this thread, so a newer
						// worker started after Stop() stays recorded.
						if (runner == this)
						{
							runner = null;
						}
						LogUtils.e("http Client runner is stop 。mIsStop = " + mIsStop);
					}
				}
			};
			runner.start();
		}
	}

	public void Stop()
	{
		mIsStop = true;
		if (runner != null)
		{
			runner.interrupt();
		}
	}

	/**
	 * HTTP GET请求
	 * 
	 * @param aItem
	 */
	private String sendHttpGet(HttpRequestItem aItem)
	{
		// Stays "" when the status is not 200 or the request throws, so callers get an empty
		// string rather than null.
		String result = "";
		DefaultHttpClient nClient = null;
		try
		{

			// For GET, getUrl appends "?" and the raw parameter string, so a path p with
			// parameters x=1 becomes p?x=1.
			HttpGet httpGet = new HttpGet(aItem.getUrl());
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, CONNECTTIMEOUT);
			HttpConnectionParams.setSoTimeout(params, SOTIMEOUT);
			// A new client per request, whose connection manager is shut down in finally, so no
			// connection is reused between requests.
			nClient = new DefaultHttpClient(params);
			HttpResponse response = nClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (nClient != null)
			{
				nClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	/**
	 * HTTP POST请求
	 * 
	 * @param aItem
	 */
	private String SendHttpPost(HttpRequestItem aItem)
	{
		String result = "";
		DefaultHttpClient nClient = null;
		try
		{
			HttpPost httpPost = new HttpPost(aItem.getUrl());
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			// getParamsKeyValue returns null only for a null parameter string, and in that case an
			// empty form is posted.
			List<HttpRequestItem.KeyValue> nKeyValueList = aItem.getParamsKeyValue();
			if (nKeyValueList != null)
			{
				for (HttpRequestItem.KeyValue aKeyValue : nKeyValueList)
				{
					list.add(new BasicNameValuePair(aKeyValue.mKey, aKeyValue.mValue));
				}
			}
			// The pairs (a,1) and (b,x=y) are encoded as a=1&b=x%3Dy in UTF-8.
			httpPost.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));

			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, CONNECTTIMEOUT);
			HttpConnectionParams.setSoTimeout(params, SOTIMEOUT);
			nClient = new DefaultHttpClient(params);
			HttpResponse httpResponse = nClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (nClient != null)
			{
				nClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}

}
