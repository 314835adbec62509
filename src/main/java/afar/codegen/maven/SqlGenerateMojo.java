/*
 * Generates SQL from the existing mapping files through Generator.generateSql, optionally with a
 * diagram in the given format. Any exception is wrapped in MojoFailureException.
 */
package afar.codegen.maven;

import afar.codegen.Generator;

import java.io.File;
import java.util.List;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

@Mojo(name = "sqlgen", requiresDependencyResolution = ResolutionScope.TEST)
public class SqlGenerateMojo extends AbstractGenerateMojo {

    @Parameter(property="sqlgen.uml",defaultValue="true")
    private boolean uml;

    @Parameter(property="sqlgen.umlFormat",defaultValue="SVG")
    private String umlFormat;

	public void execute() throws MojoExecutionException, MojoFailureException {
        Generator generator = new Generator();
        try {
            List<File> existFiles = getMappingFiles();
            // Turning uml off passes a null format instead of umlFormat, and the list may be empty
            // if no mapping file exists.
            generator.generateSql(existFiles, baseDirectory, uml?umlFormat:null);
        } catch (Exception e) {
            throw new MojoFailureException("Generate fail",e);
        }
	}

}
