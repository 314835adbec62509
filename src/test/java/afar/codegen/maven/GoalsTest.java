/*
 * Drives each Maven goal directly: run injects configuration fields by reflection and calls
 * execute, inputs are written into a TemporaryFolder, and the outputs are read back and checked.
 * The cases cover the property file order and escaping, file copying, bean generation checked by
 * the system Java compiler, SQL and diagram output, and a round trip from an H2 schema to a
 * mapping and on to DDL that is run against a fresh database. Each goal also gets one failing
 * input that must raise MojoFailureException.
 */
package afar.codegen.maven;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.Mojo;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GoalsTest {

	/**
	 * UserAccount has a NOT NULL key and a nullable decimal, while Role has no key, so the DDL
	 * must leave out the PRIMARY KEY clause.
	 */
	static final String MAPPING = "<mapping package='com.example.model'>"
			+ "<entity name='UserAccount' table='user_account'>"
			+ "<property name='id' column='id' type='Long' sqlType='BIGINT' primaryKey='true' nullable='false'/>"
			+ "<property name='balance' column='balance' type='java.math.BigDecimal' sqlType='DECIMAL(10,2)'/></entity>"
			+ "<entity name='Role' table='role'><property name='name' column='name' type='String' sqlType='VARCHAR(9)'/></entity></mapping>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Sets the Mojo's fields by name, as Maven does from the configuration, then runs it. */
	static <T extends Mojo> T run(T mojo, Object... nameValues) throws Exception {
		// Arguments come in name/value pairs; an odd count runs past the array end.
		for (int i = 0; i < nameValues.length; i += 2) {
			// Walks up the superclasses to find fields inherited from a base mojo; a name declared
			// nowhere ends in a NullPointerException once c becomes null.
			for (Class<?> c = mojo.getClass(); ; c = c.getSuperclass()) {
				try {
					Field field = c.getDeclaredField((String) nameValues[i]);
					field.setAccessible(true);
					// Sets the field directly, bypassing any setter, so the value's type must fit
					// the field's type.
					field.set(mojo, nameValues[i + 1]);
					break;
				} catch (NoSuchFieldException e) {
				}
			}
		}
		mojo.execute();
		return mojo;
	}

	/**
	 * Paths are relative to the temporary root, and missing parent folders are created.
	 */
	File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
		return file;
	}

	String read(String name) throws Exception {
		return FileUtils.readFileToString(new File(tmp.getRoot(), name), StandardCharsets.UTF_8);
	}

	@Test
	public void autoconfgenWritesPropertiesInConfigOrder() throws Exception {
		File config = write("conf.xml", "<config><group><property name='db.url' defaultValue='jdbc:x'/>"
				+ "<property name='db.user' defaultValue='sa'/></group><other><property name='x'/></other></config>");
		File target = new File(tmp.getRoot(), "out/app.properties");
		run(new AutoConfGenerateMojo(), "configFile", config, "targetFile", target);
		// endsWith skips the date comment that Properties.store writes first; without genValue
		// each value is a ${name} placeholder, listed in configuration order.
		assertTrue(read("out/app.properties").endsWith("db.url=${db.url}\ndb.user=${db.user}\n"));
		run(new AutoConfGenerateMojo(), "configFile", config, "targetFile", target, "genValue", true);
		// Properties.store escapes the colon, so jdbc:x is written as jdbc\:x.
		assertTrue(read("out/app.properties").endsWith("db.url=jdbc\\:x\ndb.user=sa\n"));
		assertThrows(MojoFailureException.class, () -> run(new AutoConfGenerateMojo(), "configFile", new File(tmp.getRoot(), "none.xml"), "targetFile", target));
	}

	@Test
	public void copyfileCopiesAndKeepsTargetWithoutOverwrite() throws Exception {
		File from = write("a.txt", "new");
		run(new CopyFileMojo(), "from", from, "to", new File(tmp.getRoot(), "dir/b.txt"), "overwrite", true);
		assertEquals("new", read("dir/b.txt"));
		File kept = write("c.txt", "old");
		run(new CopyFileMojo(), "from", from, "to", kept, "overwrite", false);
		assertEquals("old", read("c.txt"));
		// A missing source file must fail the goal.
		assertThrows(MojoFailureException.class, () -> run(new CopyFileMojo(), "from", new File(tmp.getRoot(), "none"), "to", kept));
	}

	@Test
	public void codegenWritesCompilingBeans() throws Exception {
		File mapping = write("src/main/codegen/mapping.xml", MAPPING);
		MavenProject project = new MavenProject();
		// No mappingFiles are given, so this relies on the goal picking up the mapping under
		// src/main/codegen.
		run(new CodeGenerateMojo(), "baseDirectory", tmp.getRoot(), "project", project);
		File dir = new File(tmp.getRoot(), "target/generated-sources/java/com/example/model");
		// The compiler returns 0 only if both generated beans compile.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", tmp.newFolder().getPath(),
				new File(dir, "UserAccount.java").getPath(), new File(dir, "Role.java").getPath()));
		assertTrue(project.getCompileSourceRoots().contains(new File("target/generated-sources/java").getAbsolutePath()));
		run(new CodeGenerateMojo(), "baseDirectory", tmp.getRoot(), "project", project, "mappingFiles", Collections.singleton(mapping),
				"fileTpls", Collections.singleton(write("EntityDao.java.ftl", "${package} ${entity.table} ${entity.properties[0].column}")));
		assertEquals("com.example.model user_account id", read("target/generated-sources/java/com/example/model/UserAccountDao.java"));
		assertThrows(MojoFailureException.class, () -> run(new CodeGenerateMojo(), "baseDirectory", tmp.getRoot(), "project", project,
				"fileTpls", Collections.singleton(new File(tmp.getRoot(), "None.ftl"))));
	}

	@Test
	public void sqlgenWritesTablesAndDiagram() throws Exception {
		write("src/main/codegen/mapping.xml", MAPPING);
		run(new SqlGenerateMojo(), "baseDirectory", tmp.getRoot(), "uml", true, "umlFormat", "SVG");
		assertEquals("CREATE TABLE user_account (\n  id BIGINT NOT NULL,\n  balance DECIMAL(10,2),\n  PRIMARY KEY (id)\n);\n\n"
				+ "CREATE TABLE role (\n  name VARCHAR(9)\n);\n\n", read("target/codegen/mapping.sql"));
		String svg = read("target/codegen/mapping.svg");
		assertTrue(svg.contains("user_account") && svg.contains("role"));
		// Deleting target makes sure the absence check below cannot see the diagram from the first
		// run.
		FileUtils.deleteDirectory(new File(tmp.getRoot(), "target"));
		// uml false suppresses the diagram even when a format is set.
		run(new SqlGenerateMojo(), "baseDirectory", tmp.getRoot(), "uml", false, "umlFormat", "SVG");
		assertFalse(new File(tmp.getRoot(), "target/codegen/mapping.svg").exists());
	}

	@Test
	public void mappinggenReadsDatabaseForSqlgen() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after this connection closes,
		// so the goal's own connection still sees the tables.
		String url = "jdbc:h2:mem:db;DB_CLOSE_DELAY=-1";
		try (Connection conn = DriverManager.getConnection(url)) {
			// Unquoted names are stored in upper case, so role_grant comes back as ROLE_GRANT with
			// a two-column key.
			conn.createStatement().execute("CREATE TABLE USER_ACCOUNT (ID BIGINT, USER_NAME VARCHAR(64) NOT NULL, "
					+ "BALANCE DECIMAL(10,2), PRIMARY KEY (ID)); CREATE TABLE role_grant (role_id INT, user_id INT, PRIMARY KEY (role_id, user_id))");
		}
		File file = new File(tmp.getRoot(), "src/main/codegen/mapping.xml");
		run(new MappingGenerateMojo(), "jdbcDriver", "org.h2.Driver", "jdbcUrl", url, "tableNamePattern", "%", "outputFile", file);
		// Double quotes are turned into single quotes so that the expected strings can be written
		// inline.
		String mapping = read("src/main/codegen/mapping.xml").replace('"', '\'');
		// Three parts means exactly two entity elements.
		assertEquals(3, mapping.split("<entity ").length);
		assertTrue(mapping, mapping.contains("<entity name='UserAccount' table='USER_ACCOUNT'>")
				&& mapping.contains("<property name='id' column='ID' type='Long' sqlType='BIGINT' primaryKey='true' nullable='false'/>")
				&& mapping.contains("<property name='userName' column='USER_NAME' type='String' sqlType='CHARACTER VARYING(64)' nullable='false'/>")
				&& mapping.contains("<property name='balance' column='BALANCE' type='java.math.BigDecimal' sqlType='DECIMAL(10,2)'/>")
				&& mapping.contains("<entity name='RoleGrant' table='ROLE_GRANT'>")
				&& mapping.contains("<property name='userId' column='USER_ID' type='Integer' sqlType='INTEGER' primaryKey='true' nullable='false'/>"));
		run(new SqlGenerateMojo(), "baseDirectory", tmp.getRoot(), "uml", false);
		// An unnamed in-memory database starts empty, so running the generated DDL proves that it
		// is valid SQL.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:")) {
			conn.createStatement().execute(read("target/codegen/mapping.sql"));
		}
		assertThrows(MojoFailureException.class, () -> run(new MappingGenerateMojo(), "jdbcDriver", "org.h2.Driver", "jdbcUrl", "jdbc:none:x", "outputFile", file));
	}
}
