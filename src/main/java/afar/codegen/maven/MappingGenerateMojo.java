/*
 * Reads table metadata from a database through JDBC and writes the mapping XML produced by
 * MappingGenerator to outputFile in UTF-8. The driver class is loaded by name, a connection is
 * opened, and the connection is closed in the finally block whether or not generation succeeded.
 */
package afar.codegen.maven;

import afar.codegen.MappingGenerator;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

@Mojo(name = "mappinggen", requiresDependencyResolution = ResolutionScope.TEST)
public class MappingGenerateMojo extends AbstractGenerateMojo {
    
	@Parameter(property="mappinggen.jdbcDriver",defaultValue="com.mysql.jdbc.Driver")
	private String jdbcDriver;
	@Parameter(property="mappinggen.jdbcUrl", required=true)
	private String jdbcUrl;
	@Parameter(property="mappinggen.jdbcUsername")
	private String jdbcUsername;
	@Parameter(property="mappinggen.jdbcPassword")
	private String jdbcPassword;
	@Parameter(property="mappinggen.tableNamePattern",defaultValue="%")
	private String tableNamePattern;
    @Parameter(property="mappinggen.outputFile",defaultValue="${project.build.directory}/codegen/mapping.xml")
    private File outputFile;
	
	
	public void execute() throws MojoExecutionException, MojoFailureException {
		MappingGenerator generator = new MappingGenerator();
		Connection conn = null;
		try {
			getLog().info("Using jdbc jdbcDriver: "+jdbcDriver);
			getLog().info("Using jdbc jdbcUrl: "+jdbcUrl);
			// Loading the class by name lets a driver that registers itself be found by
			// DriverManager, and an unknown name fails here with ClassNotFoundException.
			Class.forName(jdbcDriver);
			// With no username the URL alone is used, so credentials must then be embedded in it;
			// a username with no password passes a null password.
			conn = jdbcUsername == null?DriverManager.getConnection(jdbcUrl):DriverManager.getConnection(jdbcUrl, jdbcUsername, jdbcPassword);
			// tableNamePattern defaults to %, which matches any table name.
			String body = generator.generate(conn, tableNamePattern);
            FileUtils.forceMkdir(outputFile.getParentFile());
            FileUtils.writeStringToFile(outputFile, body, Charsets.UTF_8);
			getLog().info("Generate mapping file into ["+outputFile.getAbsolutePath()+"]");

		} catch (Exception e) {
			throw new MojoFailureException("Generate fail",e);
		}finally{
			// conn stays null if loading the driver or connecting failed, and an error while
			// closing is discarded so it cannot replace the earlier failure.
			if(conn != null) try {conn.close();} catch (SQLException e) {}
		}
	}
	
}
