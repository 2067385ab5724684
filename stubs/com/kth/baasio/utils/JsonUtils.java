/* Stand-in for the baas.io SDK's JSON helper, which no registry serves; Jackson 1 does the mapping. */
package com.kth.baasio.utils;

import com.kth.common.utils.LogUtils;

import org.codehaus.jackson.map.ObjectMapper;

public class JsonUtils {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Maps the JSON text onto the type, or gives null (logged) when it doesn't parse. */
	public static <T> T parse(String json, Class<T> type) {
		try {
			return MAPPER.readValue(json, type);
		}
		catch(Exception e) {
			LogUtils.LOGW("JsonUtils", "Cannot parse " + json + ": " + e);
			return null;
		}
	}
}
