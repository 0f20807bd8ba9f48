package com.melnevo.index.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.SetMap;

/** Tests the dashboard index and the index of dashboards per project. */
class DashboardIndexesTest {

	/** The project "foo". */
	private static final PublicProjectId FOO = new PublicProjectId("foo");

	/** The project "foobar", whose name starts like "foo". */
	private static final PublicProjectId FOOBAR = new PublicProjectId("foobar");

	/** Dashboards are stored, read and removed by their id. */
	@Test
	void storesDashboardsById() throws StorageException {
		DashboardIndex index = new DashboardIndex(new InMemoryStore());
		DashboardDescriptor dashboard = new DashboardDescriptor();
		dashboard.name = "Overview";
		dashboard.generateId();
		UUID id = dashboard.getId();
		index.storeDashboard(dashboard);

		assertEquals("Overview", index.getDashboard(id).name);
		assertEquals(1, index.getDashboards(Set.of(id)).size());
		assertEquals(1, index.getAllDashboards().size());
		index.removeDashboard(id);
		assertNull(index.getDashboard(id));
	}

	/**
	 * Mappings are read per project without mixing in projects whose names start alike, and go per project or per
	 * dashboard.
	 */
	@Test
	void mapsProjectsToDashboards() throws StorageException {
		ProjectDashboardsMappingIndex index = new ProjectDashboardsMappingIndex(new InMemoryStore());
		UUID first = UUID.randomUUID();
		UUID second = UUID.randomUUID();
		SetMap<UUID, PublicProjectId> dashboardsToProjects = new SetMap<>();
		dashboardsToProjects.addAll(first, List.of(FOO, FOOBAR));
		dashboardsToProjects.add(second, FOOBAR);
		index.addProjectDashboardMappings(dashboardsToProjects);
		index.addProjectDashboardMapping(FOO, second);

		assertEquals(Set.of(first, second), index.getDashboardsForProject(FOO));
		assertEquals(Set.of(first, second), index.getDashboardsForProject(FOOBAR));

		index.removeMappings(second, Set.of(FOO));
		assertEquals(Set.of(first), index.getDashboardsForProject(FOO));
		index.removeMappingsForDashboard(first);
		assertEquals(Set.of(), index.getDashboardsForProject(FOO));
		assertEquals(Set.of(second), index.getDashboardsForProject(FOOBAR));
	}
}
