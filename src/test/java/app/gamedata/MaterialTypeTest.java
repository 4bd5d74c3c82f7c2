/*
 * Runs MaterialType as a separate JVM and compares its listing of the seeded types with the
 * expected table text.
 */
package app.gamedata;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

public class MaterialTypeTest {
	@Rule
	public DbFixture db = new DbFixture();

	@Test
	public void listsTheTypes() throws Exception {
		db.exec("INSERT INTO mg_material_type (shortcode,name,fileformat,description) VALUES "
				+ "('ICON','icon',1,'menu icon'),('SPLASH','splash',2,'splash screen')");

		// Each code follows three spaces and is padded to 40 characters before its description.
		assertEquals("available material types: \n  CODE                                    DESCRIPTION\n"
				+ String.format("   %-40s%s\n   %-40s%s\n", "ICON", "menu icon", "SPLASH", "splash screen"),
				db.run("app.gamedata.MaterialType"));
	}
}
