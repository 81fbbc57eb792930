package com.evdavel.zsight.net.httpclient;

import java.util.ArrayList;
import java.util.List;

/**
 * One queued request. mRequestCode is handed back to the listener so it can tell responses apart.
 */
public class HttpRequestItem
{
	public int mRequestCode;
	public String mRequestUrl;
	public String mRequestParams;
	
	public boolean mIsGet=true;

	public HttpRequestItem(String aUrl, String aRequestParams,int aRequestType,boolean aIsGet)
	{
		mRequestUrl = aUrl;
		mRequestParams = aRequestParams;
		mRequestCode=aRequestType;
		mIsGet=aIsGet;
	}

	public String getUrl()
	{
		String nUrl;
		if (mIsGet)
		{// 参数是付在url后面的
			// Params are used exactly as given, with nothing escaped here.
			nUrl = mRequestUrl + "?" + mRequestParams;
		}
		else
		{// 提交的参数和URl是分开的
			nUrl = mRequestUrl;
		}
		return nUrl;
	}
	
	/**
	 * "a=1&b=x=y" gives (a,1) and (b,x=y). An '&' splits only where an '=' follows before the next
	 * '&', so "n=A & B" gives (n,A & B). Pieces without a value, such as "k=", are dropped because
	 * split discards trailing empties. Returns null only when mRequestParams is null.
	 */
	public List<KeyValue> getParamsKeyValue()
	{
		if(mRequestParams!=null)
		{
			String[] nStr=mRequestParams.split("&(?=[^&]*=)");
			if(nStr!=null&&nStr.length>0)
			{
				List<KeyValue> nList=new ArrayList<KeyValue>();
				for(String aStr:nStr)
				{
					String[] nkeyValue = aStr.split("=");
					if(nkeyValue!=null)
					{
						if(nkeyValue.length == 2)
						{
							nList.add(new KeyValue(nkeyValue[0], nkeyValue[1]));
						}
						else if(nkeyValue.length > 2)
						{
							// value itself contains '=': join the remaining parts back together
							StringBuffer sf = new StringBuffer();
							for(int i = 1 ; i < nkeyValue.length ; i++)
							{
								if(i > 1)
								{
									sf = sf.append("=");
								}
								sf = sf.append(nkeyValue[i]);
							}
							nkeyValue[1] = sf.toString();
							nList.add(new KeyValue(nkeyValue[0], nkeyValue[1]));
						}
					}
				}
				return nList;
			}
		}
		return null;
	}

	public class KeyValue
	{
		public String mKey;
		public String mValue;

		public KeyValue(String aKey, String aValue)
		{
			mKey = aKey;
			mValue = aValue;
		}
	}
}
