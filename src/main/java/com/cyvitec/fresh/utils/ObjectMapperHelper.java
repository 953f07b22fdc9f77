/*
 * Gives every caller the same lazily created Jackson ObjectMapper, set up to skip unknown JSON
 * fields.
 */
package com.cyvitec.fresh.utils;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 全局共用的Jackson ObjectMapper
 */
public class ObjectMapperHelper {

	private static ObjectMapper mapper;

	/**
	 * 服务器返回的未知字段忽略，不报错
	 */
	public static synchronized ObjectMapper getMapper() {
		if (mapper == null) {
			mapper = new ObjectMapper();
			// The setting is applied before the first return, so no caller ever sees the mapper
			// without it.
			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		}
		return mapper;
	}
}
