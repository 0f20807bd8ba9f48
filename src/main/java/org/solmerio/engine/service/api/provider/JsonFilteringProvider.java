package org.solmerio.engine.service.api.provider;

import java.io.IOException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

/**
 * Lets the JSON answers of all services serialize with the entity filtering
 * that the API application registers, whatever the declared type: the object
 * mapper keeps all properties of classes for which entity filtering provides
 * no filter (e.g. answers declared as {@link Object}), and every JSON answer is
 * written as {@link Object}, by its runtime class: entity filtering cannot
 * resolve type arguments that are generic themselves (e.g. a list of lists,
 * or a field holding a map of sets), and no class selects properties.
 */
@Provider
public class JsonFilteringProvider implements ContextResolver<ObjectMapper>, WriterInterceptor {

	/** The object mapper of the JSON answers. */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setFilterProvider(new SimpleFilterProvider().setDefaultFilter(SimpleBeanPropertyFilter.serializeAll()));

	/** {@inheritDoc} */
	@Override
	public ObjectMapper getContext(Class<?> type) {
		return MAPPER;
	}

	/** {@inheritDoc} */
	@Override
	public void aroundWriteTo(WriterInterceptorContext context) throws IOException {
		if (MediaType.APPLICATION_JSON_TYPE.isCompatible(context.getMediaType())) {
			context.setGenericType(Object.class);
		}
		context.proceed();
	}
}
