package app.gamedata;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MaterialTypeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private DbFixture db;

	@Before
	public void setUp() throws Exception {
		db = new DbFixture(tmp.getRoot());
	}

	@After
	public void tearDown() throws Exception {
		db.drop();
	}

	@Test
	public void listsTheTypes() throws Exception {
		db.exec("INSERT INTO mg_material_type (shortcode,name,fileformat,description) VALUES "
				+ "('ICON','icon',1,'menu icon'),('SPLASH','splash',2,'splash screen')");

		assertEquals("available material types: \n  CODE                                    DESCRIPTION\n"
				+ String.format("   %-40s%s\n   %-40s%s\n", "ICON", "menu icon", "SPLASH", "splash screen"),
				db.run("app.gamedata.MaterialType"));
	}
}
