/*
 * Maps flat JSON onto objects by calling setters that take one String. fromJson fills a given
 * object, listFromJson builds one new instance of obj's class per array element, and getStringMap
 * copies one nested object into a String map. A setter's name is "set" plus the key with its first
 * ASCII lowercase letter uppercased. The lookup searches the object's class and then its direct
 * superclass, and keys with no setter are ignored. Other reflection failures are rethrown as
 * OasisSdkException carrying only the message. JsonBinder keeps no state, so the lazily created
 * instance exists only as an access point.
 */
package com.lannorio.sdk.base.json;

import com.lannorio.sdk.base.Exception.OasisSdkException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json 转换类
 * 
 */
public class JsonBinder
{

	private static JsonBinder instance = null;

	private JsonBinder()
	{
	}

	/**
	 * Null or empty values are skipped. Only methods whose single parameter is String are found,
	 * so a setAge(int) is never called, and a String value of "3" would not reach it.
	 */
	private static void invokeSetter(String key, String value, Object obj) throws OasisSdkException
	{

		if (value != null && value.length() != 0)
		{
			Class cls = obj.getClass();
			Method m = null;
			String name = toSetterName(key);

			try
			{
				// getDeclaredMethod sees only methods declared on this exact class, so an
				// inherited setter needs the superclass fallback below. Classes above the direct
				// superclass are never searched. A private setter is found but not made
				// accessible, so invoking it ends in IllegalAccessException.
				m = cls.getDeclaredMethod(name, String.class);
				m.invoke(obj, value);
			} catch (SecurityException e)
			{
				throw new OasisSdkException(e.getMessage());
			} catch (NoSuchMethodException e)
			{
				Class superCls = cls.getSuperclass();
				try
				{
					m = superCls.getDeclaredMethod(name, String.class);
					m.invoke(obj, value);
				} catch (SecurityException e1)
				{
					throw new OasisSdkException(e1.getMessage());
				} catch (NoSuchMethodException e1)
				{
					// 什么也不做
				} catch (IllegalArgumentException e1)
				{
					throw new OasisSdkException(e1.getMessage());
				} catch (IllegalAccessException e1)
				{
					throw new OasisSdkException(e1.getMessage());
				} catch (InvocationTargetException e1)
				{
					throw new OasisSdkException(e1.getMessage());
				}
			} catch (IllegalArgumentException e)
			{
				throw new OasisSdkException(e.getMessage());
			} catch (IllegalAccessException e)
			{
				throw new OasisSdkException(e.getMessage());
			} catch (InvocationTargetException e)
			{
				throw new OasisSdkException(e.getMessage());
			}

		}

	}

	/**
	 * The instance is created lazily on first call and reused after that.
	 */
	public static JsonBinder getInstance()
	{
		if (instance == null)
		{
			instance = new JsonBinder();
		}
		return instance;
	}

	/**
	 * 将属性名的第一个字母转成大写
	 * 
	 * @param str
	 *            原明名
	 * @return 方法名
	 */
	private static String toSetterName(String str)
	{
		// An empty key has no first character, so chItem[0] throws ArrayIndexOutOfBoundsException.
		char[] chItem = str.toCharArray();
		// Only 'a' to 'z' are changed, by subtracting 0x20 to get the uppercase letter. So
		// "userName" becomes "setUserName", while "_id" stays "set_id".
		if ((chItem[0] >= 0x61) && (chItem[0] <= 0x7A))
		{
			chItem[0] -= 0x20;
		}

		return "set" + new String(chItem);
	}

	/**
	 * 
	 * 根据json字符串生成指定类的实例
	 * 
	 * @param jsonString 待转换的json字符串
	 * @param obj
	 *            反序列化后的实例
	 * @throws JSONException
	 *             json转换异常
	 * @throws OasisSdkException
	 *             SDK异常
	 */
	@SuppressWarnings("unchecked")
	public void fromJson(String jsonString, Object obj) throws JSONException, OasisSdkException
	{
		// The JSON is parsed before obj is checked, so malformed input throws JSONException even
		// when obj is null.
		JSONObject json = new JSONObject(jsonString);

		if (obj == null)
		{
			throw new OasisSdkException("Object is null,please init Object");
		}

		Iterator<String> it = json.keys();
		while (it.hasNext())
		{
			String key = it.next();
			Object value = json.get(key);
			// JSON nulls and values that are the string "null" or "" are skipped. Any other value, including
			// numbers and nested objects, reaches the setter as its String.valueOf text.
			if (value != null && value != JSONObject.NULL && !"null".equals(value) && !"".equals(value))
			{
				// For example, {"age":3,"name":"a"} calls setAge("3") and setName("a").
				invokeSetter(key, String.valueOf(value), obj);
			}
		}
	}

	/**
	 * 
	 * 根据json字符串生成指定类的实例,返回的结果为指定类的List对象
	 * 
	 * @param jsonString
	 *            待转换的json字符串
	 * @param obj
	 *            反序列化后的实例
	 * @return 反序列化后的类实例的List对象
	 * @throws JSONException
	 *             json转换异常
	 * @throws OasisSdkException
	 *             SDK异常
	 * @throws IllegalAccessException
	 *             无法访问构造方法
	 * @throws InstantiationException
	 *             创建新实例出现异常
	 */
	@SuppressWarnings("unchecked")
	public List<Object> listFromJson(String jsonString, Object obj) throws JSONException, OasisSdkException, IllegalAccessException,
			InstantiationException
	{

		JSONArray jsonArray = new JSONArray(jsonString);

		if (obj == null)
		{
			throw new OasisSdkException("Object is null,please init Object");
		}
		List<Object> returnList = new ArrayList<Object>();
		int size = jsonArray.length();
		for (int i = 0; i < size; i++)
		{
			// An element that is not a JSON object makes getJSONObject throw JSONException, and
			// the list built so far is discarded.
			JSONObject json = jsonArray.getJSONObject(i);

			// The argument serves only as a class template. Each element gets a fresh instance
			// through newInstance, which needs an accessible no-argument constructor. The passed
			// object itself is never filled or returned.
			obj = obj.getClass().newInstance();
			Iterator<String> it = json.keys();

			while (it.hasNext())
			{
				String key = it.next();
				Object value = json.get(key);
				// Uses the same filter as fromJson: nulls, "null" and "" are skipped.
				if (value != null && value != JSONObject.NULL && !"null".equals(value) && !"".equals(value))
				{
					invokeSetter(key, String.valueOf(value), obj);
				}

			}
			returnList.add(obj);
		}
		return returnList;
	}

	/**
	 * 从json字符串中获得的一个map对象 如: getStringMap(jsonString,"result"); 获得
	 * 
	 * {"result":{"key":"value1"}} 中的key value
	 * 
	 * @param jsonString
	 *            符合json转换条件的字符串
	 * @param key
	 *            待转换成HashMap的key值
	 * @return 转换后的HashMap对象
	 * @throws JSONException
	 *             转换失败异常
	 * @throws OasisSdkException
	 *             SDK异常
	 */
	public Map<String, String> getStringMap(String jsonString, String key) throws JSONException, OasisSdkException
	{
		// Returns null when the key is absent, and an empty map when the key holds an empty
		// object.
		Map<String, String> resultMap = null;
		JSONObject json = new JSONObject(jsonString);

		if (json.has(key))
		{
			resultMap = new HashMap<String, String>();
			// If the value under key is not a JSON object, getJSONObject throws JSONException.
			JSONObject InnerJson = json.getJSONObject(key);

			Iterator<String> it = InnerJson.keys();
			while (it.hasNext())
			{
				String InnerKey = it.next();
				// Only string values pass this cast. For example, {"result":{"a":1}} throws
				// ClassCastException here, which the method does not declare.
				String InnerValue = (String) InnerJson.get(InnerKey);
				resultMap.put(InnerKey, InnerValue);
			}
		}

		return resultMap;
	}

}
