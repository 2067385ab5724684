/* Stand-in for the baas.io SDK's object helper, which no registry serves. */
package com.kth.baasio.utils;

import java.util.Collection;
import java.util.Map;

public class ObjectUtils {
	/** True for null, an empty string and an empty collection or map. */
	public static boolean isEmpty(Object value) {
		return value == null
				|| (value instanceof CharSequence && ((CharSequence) value).length() == 0)
				|| (value instanceof Collection && ((Collection<?>) value).isEmpty())
				|| (value instanceof Map && ((Map<?, ?>) value).isEmpty());
	}
}
