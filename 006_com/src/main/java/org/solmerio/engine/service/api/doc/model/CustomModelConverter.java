/*
 * Maps a few non-standard types to string schemas in the generated OpenAPI model. UniformPath
 * becomes a plain string, while Color and UnresolvedCommitDescriptor become strings constrained by
 * their regex patterns. Every other type falls through to the Jackson-based default resolver.
 */
package org.solmerio.engine.service.api.doc.model;

import com.fasterxml.jackson.databind.type.SimpleType;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverter;
import io.swagger.v3.core.converter.ModelConverterContext;
import io.swagger.v3.core.jackson.ModelResolver;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

import java.awt.Color;
import java.util.Iterator;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A model converter for unusual data types.
 */
public class CustomModelConverter extends ModelResolver {

	/** Creates a {@link CustomModelConverter} */
	public CustomModelConverter() {
		// The shared JSON object mapper is handed to ModelResolver so that schemas built for
		// ordinary types follow the same serialization setup.
		super(JsonUtils.getObjectMapper());
	}

	@Override
	public Schema resolve(AnnotatedType type, ModelConverterContext context, Iterator<ModelConverter> next) {
		// Only Jackson SimpleType values are inspected here; any other kind of type description
		// goes straight to the default resolution.
		if (type.getType() != null && type.getType() instanceof SimpleType) {
			Class<?> cls = ((SimpleType) type.getType()).getRawClass();

			// The raw class is matched by identity, so subclasses of these types are not caught
			// and take the default path.
			if (UniformPath.class == cls) {
				return new StringSchema();
			}

			if (Color.class == cls) {
				return new StringSchema().pattern(ColorUtils.HTML_COLOR_PATTERN.pattern());
			}

			if (UnresolvedCommitDescriptor.class == cls) {
				return new StringSchema().pattern(UnresolvedCommitDescriptorUtils.SERVICE_COMMIT_PATTERN.pattern());
			}
		}

		// Delegates with the same context and converter chain, so later converters in `next` still
		// get their turn.
		return super.resolve(type, context, next);
	}

}
