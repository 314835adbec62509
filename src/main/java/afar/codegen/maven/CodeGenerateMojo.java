/*
 * Runs code generation over the existing mapping files and registers the generated source
 * directory with the project. If no templates are configured, Generator is called without a
 * template list. Otherwise it receives the resolved URLs. Template lookup errors and generation
 * errors alike become MojoFailureException.
 */
package afar.codegen.maven;

import afar.codegen.Generator;

import java.io.File;
import java.net.URL;
import java.util.List;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

@Mojo(name="codegen", defaultPhase = LifecyclePhase.GENERATE_SOURCES, requiresDependencyResolution = ResolutionScope.TEST)
public class CodeGenerateMojo extends AbstractGenerateMojo {

    @Parameter(defaultValue = "${project}")
    private MavenProject project;

    @Parameter(property="codegen.baseToTarget",defaultValue="true")
    private boolean baseToTarget = true;
    
	public void execute() throws MojoExecutionException, MojoFailureException {
        Generator generator = new Generator();
        try {
            List<File> existFiles = getMappingFiles();
            List<URL> tpls = getTpls();
            // An empty list means neither fileTpls nor tpls named anything, so the template-less
            // generate overload is used.
            if(tpls.isEmpty()) {
                generator.generate(existFiles, baseDirectory, baseToTarget);
            }else{
                generator.generate(existFiles, tpls, baseDirectory, baseToTarget);
            }
        } catch (Exception e) {
            throw new MojoFailureException("Generate fail",e);
        }
        //添加编译源码
		project.addCompileSourceRoot("target/generated-sources/java");
	}

}
