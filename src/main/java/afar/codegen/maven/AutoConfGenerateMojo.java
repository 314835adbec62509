/*
 * Builds a properties file from an XML config: each property element under a group element of the
 * root becomes one entry in targetFile, written as UTF-8. When genValue is set, the entry holds
 * the element's defaultValue attribute. Otherwise it holds a placeholder of its own name. Any
 * failure while reading, parsing or writing is rethrown as MojoFailureException.
 */
package afar.codegen.maven;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

@Mojo(name="autoconfgen", requiresDependencyResolution = ResolutionScope.TEST)
public class AutoConfGenerateMojo extends AbstractMojo{
	
	@Parameter(property="autoconfgen.configFile")
	private File configFile;
	
	@Parameter(property="autoconfgen.targetFile")
	private File targetFile;
	
	@Parameter(property="autoconfgen.genValue",defaultValue="false")
	private boolean genValue;

	public void execute() throws MojoExecutionException, MojoFailureException {
		// This check runs before the try block, so a missing config file fails with its own
		// message rather than the generic one.
		if(!configFile.exists()){
			throw new MojoFailureException("ConfigFile ["+ configFile.getAbsolutePath() +"] not found");
		}
		try {
			Properties toSave = new OrderSafeProperties();
			SAXReader reader = new SAXReader();
			// do not resolve external entities in the config file
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc;
			try (InputStream in = FileUtils.openInputStream(configFile)) {
				doc = reader.read(in);
			}
			Element root = doc.getRootElement();
			// Only direct group children of the root, and direct property children of each group,
			// are read, so deeper or differently named elements are ignored.
			for (Iterator<Element> iterator = root.elements("group").iterator(); iterator.hasNext();) {
				Element group = iterator.next();
				for (Iterator<Element> iterator2 = group.elements("property").iterator(); iterator2.hasNext();) {
					Element prop = iterator2.next();
					String name = prop.attributeValue("name");
					// For example, name="db.url" with genValue false is written as
					// db.url=${db.url}.
					toSave.setProperty(name, genValue? prop.attributeValue("defaultValue"):"${"+name+"}");
					getLog().debug("Write property ["+name+"]");
				}
			}
			// The parent directory is created first, because opening the output stream needs it to
			// exist.
			FileUtils.forceMkdir(targetFile.getParentFile());
			try (Writer writer = new OutputStreamWriter(FileUtils.openOutputStream(targetFile),"UTF-8")) {
				// Properties.store with a Writer writes characters as they are, without unicode
				// escapes, so the UTF-8 writer decides the file encoding.
				toSave.store(writer,"Auto generation by Sailor");
			}
			
		} catch (Exception e) {
			throw new MojoFailureException("Generate fail",e);
		}
	}
	
}
