package afar.codegen.maven;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

@Mojo(name="copyfile", requiresDependencyResolution = ResolutionScope.TEST)
public class CopyFileMojo extends AbstractMojo{

	@Parameter(property="copyfile.from")
	private File from;
	
	@Parameter(property="copyfile.to")
	private File to;
	
	@Parameter(property="copyfile.overwrite",defaultValue="true")
	private boolean overwrite;
	
	
	/**
	 * Copies from onto to. FileUtils.copyFile creates missing parent directories of to and
	 * replaces an existing target file, which is left as it is when overwrite is false.
	 */
	public void execute() throws MojoExecutionException, MojoFailureException {
		
		if(!from.exists()){
			throw new MojoFailureException("From file ["+from.getAbsolutePath()+"] not found");
		}
		
		if(!overwrite && to.exists()){
			getLog().info("Skip existing file ["+to.getAbsolutePath()+"]");
			return;
		}
		try {
			FileUtils.copyFile(from, to);
		} catch (IOException e) {
			throw new MojoFailureException("Copy fail",e);
		}
	}
	
}
