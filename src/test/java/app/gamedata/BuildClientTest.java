package app.gamedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuildClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private DbFixture db;

	@Before
	public void setUp() throws Exception {
		db = new DbFixture(tmp.getRoot());
		GameDb.connect("org.mariadb.jdbc.Driver", db.url, DbFixture.USER, DbFixture.PASSWORD);
	}

	@After
	public void tearDown() throws Exception {
		db.drop();
	}

	@Test
	public void registersThisHostOnceUnderItsGeneratedId() throws Exception {
		BuildClient first = BuildClient.registerCurrent();
		assertTrue(first.getId() > 0);
		assertEquals(first.getId(), BuildClient.registerCurrent().getId());
		assertEquals("1,1", db.query("select count(*),status from mg_build_clients"));
	}
}
