package org.solmerio.engine.service.api.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** Tests the feature that keeps the annotations of legacy services off JAX-RS resources, run by Jersey. */
class LegacyServiceFeatureTest {

	/** A plain resource. */
	@Path("plain")
	public static class PlainResource {

		/** Answers with a text. */
		@GET
		public String get() {
			return "plain";
		}
	}

	/** A resource that wrongly carries the documentation annotation of legacy services. */
	@Path("legacy")
	@ASolmeRioServiceDoc(description = "legacy")
	public static class LegacyAnnotatedResource {

		/** Answers with a text. */
		@GET
		public String get() {
			return "legacy";
		}
	}

	/** An application with a plain resource starts with the feature; one with a legacy-annotated resource does not. */
	@Test
	void refusesResourcesWithLegacyServiceAnnotations() throws Exception {
		new ApplicationHandler(new ResourceConfig(PlainResource.class, LegacyServiceFeature.class));

		Throwable failure = assertThrows(RuntimeException.class, () -> new ApplicationHandler(
				new ResourceConfig(LegacyAnnotatedResource.class, LegacyServiceFeature.class)));
		while (!(failure instanceof IllegalStateException) && failure.getCause() != null) {
			failure = failure.getCause();
		}
		assertEquals(ASolmeRioServiceDoc.class.getName() + " may not be used for JAX RS services. Found at "
				+ LegacyAnnotatedResource.class.getName(), failure.getMessage());
	}
}
