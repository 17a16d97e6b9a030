/*
 * Static helpers that read JavaBean properties by name and reshape lists, arrays and maps of beans
 * into keyed maps, grouped lists, string arrays and quoted or plain comma-joined strings. Most
 * collection methods go through getSeparatorValue or the getPropertyValue overloads, which fall
 * back to the element itself when the named property is absent. They also go through
 * isNotEmptyValue, which drops null and blank results. Reflection helpers find getters and setters
 * by case-insensitive name and can create missing Map, List or bean values along a bracketed key.
 * The rest are string and phone-number utilities (trimming, padding, width-based truncation,
 * prefix stripping and matching), and no state is kept between calls.
 */
package com.quaremex.meterpacket;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

public class ObjectHelper {
	/**
	 * Walks down from key depth first: map holds items grouped by the value they hang under, and
	 * each child found there is recorded in paths under the value of its own zpathName property
	 * (the caller passes dpathName here). The list stored for the child copies the parent's path
	 * and appends the child. For X (id 1, under 0) and Y (id 2, under 1), starting at 0 gives
	 * {1:[X], 2:[X,Y]}.
	 */
	private static void collectTreePaths(Map map, Object key,
			Map<Object, List> paths, String zpathName, Class clazz) {
		List datas = (List) map.get(key);
		if ((datas != null) && (datas.size() != 0)) {
			for (Iterator it = datas.iterator(); it.hasNext();) {
				Object obj = it.next();
				Object mKey = getAttrValue(obj, zpathName, clazz);
				List prev = paths.get(key);
				// A fresh list per child keeps sibling paths independent; appending to prev
				// directly would let one sibling show up in another's path.
				List curr = new ArrayList();
				if ((prev != null) && (prev.size() > 0)) {
					for (Iterator pit = prev.iterator(); pit.hasNext();) {
						curr.add(pit.next());
					}
				}
				curr.add(obj);
				// Recording before recursing makes this path the prev that the child's own
				// children copy.
				paths.put(mKey, curr);
				collectTreePaths(map, mKey, paths, zpathName, clazz);
			}
		}
	}

	/**
	 * Delegates to BeanUtils.cloneBean; any failure is printed and yields null, so callers must
	 * check the result.
	 */
	public static Object clone(Object obj) {
		try {
			return BeanUtils.cloneBean(obj);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	/**
	 * Matches name case-sensitively against the bean's property descriptors; a null or blank name,
	 * a bean with no descriptors, or any exception from introspection all give false.
	 */
	public static boolean containProperty(Object obj, String name) {
		if (isEmptyValue(new Object[] { name }))
			return false;
		try {
			PropertyDescriptor[] pds = PropertyUtils.getPropertyDescriptors(obj);
			if ((pds == null) || (pds.length <= 0))
				return false;
			for (PropertyDescriptor pd : pds) {
				if ((pd != null) && (name.equals(pd.getName())))
					return true;
			}
		} catch (Throwable t) {
		}
		return false;
	}

	/**
	 * Copies the array into a new ArrayList in order; null and empty arrays give null rather than
	 * an empty list.
	 */
	public static List convertArray(Object[] objs) {
		if ((objs == null) || (objs.length <= 0)) {
			return null;
		}
		List list = new ArrayList();
		for (Object obj : objs) {
			list.add(obj);
		}
		return list;
	}

	/**
	 * The array's component type is the runtime class of the first element, so every later element
	 * must be an instance of it or the store throws ArrayStoreException. The parseArray overloads
	 * rely on this to cast to String[] when all elements are strings. An empty list gives null.
	 */
	public static Object[] convertArray(List list) {
		if ((list == null) || (list.size() <= 0)) {
			return null;
		}
		int size = list.size();
		Class clazz = list.get(0).getClass();
		Object[] objs = (Object[]) Array.newInstance(clazz, size);
		for (int i = 0; i < size; i++) {
			objs[i] = list.get(i);
		}
		return objs;
	}

	/**
	 * Returns the first argument whose string form is not blank, unchanged and untrimmed: (null, "
	 * ", "x") gives "x". All blank, or no arguments, gives null.
	 */
	public static Object convertEmptyToValue(Object... objs) {
		if ((objs == null) || (objs.length <= 0)) {
			return null;
		}
		for (Object obj : objs) {
			if (isNotEmptyValue(new Object[] { obj }))
				return obj;
		}
		return null;
	}

	/**
	 * Null becomes the empty string; any other value keeps its toString form without trimming.
	 */
	public static String convertNullToEmpty(Object obj) {
		if (obj == null)
			return "";
		return obj.toString();
	}

	/**
	 * The result has the list's length, with null elements left null at the same index; an empty
	 * list gives null.
	 */
	public static String[] covertListToStringArray(List list) {
		if ((list == null) || (list.size() <= 0)) {
			return null;
		}
		String[] array = new String[list.size()];
		for (int i = 0; i < list.size(); i++)
			if (list.get(i) != null)
				array[i] = list.get(i).toString();
		return array;
	}

	/**
	 * Unlike the List version, an empty array yields an empty array; only a null array gives null.
	 */
	public static String[] covertObjectArrayToStringArray(Object[] arr) {
		if (arr == null)
			return null;
		String[] array = new String[arr.length];
		for (int i = 0; i < arr.length; i++)
			if (arr[i] != null)
				array[i] = arr[i].toString();
		return array;
	}

	/**
	 * Treats map as key/value pairs with an optional trailing default. decode("B", "A", 1, "B", 2,
	 * 0) returns 2. With "C" the loop stops at i == 4, the last index, so the default 0 is
	 * returned. With an even-length map and no match, i ends past the end and the result is null.
	 * Keys compare through equalsIn, so 1 and "1" match.
	 */
	public static Object decode(Object obj, Object... map) {
		if ((map == null) || (map.length <= 0)) {
			return null;
		}
		// A blank obj skips matching and goes straight to the trailing default when the length is
		// odd; a single argument is itself the default.
		if ((isEmptyValue(new Object[] { obj })) || (map.length == 1)) {
			if (map.length % 2 == 1) {
				return map[(map.length - 1)];
			}
			return null;
		}
		int i = 0;
		while (i < map.length - 1) {
			if (equalsIn(obj, new Object[] { map[i] })) {
				return map[(i + 1)];
			}
			i += 2;
		}
		if (i == map.length - 1) {
			return map[i];
		}
		return null;
	}

	/**
	 * Trims the decoded value's string form and turns a blank or null result into null.
	 */
	public static String decodeStr(Object obj, Object... map) {
		return trimEmptyToNull(decode(obj, map));
	}

	/**
	 * Compares trimmed string forms, so the Integer 5 matches " 5 ". A blank str never matches,
	 * not even a blank candidate.
	 */
	public static boolean equalsIn(Object str, Object... strArr) {
		if ((isEmptyValue(new Object[] { str })) || (strArr == null) || (strArr.length <= 0)) {
			return false;
		}
		for (Object temp : strArr) {
			if (trimNullToEmpty(str).equals(trimNullToEmpty(temp))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Backslashes are escaped, and newlines, carriage returns, tabs and double quotes become spaces
	 * after trimming, so the value can sit inside a quoted string.
	 */
	public static String formatJsonValue(String srcValue) {
		String retValue = trimNullToEmpty(srcValue);
		// Backslashes are doubled first; the later replacements insert only spaces, so nothing
		// they produce is escaped again.
		retValue = retValue.replace("\\", "\\\\");
		retValue = retValue.replace("\t", " ");
		retValue = retValue.replace("\n", " ");
		retValue = retValue.replace("\r", " ");
		retValue = retValue.replace("\"", " ");
		return retValue;
	}

	/**
	 * Pads on the right, because any perChar other than "0" makes getInsertCodeValue append.
	 */
	public static String getAfterCodeValue(Object value, Integer width, String aftChar) {
		return getInsertCodeValue(value, width, aftChar, "1");
	}

	/**
	 * Class of the first non-null element; null when the list is empty or holds only nulls.
	 */
	public static Class getArrayClassName(List list) {
		if ((list == null) || (list.size() <= 0))
			return null;
		for (Object obj : list) {
			Class clazz = getClassName(obj);
			if (clazz != null)
				return clazz;
		}
		return null;
	}

	/**
	 * Same as the List version: the first non-null element decides, and an all-null array gives
	 * null.
	 */
	public static Class getArrayClassName(Object[] objs) {
		if ((objs == null) || (objs.length <= 0))
			return null;
		for (Object obj : objs) {
			Class clazz = getClassName(obj);
			if (clazz != null)
				return clazz;
		}
		return null;
	}

	/**
	 * Case-insensitive match on "get" plus attrName over public methods, inherited ones included.
	 * The first hit in getMethods order wins, and that order is unspecified, so getters differing
	 * only in case may resolve either way. No match gives null.
	 */
	public static Method getAttrGetMethod(Object obj, String attrName) {
		Method[] methods = obj.getClass().getMethods();
		if ((methods != null) && (methods.length > 0)) {
			for (Method md : methods) {
				if ((md != null) && (("get" + attrName).equalsIgnoreCase(md.getName()))) {
					return md;
				}
			}
		}
		return null;
	}

	/**
	 * Reads through the getter found by getFieldObject; clazz is not consulted. Any exception is
	 * printed and gives null, so a failed lookup and a null property look the same to callers.
	 */
	public static Object getAttrValue(Object obj, String attrName, Class clazz) {
		try {
			Object result = getFieldObject(obj, attrName);
			if (result != null)
				return result;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	/**
	 * Pads on the left, because perChar "0" makes getInsertCodeValue prepend.
	 */
	public static String getBeforCodeValue(Object value, Integer width, String aftChar) {
		return getInsertCodeValue(value, width, aftChar, "0");
	}

	/**
	 * Counts occurrences of c, overlapping ones included, because the search resumes one character
	 * after each hit rather than after the whole match: "aaa" with "aa" gives 2.
	 */
	public static int getCharLen(String str, String c) {
		int pivotindex = 0;
		int index = -1;
		while ((index = str.indexOf(c, index)) >= 0) {
			index++;
			pivotindex++;
		}
		return pivotindex;
	}

	public static Class getClassName(Object obj) {
		if (obj != null) {
			return obj.getClass();
		}
		return null;
	}

	/**
	 * Scans public methods for a case-insensitive "get" or "is" plus field name and invokes the
	 * first hit with no arguments; an exception thrown inside the getter surfaces as
	 * InvocationTargetException.
	 */
	public static Object getFieldObject(Object obj, String field)
			throws IllegalAccessException, InvocationTargetException {
		Method[] methods = obj.getClass().getMethods();
		int i = 0;
		for (i = 0; i < methods.length; i++) {
			Method md = methods[i];
			if ((md == null) || ((!("get" + field).equalsIgnoreCase(md.getName()))
					&& (!("is" + field).equalsIgnoreCase(md.getName()))))
				continue;
			break;
		}
		// no matching getter leaves md null
		Method md = i < methods.length ? methods[i] : null;
		return md.invoke(obj, new Object[0]);
	}

	/**
	 * Pads the trimmed value to width by adding aftChar width minus length times, before the value
	 * when perChar is "0" and after it otherwise. Value "12", width 5, aftChar "0", perChar "0"
	 * gives "00012". The count ignores aftChar's own length, so a two-character aftChar adds two
	 * characters per step. A value already at or past width comes back trimmed but not cut.
	 */
	public static String getInsertCodeValue(Object value, Integer width, String aftChar, String perChar) {
		String retValue = trimNullToEmpty(value);
		boolean isMod = "0".equals(perChar);
		Integer len = Integer.valueOf(retValue.length());
		for (int i = 0; i < width.intValue() - len.intValue(); i++) {
			retValue = new StringBuilder(String.valueOf(new StringBuilder(String.valueOf(isMod ? aftChar : ""))
					.append(retValue).toString())).append(isMod ? "" : aftChar).toString();
		}
		return retValue;
	}

	/**
	 * Left-pads the trimmed value with zeros up to width: 7 with width 3 gives "007". Longer
	 * values are left as they are.
	 */
	public static String getPointValue(Object obj, Integer width) {
		String retValue = trimNullToEmpty(obj);
		Integer len = Integer.valueOf(retValue.length());
		for (int i = 0; i < width.intValue() - len.intValue(); i++) {
			retValue = "0" + retValue;
		}
		return retValue;
	}

	/**
	 * The class comes second here, unlike the four-argument overload, and the default is null.
	 */
	public static Object getPropertyValue(Object beginObj, Class clazz, String propertyNames) {
		return getPropertyValue(beginObj, propertyNames, clazz, null);
	}

	public static Object getPropertyValue(Object beginObj, String propertyNames, Class clazz,
			Object defaultValue) {
		if (beginObj == null)
			return defaultValue;
		try {
			Object newObj = beginObj;
			// When the bean has no such property, newObj stays the bean itself, which is how a
			// null name makes callers key on the elements themselves. A null, blank or failing
			// read gives defaultValue.
			if (containProperty(beginObj, propertyNames))
				newObj = getAttrValue(beginObj, propertyNames, clazz);
			return convertEmptyToValue(new Object[] { newObj, defaultValue });
		} catch (Throwable t) {
		}
		return defaultValue;
	}

	public static String getPropertyValue(Object beginObj, String propertyNames) {
		return getPropertyValue(beginObj, propertyNames, null);
	}

	public static String getPropertyValue(Object beginObj, String propertyNames,
			String defaultValue) {
		try {
			Object obj = beginObj;
			// BeanUtils.getProperty returns the property as a string. When the name is not a
			// property, obj stays the bean and its own toString is returned. Blank results and
			// exceptions give defaultValue, and the result is not trimmed.
			if (containProperty(beginObj, propertyNames))
				obj = BeanUtils.getProperty(beginObj, propertyNames);
			if (isEmptyValue(new Object[] { obj }))
				return defaultValue;
			return obj.toString();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return defaultValue;
	}

	/**
	 * Joins the string forms of the named properties with separator between them: code "A", name
	 * "B", separator "-" gives "A-B". A blank property contributes an empty piece, so a blank name
	 * gives "A-", and a null separator joins with nothing. With no names the bean's own string
	 * form is returned; a blank bean gives null.
	 */
	public static String getSeparatorValue(Object beginObj, String separator, String... propertyNames) {
		if (isEmptyValue(new Object[] { beginObj })) {
			return null;
		}
		if ((propertyNames == null) || (propertyNames.length == 0)) {
			return getPropertyValue(beginObj, null);
		}
		String retValue = "";
		for (int i = 0; i < propertyNames.length; i++) {
			String split = i == 0 ? "" : convertNullToEmpty(separator);
			retValue = new StringBuilder(String.valueOf(retValue))
					.append(new StringBuilder(String.valueOf(split)).append(
							convertNullToEmpty(getPropertyValue(beginObj, propertyNames[i]))).toString())
					.toString();
		}
		return retValue;
	}

	/**
	 * Truncates only when the trimmed text has more characters than len; the budget is then twice
	 * len in weight units.
	 */
	public static String interceptWord(String value, Integer len) {
		String retValue = trimNullToEmpty(value);
		if (retValue.length() > len.intValue()) {
			Integer mlen = Integer.valueOf(len.intValue() << 1);
			Integer clen = Integer.valueOf(0);
			String str = "";
			for (int i = 0; i < retValue.length(); i++) {
				String temp = retValue.substring(i, i + 1);
				// single-byte characters count 1, others count 2
				Integer charLen = temp.matches("[\\000-\u00ff]") ? Integer.valueOf(1) : Integer.valueOf(2);
				clen = Integer.valueOf(clen.intValue() + charLen.intValue());
				// Stops at the first character that would push the weight sum past the budget:
				// with len 2, "abcdef" keeps "abcd", because e would bring the sum to 5 against a
				// limit of 4. A text made only of two-unit characters keeps len of them.
				if (clen.intValue() > mlen.intValue())
					break;
				str = new StringBuilder(String.valueOf(str)).append(temp).toString();
			}
			retValue = str;
		}
		return retValue;
	}

	/**
	 * True only when every argument is null or blank after trimming its string form; one non-blank
	 * argument makes it false. No arguments count as empty.
	 */
	public static boolean isEmptyValue(Object... objs) {
		if ((objs == null) || (objs.length <= 0)) {
			return true;
		}
		for (Object obj : objs)
			if ((obj != null) && (!"".equals(obj.toString().trim())))
				return false;
		return true;
	}

	/**
	 * True only when there is at least one argument and every one is non-blank. With several
	 * arguments the two checks are not opposites: (null, "x") is neither empty nor not-empty.
	 * Callers here pass one-element arrays, where they are.
	 */
	public static boolean isNotEmptyValue(Object... objs) {
		boolean isFlag = false;
		isFlag = (objs != null) && (objs.length > 0);
		if (isFlag) {
			for (Object obj : objs)
				if ((obj == null) || ("".equals(obj.toString().trim())))
					return false;
		}
		return isFlag;
	}

	/**
	 * Resolves one step of a path such as "items[3]" or "props[k]". It reads the property before
	 * the brackets, creating and setting it when null, then returns the element named inside the
	 * brackets, creating that too if absent. Without brackets, a value that is neither a Map nor a
	 * List is returned as is.
	 */
	public static Object newObject(Object obj, String key)
			throws IllegalAccessException, InstantiationException, NoSuchFieldException,
			InvocationTargetException {
		Method[] methods = obj.getClass().getMethods();
		String elementKey = "";
		// The key must end in ']' to be split; the first '[' and the first ']' bound the element
		// key.
		if (key.matches(".*\\[.*\\]$")) {
			elementKey = key.substring(key.indexOf("[") + 1, key.indexOf("]"));
			key = key.substring(0, key.indexOf("["));
		}
		Method getm = null;
		Method setm = null;
		// Getter and setter are matched case-insensitively, and the scan stops once both are
		// found.
		for (Method md : methods) {
			if (md == null)
				continue;
			if (("get" + key).equalsIgnoreCase(md.getName()))
				getm = md;
			if (("set" + key).equalsIgnoreCase(md.getName()))
				setm = md;
			if ((getm != null) && (setm != null))
				break;
		}
		Object result = getm.invoke(obj, new Object[0]);
		if (result == null) {
			Class returnType = getm.getReturnType();
			// isAssignableFrom is tested on the declared return type. A getter declared as Map or
			// Object gets a HashMap, and one declared as List or Collection gets an ArrayList. Any
			// other type needs an accessible no-argument constructor.
			if (returnType.isAssignableFrom(Map.class))
				result = new HashMap();
			else if (returnType.isAssignableFrom(List.class))
				result = new ArrayList();
			else
				result = returnType.newInstance();
			setm.invoke(obj, new Object[] { result });
		}
		if ((result instanceof Map)) {
			// Generic arguments come from the field named exactly like the key and declared on
			// obj's own class, so an inherited or differently cased field raises
			// NoSuchFieldException.
			Type type = obj.getClass().getDeclaredField(key).getGenericType();
			if ((type instanceof ParameterizedType)) {
				Type[] tp = ((ParameterizedType) type).getActualTypeArguments();
				// Type.toString of a plain class starts with "class ", six characters; dropping
				// them leaves a name such as "java.lang.Integer" that newObjectByPath can load.
				String keyObj = tp[0].toString().substring(6).trim();
				String valueObj = tp[1].toString().substring(6).trim();
				Map map = (Map) result;
				// Only Integer keys are parsed from the bracket text. Any other key type stores
				// and looks up the raw string, so "props[abc]" uses the key "abc".
				if (keyObj.equals("java.lang.Integer")) {
					if (map.get(Integer.valueOf(Integer.parseInt(elementKey))) != null) {
						result = map.get(Integer.valueOf(Integer.parseInt(elementKey)));
					} else {
						result = newObjectByPath(valueObj);
						map.put(Integer.valueOf(Integer.parseInt(elementKey)), result);
					}
				} else if (map.get(elementKey) != null) {
					result = map.get(elementKey);
				} else {
					result = newObjectByPath(valueObj);
					map.put(elementKey, result);
				}
			}
		} else if ((result instanceof List)) {
			// When NumberHelper.parseInt yields null, the list itself is returned.
			Integer keyInt = NumberHelper.parseInt(elementKey);
			if (keyInt != null) {
				Class clazz = obj.getClass();
				List list = (List) result;
				Type type = clazz.getDeclaredField(key).getGenericType();
				if ((type instanceof ParameterizedType)) {
					Type elementTp = ((ParameterizedType) type).getActualTypeArguments()[0];
					String elementObj = elementTp.toString().substring(6).trim();
					Integer len = Integer.valueOf(list.size());
					// Pads the list with fresh elements up to the index: a list of size 1 with
					// "items[3]" gets new elements at 1, 2 and 3, and the one at 3 is returned.
					if (len.intValue() < keyInt.intValue() + 1) {
						for (int i = len.intValue(); i < keyInt.intValue() + 1; i++) {
							list.add(newObjectByPath(elementObj));
						}
					}
					result = list.get(keyInt.intValue());
				}
			}
		}
		return result;
	}

	/**
	 * Needs a loadable class name with an accessible no-argument constructor. Any failure is
	 * printed and gives null, which newObject then stores as the element.
	 */
	public static Object newObjectByPath(String path) {
		try {
			return Class.forName(path).newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Values come from getPropertyValue per element, and blanks are dropped; if every value is
	 * blank, convertArray receives an empty list and yields null.
	 */
	public static Object[] parseArray(List list, String attrName, Class clazz) {
		if ((list == null) || (list.size() <= 0))
			return null;
		return convertArray(parseForList(list, attrName, clazz));
	}

	/**
	 * parseForList with a single name returns strings, so the cast to String[] holds.
	 */
	public static String[] parseArray(List list, String attrName) {
		if ((list == null) || (list.size() <= 0))
			return null;
		return (String[]) convertArray(parseForList(list, attrName));
	}

	public static String[] parseArray(List list, String separator, String... attrName) {
		if ((list == null) || (list.size() <= 0))
			return null;
		return (String[]) convertArray(parseForList(list, separator, attrName));
	}

	public static String[] parseArray(Object[] objs, String attrName) {
		if ((objs == null) || (objs.length <= 0))
			return null;
		return (String[]) convertArray(parseForList(objs, attrName));
	}

	public static String[] parseArray(Object[] objs, String separator, String... attrName) {
		if ((objs == null) || (objs.length <= 0))
			return null;
		return (String[]) convertArray(parseForList(objs, separator, attrName));
	}

	/**
	 * With no property name, getPropertyValue falls back to the element, so the elements
	 * themselves become keys, each mapped to "1"; the map then acts as a set.
	 */
	public static Map parseArrayForMap(List list) {
		Class clazz = getArrayClassName(list);
		if (clazz == null)
			return new HashMap();
		return parseArrayForMap(list, null, clazz);
	}

	public static Map parseArrayForMap(List list, String attrName, Class clazz) {
		Map retValue = new HashMap();
		if ((list == null) || (list.size() <= 0))
			return retValue;
		for (Object obj : list) {
			Object key = getPropertyValue(obj, clazz, attrName);
			// Elements whose key is null or blank are skipped, and duplicate keys collapse into
			// one entry.
			if (isNotEmptyValue(new Object[] { key }))
				retValue.put(key, "1");
		}
		return retValue;
	}

	public static Map parseArrayForMap(Object[] objs) {
		Class clazz = getArrayClassName(objs);
		if (clazz == null)
			return new HashMap();
		return parseArrayForMap(objs, null, clazz);
	}

	public static Map parseArrayForMap(Object[] objs, String attrName, Class clazz) {
		Map retValue = new HashMap();
		if ((objs == null) || (objs.length <= 0))
			return retValue;
		for (Object obj : objs) {
			Object key = getPropertyValue(obj, clazz, attrName);
			if (isNotEmptyValue(new Object[] { key }))
				retValue.put(key, "1");
		}
		return retValue;
	}

	/**
	 * Groups elements by key into lists that keep input order, leaving out blank keys: a(k=1),
	 * b(k=2), c(k=1) give {1:[a,c], 2:[b]}.
	 */
	public static Map parseArrayForMapList(List dataList, String attrName, Class clazz) {
		Map retValue = new HashMap();
		if ((dataList == null) || (dataList.size() <= 0))
			return retValue;
		for (Object bo : dataList) {
			Object key = getPropertyValue(bo, clazz, attrName);
			if (!isNotEmptyValue(new Object[] { key }))
				continue;
			if (retValue.get(key) == null)
				retValue.put(key, new ArrayList());
			List clist = (List) retValue.get(key);
			clist.add(bo);
		}
		return retValue;
	}

	/**
	 * Same grouping, with a composite string key built by getSeparatorValue, such as "A-B" for two
	 * names joined by "-".
	 */
	public static Map parseArrayForMapList(List role, String separator, String... attrName) {
		Map retValue = new HashMap();
		if ((role == null) || (role.size() <= 0))
			return retValue;
		for (Object bo : role) {
			String key = getSeparatorValue(bo, separator, attrName);
			if (!isNotEmptyValue(new Object[] { key }))
				continue;
			if (retValue.get(key) == null)
				retValue.put(key, new ArrayList());
			List clist = (List) retValue.get(key);
			clist.add(bo);
		}
		return retValue;
	}

	public static Map parseArrayForMapList(Object[] objs, String attrName, Class clazz) {
		Map retValue = new HashMap();
		if ((objs == null) || (objs.length <= 0))
			return retValue;
		for (Object bo : objs) {
			Object key = getPropertyValue(bo, clazz, attrName);
			if (!isNotEmptyValue(new Object[] { key }))
				continue;
			if (retValue.get(key) == null)
				retValue.put(key, new ArrayList());
			List clist = (List) retValue.get(key);
			clist.add(bo);
		}
		return retValue;
	}

	public static Map parseArrayForMapList(Object[] role, String separator, String... attrName) {
		Map retValue = new HashMap();
		if ((role == null) || (role.length <= 0))
			return retValue;
		for (Object bo : role) {
			String key = getSeparatorValue(bo, separator, attrName);
			if (!isNotEmptyValue(new Object[] { key }))
				continue;
			if (retValue.get(key) == null)
				retValue.put(key, new ArrayList());
			List clist = (List) retValue.get(key);
			clist.add(bo);
		}
		return retValue;
	}

	/**
	 * Maps each key to its element; for a duplicate key the later element replaces the earlier
	 * one.
	 */
	public static Map parseArrayForMapObject(List list, String attrName, Class clazz) {
		Map retValue = new HashMap();
		if ((list == null) || (list.size() <= 0))
			return retValue;
		for (Object obj : list) {
			Object key = getPropertyValue(obj, clazz, attrName);
			if (isNotEmptyValue(new Object[] { key }))
				retValue.put(key, obj);
		}
		return retValue;
	}

	public static Map parseArrayForMapObject(Object[] objs, String attrName, Class clazz) {
		Map retValue = new HashMap();
		if ((objs == null) || (objs.length <= 0))
			return retValue;
		for (Object obj : objs) {
			Object key = getPropertyValue(obj, clazz, attrName);
			if (isNotEmptyValue(new Object[] { key }))
				retValue.put(key, obj);
		}
		return retValue;
	}

	/**
	 * Builds, for each node reachable from a starting value, the list of items from the top down
	 * to that node. Children are grouped by their zpathName value, and collectTreePaths descends
	 * using each child's dpathName value as the next key.
	 */
	public static Map parseArrayForMapTree(List list, String dpathName, String zpathName,
			Class clazz) {
		Map<Object, List> retValue = new HashMap();
		if ((list == null) || (list.size() == 0))
			return retValue;
		Map map = parseArrayForMapList(list, zpathName, clazz);
		Map p_map = parseArrayForMapObject(list, dpathName, clazz);
		Object key = null;
		// The start is the zpathName value of the first item whose value matches no item's
		// dpathName value. If every item matches one, the loop runs out and the last item's value
		// is used.
		for (Object data : list) {
			key = getAttrValue(data, zpathName, clazz);
			if (p_map.get(key) == null) {
				break;
			}
		}
		collectTreePaths(map, key, retValue, dpathName, clazz);
		return retValue;
	}

	/**
	 * Single name with a null separator, so the String varargs overload is chosen and the values
	 * are strings.
	 */
	public static List parseForList(List list, String attrName) {
		return parseForList(list, null, attrName);
	}

	/**
	 * Collects the named property of each element, or the element itself when the name is not a
	 * property, dropping blank values and keeping duplicates.
	 */
	public static List parseForList(List list, String attrName, Class clazz) {
		List retValue = new ArrayList();
		if ((list == null) || (list.size() <= 0))
			return retValue;
		for (Object obj : list) {
			Object value = getPropertyValue(obj, clazz, attrName);
			if (isNotEmptyValue(new Object[] { value }))
				retValue.add(value);
		}
		return retValue;
	}

	public static List parseForList(List list, String separator, String... attrName) {
		List retValue = new ArrayList();
		if ((list == null) || (list.size() <= 0))
			return retValue;
		for (Object obj : list) {
			String value = getSeparatorValue(obj, separator, attrName);
			if (isNotEmptyValue(new Object[] { value }))
				retValue.add(value);
		}
		return retValue;
	}

	/**
	 * Keys of the map in its iteration order, minus blank ones.
	 */
	public static List parseForList(Map map) {
		List retValue = new ArrayList();
		if ((map == null) || (map.size() <= 0))
			return retValue;
		for (Object obj : map.keySet()) {
			if (isNotEmptyValue(new Object[] { obj }))
				retValue.add(obj);
		}
		return retValue;
	}

	public static List parseForList(Map map, String attrName) {
		return parseForList(map, null, attrName);
	}

	/**
	 * Reads from the map's keys, not its values.
	 */
	public static List parseForList(Map map, String attrName, Class clazz) {
		List retValue = new ArrayList();
		if ((map == null) || (map.size() <= 0))
			return retValue;
		for (Object obj : map.keySet()) {
			Object value = getPropertyValue(obj, clazz, attrName);
			if (isNotEmptyValue(new Object[] { value }))
				retValue.add(value);
		}
		return retValue;
	}

	public static List parseForList(Map map, String separator, String... attrName) {
		List retValue = new ArrayList();
		if ((map == null) || (map.size() <= 0))
			return retValue;
		for (Object obj : map.keySet()) {
			String value = getSeparatorValue(obj, separator, attrName);
			if (isNotEmptyValue(new Object[] { value }))
				retValue.add(value);
		}
		return retValue;
	}

	public static List parseForList(Object[] objs, String attrName) {
		return parseForList(objs, null, attrName);
	}

	public static List parseForList(Object[] objs, String attrName, Class clazz) {
		List retValue = new ArrayList();
		if ((objs == null) || (objs.length <= 0))
			return retValue;
		for (Object obj : objs) {
			Object value = getPropertyValue(obj, clazz, attrName);
			if (isNotEmptyValue(new Object[] { value }))
				retValue.add(value);
		}
		return retValue;
	}

	public static List parseForList(Object[] objs, String separator, String... attrName) {
		List retValue = new ArrayList();
		if ((objs == null) || (objs.length <= 0))
			return retValue;
		for (Object obj : objs) {
			String value = getSeparatorValue(obj, separator, attrName);
			if (isNotEmptyValue(new Object[] { value }))
				retValue.add(value);
		}
		return retValue;
	}

	/**
	 * A null name, so each element's own string form becomes a key mapped to "1".
	 */
	public static Map parseForMap(List list) {
		return parseForMap(list, null);
	}

	public static Map parseForMap(List list, String attrName) {
		return parseForMap(list, null, attrName);
	}

	public static Map parseForMap(List list, String separator, String... attrName) {
		Map retValue = new HashMap();
		if ((list == null) || (list.size() <= 0))
			return retValue;
		for (Object obj : list) {
			String value = getSeparatorValue(obj, separator, attrName);
			if (isNotEmptyValue(new Object[] { value }))
				retValue.put(value, "1");
		}
		return retValue;
	}

	public static Map parseForMap(Object[] objs) {
		return parseForMap(objs, null);
	}

	public static Map parseForMap(Object[] objs, String attrName) {
		return parseForMap(objs, null, attrName);
	}

	public static Map parseForMap(Object[] objs, String separator, String... attrName) {
		Map retValue = new HashMap();
		if ((objs == null) || (objs.length <= 0))
			return retValue;
		for (Object obj : objs) {
			String value = getSeparatorValue(obj, separator, attrName);
			if (isNotEmptyValue(new Object[] { value }))
				retValue.put(value, "1");
		}
		return retValue;
	}

	public static Map parseForMapObject(List list) {
		return parseForMapObject(list, null);
	}

	public static Map parseForMapObject(List list, String attrName) {
		return parseForMapObject(list, null, attrName);
	}

	/**
	 * Keys are the joined strings; a later element with the same key replaces the earlier one.
	 */
	public static Map parseForMapObject(List list, String separator, String... attrName) {
		Map retValue = new HashMap();
		if ((list == null) || (list.size() <= 0))
			return retValue;
		for (Object obj : list) {
			String value = getSeparatorValue(obj, separator, attrName);
			if (isNotEmptyValue(new Object[] { value }))
				retValue.put(value, obj);
		}
		return retValue;
	}

	public static Map parseForMapObject(Object[] objs) {
		return parseForMapObject(objs, null);
	}

	public static Map parseForMapObject(Object[] objs, String attrName) {
		return parseForMapObject(objs, null, attrName);
	}

	public static Map parseForMapObject(Object[] objs, String separator, String... attrName) {
		Map retValue = new HashMap();
		if ((objs == null) || (objs.length <= 0))
			return retValue;
		for (Object obj : objs) {
			String value = getSeparatorValue(obj, separator, attrName);
			if (isNotEmptyValue(new Object[] { value }))
				retValue.put(value, obj);
		}
		return retValue;
	}

	/**
	 * keyAttrName is passed as the separator between the keyPropertyNames parts, not read as a
	 * property. The value is the string form of valueAttrName, or null when blank.
	 */
	public static Map parseForMapUnionValue(List list, String valueAttrName, String keyAttrName,
			String... keyPropertyNames) {
		Map retValue = new HashMap();
		if ((list == null) || (list.size() <= 0))
			return retValue;
		for (Object obj : list) {
			Object key = getSeparatorValue(obj, keyAttrName, keyPropertyNames);
			if (isNotEmptyValue(new Object[] { key }))
				retValue.put(key, getPropertyValue(obj, valueAttrName));
		}
		return retValue;
	}

	public static Map parseForMapUnionValue(Object[] objects, String valueAttrName, String keyAttrName,
			String... keyPropertyNames) {
		Map retValue = new HashMap();
		if ((objects == null) || (objects.length <= 0))
			return retValue;
		for (Object obj : objects) {
			Object key = getSeparatorValue(obj, keyAttrName, keyPropertyNames);
			if (isNotEmptyValue(new Object[] { key }))
				retValue.put(key, getPropertyValue(obj, valueAttrName));
		}
		return retValue;
	}

	/**
	 * Keys and values are both string forms; a blank value maps to null, and a later duplicate key
	 * overwrites.
	 */
	public static Map parseForMapValue(List list, String keyAttrName, String valueAttrName) {
		Map retValue = new HashMap();
		if ((list == null) || (list.size() <= 0))
			return retValue;
		for (Object obj : list) {
			Object key = getPropertyValue(obj, keyAttrName);
			if (isNotEmptyValue(new Object[] { key }))
				retValue.put(key, getPropertyValue(obj, valueAttrName));
		}
		return retValue;
	}

	public static Map parseForMapValue(Object[] objs, String keyAttrName, String valueAttrName) {
		Map retValue = new HashMap();
		if ((objs == null) || (objs.length <= 0))
			return retValue;
		for (Object obj : objs) {
			Object key = getPropertyValue(obj, keyAttrName);
			if (isNotEmptyValue(new Object[] { key }))
				retValue.put(key, getPropertyValue(obj, valueAttrName));
		}
		return retValue;
	}

	public static String parseForScope(List list) {
		return parseForScope(list, null);
	}

	public static String parseForScope(List list, String attrName) {
		return parseForScope(list, null, attrName);
	}

	/**
	 * Wraps each non-blank value in single quotes and joins with commas, so values a and b give
	 * "'a','b'"; the leading comma is cut after the loop. An empty list gives null, while a list
	 * of only blank values gives the empty string.
	 */
	public static String parseForScope(List list, String separator, String... attrName) {
		if ((list == null) || (list.size() <= 0))
			return null;
		String retValue = "";
		for (Object obj : list) {
			String value = getSeparatorValue(obj, separator, attrName);
			if (isNotEmptyValue(new Object[] { value }))
				retValue = new StringBuilder(String.valueOf(retValue)).append(",'").append(value)
						.append("'").toString();
		}
		if (!"".equals(retValue)) {
			retValue = retValue.substring(1);
		}
		return retValue;
	}

	public static String parseForScope(Map map) {
		return parseForScope(map, null);
	}

	public static String parseForScope(Map map, String attrName) {
		return parseForScope(map, null, attrName);
	}

	/**
	 * Uses the map's keys, in iteration order.
	 */
	public static String parseForScope(Map map, String separator, String... attrName) {
		if ((map == null) || (map.size() <= 0))
			return null;
		String retValue = "";
		for (Object obj : map.keySet()) {
			String value = getSeparatorValue(obj, separator, attrName);
			if (isNotEmptyValue(new Object[] { value }))
				retValue = new StringBuilder(String.valueOf(retValue)).append(",'").append(value)
						.append("'").toString();
		}
		if (!"".equals(retValue)) {
			retValue = retValue.substring(1);
		}
		return retValue;
	}

	public static String parseForScope(Object[] objs) {
		return parseForScope(objs, null);
	}

	public static String parseForScope(Object[] objs, String attrName) {
		return parseForScope(objs, null, attrName);
	}

	public static String parseForScope(Object[] objs, String separator, String... attrName) {
		if ((objs == null) || (objs.length <= 0))
			return null;
		String retValue = "";
		for (Object obj : objs) {
			String value = getSeparatorValue(obj, separator, attrName);
			if (isNotEmptyValue(new Object[] { value }))
				retValue = new StringBuilder(String.valueOf(retValue)).append(",'").append(value)
						.append("'").toString();
		}
		if (!"".equals(retValue)) {
			retValue = retValue.substring(1);
		}
		return retValue;
	}

	/**
	 * Values of the map, not its keys, with blank ones dropped.
	 */
	public static List parseForValueList(Map map) {
		List retValue = new ArrayList();
		if ((map == null) || (map.size() <= 0))
			return retValue;
		for (Object obj : map.values()) {
			if (isNotEmptyValue(new Object[] { obj }))
				retValue.add(obj);
		}
		return retValue;
	}

	public static String parseIntForScope(List list) {
		return parseIntForScope(list, null);
	}

	public static String parseIntForScope(List list, String attrName) {
		return parseIntForScope(list, null, attrName);
	}

	/**
	 * Like parseForScope but without quotes: values 1 and 2 give "1,2".
	 */
	public static String parseIntForScope(List list, String separator, String... attrName) {
		if ((list == null) || (list.size() <= 0))
			return null;
		String retValue = "";
		for (Object obj : list) {
			String value = getSeparatorValue(obj, separator, attrName);
			if (isNotEmptyValue(new Object[] { value }))
				retValue = new StringBuilder(String.valueOf(retValue)).append(",").append(value)
						.toString();
		}
		if (!"".equals(retValue)) {
			retValue = retValue.substring(1);
		}
		return retValue;
	}

	public static String parseIntForScope(Map map) {
		return parseIntForScope(map, null);
	}

	public static String parseIntForScope(Map map, String attrName) {
		return parseIntForScope(map, null, attrName);
	}

	public static String parseIntForScope(Map map, String separator, String... attrName) {
		if ((map == null) || (map.size() <= 0))
			return null;
		String retValue = "";
		for (Object obj : map.keySet()) {
			String value = getSeparatorValue(obj, separator, attrName);
			if (isNotEmptyValue(new Object[] { value }))
				retValue = new StringBuilder(String.valueOf(retValue)).append(",").append(value)
						.toString();
		}
		if (!"".equals(retValue)) {
			retValue = retValue.substring(1);
		}
		return retValue;
	}

	public static String parseIntForScope(Object[] objs) {
		return parseIntForScope(objs, null);
	}

	public static String parseIntForScope(Object[] objs, String attrName) {
		return parseIntForScope(objs, null, attrName);
	}

	public static String parseIntForScope(Object[] objs, String separator, String... attrName) {
		if ((objs == null) || (objs.length <= 0))
			return null;
		String retValue = "";
		for (Object obj : objs) {
			String value = getSeparatorValue(obj, separator, attrName);
			if (isNotEmptyValue(new Object[] { value }))
				retValue = new StringBuilder(String.valueOf(retValue)).append(",").append(value)
						.toString();
		}
		if (!"".equals(retValue)) {
			retValue = retValue.substring(1);
		}
		return retValue;
	}

	/**
	 * Removes dashes first. An 11-character value starting with 1, or a 12-character one starting
	 * with 01, comes back without the leading 0. Other values starting with 0 and longer than four
	 * characters lose a prefix: three characters for the prefixes listed below, four for the rest.
	 * So "021-12345678" gives "12345678", "0571-1234567" gives "1234567", and blank input is
	 * returned unchanged.
	 */
	public static String parsePhoneNo(String phoneNo) {
		if (isEmptyValue(new Object[] { phoneNo })) {
			return phoneNo;
		}
		String phone = phoneNo.replace("-", "");
		boolean phoneFull = ((phone.startsWith("01")) && (phone.length() == 12))
				|| ((phone.startsWith("1")) && (phone.length() == 11));
		if (phoneFull) {
			if (phone.startsWith("01")) {
				return phone.substring(1);
			}
			return phone;
		}
		// Values not starting with 0, or of four characters or fewer, are returned with only the
		// dashes removed.
		if ((!phone.startsWith("0")) || (phone.length() <= 4)) {
			return phone;
		}
		if ((phone.startsWith("010")) || (phone.startsWith("026")) || (phone.startsWith("020"))
				|| (phone.startsWith("021")) || (phone.startsWith("022"))
				|| (phone.startsWith("023")) || (phone.startsWith("024"))
				|| (phone.startsWith("025")) || (phone.startsWith("027"))
				|| (phone.startsWith("028")) || (phone.startsWith("029"))) {
			return phone.substring(3);
		}
		return phone.substring(4);
	}

	/**
	 * Removes apostrophes, turns slashes and backslashes into commas, splits on commas and quotes
	 * each non-blank piece: "a/b" gives "'a','b'". Pieces are not trimmed, so "a, b" gives "'a','
	 * b'".
	 */
	public static String parseValueForScope(String srcStr) {
		if (isEmptyValue(new Object[] { srcStr }))
			return null;
		String str = srcStr;
		str = str.replace("'", "");
		str = str.replace("??", ",");
		str = str.replace("/", ",");
		str = str.replace("??", ",");
		str = str.replace("\\", ",");
		String[] array = str.split(",");
		return parseForScope(array);
	}

	public static String parseValueForScope(List list, String split) {
		return parseValueForScope(list, split, null);
	}

	/**
	 * Joins the non-blank values with split, defaulting to a comma, then strips the leading split
	 * by its length: split "; " with a and b gives "a; b". A blank split such as a single space
	 * also falls back to a comma. Empty input gives null, and all-blank input gives the empty
	 * string.
	 */
	public static String parseValueForScope(List list, String split, String attrName) {
		if ((list == null) || (list.size() <= 0))
			return null;
		String str = "";
		split = isEmptyValue(new Object[] { split }) ? "," : split;
		for (Object node : list) {
			String value = getSeparatorValue(node, null, attrName);
			if (isNotEmptyValue(new Object[] { value }))
				str = new StringBuilder(String.valueOf(str)).append(split).append(value).toString();
		}
		return !"".equals(str) ? str.substring(split.length()) : str;
	}

	public static String parseValueForScope(Object[] srcObj, String split) {
		return parseValueForScope(srcObj, split, null);
	}

	public static String parseValueForScope(Object[] srcObj, String split, String attrName) {
		if ((srcObj == null) || (srcObj.length <= 0))
			return null;
		String str = "";
		split = isEmptyValue(new Object[] { split }) ? "," : split;
		for (Object node : srcObj) {
			String value = getSeparatorValue(node, null, attrName);
			if (isNotEmptyValue(new Object[] { value }))
				str = new StringBuilder(String.valueOf(str)).append(split).append(value).toString();
		}
		return !"".equals(str) ? str.substring(split.length()) : str;
	}

	/**
	 * Same cleanup as parseValueForScope, joined without quotes: "1/2" gives "1,2".
	 */
	public static String parseValueIntForScope(String srcStr) {
		if (isEmptyValue(new Object[] { srcStr }))
			return null;
		String str = srcStr;
		str = str.replace("'", "");
		str = str.replace("??", ",");
		str = str.replace("/", ",");
		str = str.replace("??", ",");
		str = str.replace("\\", ",");
		String[] array = str.split(",");
		return parseIntForScope(array);
	}

	/**
	 * Scores two numbers after dash removal. It gives 10 when both are full values (11 characters
	 * starting with 1, or 12 starting with 01) and are equal once a leading 0 is dropped. It gives
	 * 9 when neither is full and they are equal, and 6 when neither is full and one ends with the
	 * other. Otherwise, including when only one is full, it gives 0. "8765-4321" against
	 * "02187654321" scores 6.
	 */
	public static int samePhoneValue(String element1, String element2) {
		int result = 0;
		if ((isNotEmptyValue(new Object[] { element1, element2 }))) {
			element2 = element2.replace("-", "");
			element1 = element1.replace("-", "");
			// A value made only of dashes becomes empty here and scores 0.
			if ((!isEmptyValue(new Object[] { element2 }))
					&& (!isEmptyValue(new Object[] { element1 }))) {
				boolean phoneFull1 = ((element1.startsWith("01")) && (element1.length() == 12))
						|| ((element1.startsWith("1")) && (element1.length() == 11));
				boolean phoneFull2 = ((element2.startsWith("01")) && (element2.length() == 12))
						|| ((element2.startsWith("1")) && (element2.length() == 11));
				if ((phoneFull1) && (phoneFull2)) {
					String phoneTemp1 = element1.startsWith("01") ? element1.substring(1)
							: element1;
					String phoneTemp2 = element2.startsWith("01") ? element2.substring(1)
							: element2;
					if (phoneTemp2.equals(phoneTemp1))
						result = 10;
				} else if ((!phoneFull1) && (!phoneFull2)) {
					if ((element2.endsWith(element1)) || (element1.endsWith(element2)))
						result = 6;
					// Equality is tested after the suffix check, so an exact match raises the
					// score from 6 to 9.
					if (element1.equals(element2))
						result = 9;
				}
			}
		}
		return result;
	}

	/**
	 * Stores value under the bracketed element of a container property: "props[k]" puts value at
	 * key "k" of the props map, creating the map through the setter when the getter returns null.
	 * The key must contain both brackets, since the substring calls depend on their indexes.
	 */
	public static void setObjectValue(Object obj, String key, Object value)
			throws IllegalAccessException, InstantiationException, NoSuchFieldException,
			InvocationTargetException {
		Method[] methods = obj.getClass().getMethods();
		String mainKey = key.substring(0, key.indexOf("["));
		String keyElement = key.substring(key.indexOf("[") + 1, key.indexOf("]"));
		Method getm = null;
		Method setm = null;
		for (Method md : methods) {
			if (md == null)
				continue;
			if (("get" + mainKey).equalsIgnoreCase(md.getName()))
				getm = md;
			if (("set" + mainKey).equalsIgnoreCase(md.getName()))
				setm = md;
			if ((getm != null) && (setm != null))
				break;
		}
		Object result = getm.invoke(obj, new Object[0]);
		if (result == null) {
			Class returnType = getm.getReturnType();
			// Only a return type that a HashMap can be assigned to gets one; any other type goes
			// through newInstance, which needs an accessible no-argument constructor.
			if (returnType.isAssignableFrom(Map.class))
				result = new HashMap();
			else
				result = returnType.newInstance();
			setm.invoke(obj, new Object[] { result });
		}
		if ((result instanceof Map)) {
			Class clazz = obj.getClass();
			Map map = (Map) result;
			Type type = clazz.getDeclaredField(mainKey).getGenericType();
			if ((type instanceof ParameterizedType)) {
				Type[] tp = ((ParameterizedType) type).getActualTypeArguments();
				// Same "class " prefix stripping as in newObject; Integer keys are parsed from the
				// bracket text, so "counts[7]" stores under the Integer 7.
				String keyObj = tp[0].toString().substring(6).trim();
				if (keyObj.equals("java.lang.Integer"))
					map.put(Integer.valueOf(Integer.parseInt(keyElement)), value);
				else {
					map.put(keyElement, value);
				}
			}
		}
	}

	/**
	 * An interrupt ends the wait early, and the method returns normally without rethrowing.
	 */
	public static void sleep(long mm) {
		try {
			Thread.sleep(mm);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Copies everything from begin to the end.
	 */
	public static List splitArrayList(List list, int begin) {
		return splitArrayList(list, begin, -1);
	}

	/**
	 * Copies at most length elements starting at begin; a list no longer than begin gives an empty
	 * list. A list of 5 with begin 1 and length 2 gives elements 1 and 2. Length -1 becomes the
	 * list size, and the size bound then stops the loop at the end.
	 */
	public static List splitArrayList(List list, int begin, int length) {
		List retlist = new ArrayList();
		if ((list == null) || (list.size() <= begin)) {
			return retlist;
		}
		if (length == -1)
			length = list.size();
		int low = begin;
		int high = list.size();

		for (int i = low; (i < begin + length) && (high > i); i++) {
			retlist.add(list.get(i));
		}
		return retlist;
	}

	/**
	 * Returns the trimmed string form, or null when the value is null or blank.
	 */
	public static String trimEmptyToNull(Object obj) {
		if (isEmptyValue(new Object[] { obj })) {
			return null;
		}
		return obj.toString().trim();
	}

	/**
	 * Returns the first non-blank argument trimmed: (" ", " x ") gives "x".
	 */
	public static String trimEmptyToValue(Object... objs) {
		if ((objs == null) || (objs.length <= 0)) {
			return null;
		}
		for (Object obj : objs) {
			if (isNotEmptyValue(new Object[] { obj }))
				return trimEmptyToNull(obj);
		}
		return null;
	}

	/**
	 * Returns the trimmed string form, or "" for null or blank, so callers can use string methods
	 * on the result without a null check.
	 */
	public static String trimNullToEmpty(Object obj) {
		if (isEmptyValue(new Object[] { obj }))
			return "";
		return obj.toString().trim();
	}
}
