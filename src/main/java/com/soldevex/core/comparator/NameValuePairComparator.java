/*
 * Orders name/value pairs by name, then by value when the names are equal; a null value counts as
 * an empty string, so it sorts before any non-empty value.
 */
package com.soldevex.core.comparator;

import java.util.Comparator;

import org.apache.http.NameValuePair;

public class NameValuePairComparator implements Comparator<NameValuePair> {

	@Override
	public int compare(NameValuePair o1, NameValuePair o2) {
		int result = o1.getName().compareTo(o2.getName());
		if (result == 0) {
			String value1 = o1.getValue();
			String value2 = o2.getValue();
			value1 = value1 != null ? value1 : "";
			value2 = value2 != null ? value2 : "";
			result = value1.compareTo(value2);
		}
		return result;
	}

}
