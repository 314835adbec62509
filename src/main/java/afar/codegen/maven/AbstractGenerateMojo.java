/*
 * Shared base for the generator goals: it holds the project base directory and the user-configured
 * mapping files and templates, and turns them into lists the subclasses pass to the generators.
 * getMappingFiles falls back to a default mapping file under the base directory and drops files
 * that do not exist, so callers may get an empty list. getTpls resolves file templates and
 * classpath templates into URLs and fails on the first one it cannot find.
 */
package afar.codegen.maven;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.Parameter;

public abstract class AbstractGenerateMojo extends AbstractMojo{

    @Parameter(defaultValue = "${project.basedir}", required = true, readonly = true)
    protected File baseDirectory;

    @Parameter(property = "codegen.fileTpls")
    private Set<File> fileTpls;

    @Parameter(property = "codegen.tpls")
    private Set<String> tpls;

    @Parameter(property = "codegen.mappingFiles")
    private Set<File> mappingFiles;

    protected List<File> getMappingFiles(){
        // A null or empty set is replaced by the default path under the base directory, and the
        // field keeps it for later calls.
        if(mappingFiles == null || mappingFiles.isEmpty()) {
            mappingFiles = Collections.singleton(new File(baseDirectory, "src/main/codegen/mapping.xml"));
        }
        List<File> existFiles = new ArrayList<File>();
        for(File mappingFile : mappingFiles){
            if(mappingFile.exists()){
                existFiles.add(mappingFile);
            }else{
                getLog().warn("Skip not exists mapping file ["+mappingFile.getPath()+"]");
            }
        }
        return existFiles;
    }

    protected List<URL> getTpls() throws IOException {
        List<URL> urls = new ArrayList<URL>();
        if(fileTpls != null) {
            for (File tplFile : fileTpls) {
                // Unlike mapping files, any missing template file aborts the whole lookup with
                // FileNotFoundException.
                if(tplFile.exists()) {
                    URL url = tplFile.toURI().toURL();
                    urls.add(url);
                    getLog().info("Using tpl: "+ url);
                }else{
                    throw new FileNotFoundException("Tpl: "+tplFile.getAbsolutePath()+" not exists");
                }
            }
        }
        if(tpls != null) {
            // Entries from fileTpls are added before classpath entries, so they come first in the
            // returned list.
            for(String tpl : tpls){
                // Class.getResource resolves a name without a leading slash against the package of
                // the running class, and one with a leading slash from the classpath root.
                URL url = this.getClass().getResource(tpl);
                if(url == null) {
                    throw new FileNotFoundException("Tpl: "+tpl+" not exists");
                }
                urls.add(url);
                getLog().info("Using tpl: "+ url);
            }
        }
        return urls;
    }
}
