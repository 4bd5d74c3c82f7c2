package app.gamedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class BuildClientTest {
	@Rule
	public DbFixture db = new DbFixture();

	@Before
	public void setUp() throws Exception {
		GameDb.connect("org.mariadb.jdbc.Driver", db.url, DbFixture.USER, DbFixture.PASSWORD);
	}

	@Test
	public void registersThisHostOnceUnderItsGeneratedId() throws Exception {
		BuildClient first = BuildClient.registerCurrent();
		assertTrue(first.getId() > 0);
		assertEquals(first.getId(), BuildClient.registerCurrent().getId());
		assertEquals("1,1", db.query("select count(*),status from mg_build_clients"));
	}
}
