/*
 * Maps each app store kind to an integer code. getStoreType turns a code back into a constant by
 * scanning all values. An unknown code is logged and returns NONE, so 5 gives NONE.
 */
package com.obbenex.library.inapppurchase;

import android.util.Log;

/**
 * 앱스토어 종류들
 */
public enum NFAppStoreType
{
	NONE(0), 
	APPLE_APPSTORE(1), 
	GOOGLE_PLAY (2),
	NAVER_APPSTORE (3);
	
	private int value = 0;
	
	NFAppStoreType(int value)
	{
		this.value = value;
	}
	
	/**
	 * 개별값을 반환한다.
	 */
	public int getValue()
	{
		return value;
	}
	
	/**
	 * 개별값을 앱스토어 타입으로 변환한다.
	 */
	public static NFAppStoreType getStoreType(int value)
	{
		for(NFAppStoreType storeType : values())
		{
			if(storeType.value == value)
				return storeType;
		}
		
		// ERROR CODE
		Log.e(NFAppStoreType.class.getSimpleName(), "getStoreType() Undefined store type value(" + value + ")!");
		return NONE;
	}
}
