package org.solmerio.engine.service.shared.client;

import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;

/**
 * The format of the response of a service call, which turns the response body
 * into an object.
 * 
 * @param <T>
 *            the type of the object.
 */
@FunctionalInterface
public interface IDeserializationFormat<T> {

	/** Turns the response body into an object. */
	T deserialize(String content) throws ServiceCallException;

	/** Returns the format for JSON representing an object of the given class. */
	static <T> IDeserializationFormat<T> fromJson(Class<T> resultClass) {
		return content -> {
			try {
				return JsonUtils.deserializeFromJson(content, resultClass);
			} catch (SolmeRioException e) {
				throw new ServiceCallException("Could not parse response: " + e.getMessage(), e);
			}
		};
	}

	/** Returns the format for JSON representing a list of objects of the given class. */
	static <T> IDeserializationFormat<List<T>> fromJsonList(Class<T> elementClass) {
		return content -> {
			JavaType listType = JsonUtils.getObjectMapper().getTypeFactory().constructCollectionType(List.class,
					elementClass);
			try {
				return JsonUtils.getObjectMapper().readValue(content, listType);
			} catch (JsonProcessingException e) {
				throw new ServiceCallException("Could not parse response: " + e.getMessage(), e);
			}
		};
	}
}
