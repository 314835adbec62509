/*
 * Turns XML mapping files into generated artifacts along two independent paths: generate renders
 * FreeMarker templates once per entity into source files, and generateSql writes CREATE TABLE
 * scripts plus an optional PlantUML entity diagram. Both paths parse each file through read and
 * walk its entity and property elements in document order. The template path flattens each
 * element's attributes into string maps through attributes, so templates reach them as entity.name
 * or entity.properties[0].column. Calls share no state; each generate call builds its own
 * FreeMarker configuration.
 */
package afar.codegen;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import freemarker.template.Configuration;
import freemarker.template.Template;
import net.sourceforge.plantuml.FileFormat;
import net.sourceforge.plantuml.FileFormatOption;
import net.sourceforge.plantuml.SourceStringReader;

/**
 * Generates Java sources, SQL DDL and a UML diagram from mapping files.
 */
public class Generator {

	/**
	 * Generates with the built-in JavaBean template.
	 */
	public void generate(List<File> mappingFiles, File baseDirectory, boolean baseToTarget) throws Exception {
		// The template is loaded from the classpath beside this class, and its name yields the
		// output pattern Entity.java.
		generate(mappingFiles, Collections.singletonList(Generator.class.getResource("Entity.java.ftl")), baseDirectory, baseToTarget);
	}

	/**
	 * Renders each template per entity into the package folder; Entity.java.ftl gives NAME.java.
	 */
	public void generate(List<File> mappingFiles, List<URL> tpls, File baseDirectory, boolean baseToTarget) throws Exception {
		Configuration cfg = new Configuration(Configuration.VERSION_2_3_34);
		List<Template> templates = new ArrayList<>();
		for (URL url : tpls) {
			// Strips the template suffix so the template name becomes the output file pattern,
			// e.g. EntityDao.java.ftl gives EntityDao.java; String.replace removes every ".ftl"
			// occurrence, not only the last.
			String name = FilenameUtils.getName(url.getPath()).replace(".ftl", "");
			templates.add(new Template(name, IOUtils.toString(url, StandardCharsets.UTF_8), cfg));
		}
		// Every output path is resolved under this root, so baseToTarget decides whether generated
		// files land in the build output or in the checked-in sources.
		File sourceRoot = new File(baseDirectory, baseToTarget ? "target/generated-sources/java" : "src/main/java");
		for (File mappingFile : mappingFiles) {
			Element mapping = read(mappingFile);
			// A mapping without a package attribute yields "", which leaves dir at the source root
			// itself.
			String pkg = mapping.attributeValue("package", "");
			File dir = new File(sourceRoot, pkg.replace('.', '/'));
			for (Element entity : mapping.elements("entity")) {
				Map<String, Object> entityModel = attributes(entity);
				// Properties become a list of attribute maps in document order, so templates can
				// index them, e.g. entity.properties[0].
				entityModel.put("properties", entity.elements("property").stream().map(Generator::attributes).collect(Collectors.toList()));
				Map<String, Object> model = Map.of("package", pkg, "entity", entityModel);
				for (Template tpl : templates) {
					// Every "Entity" in the template name is swapped for the entity name:
					// EntityDao.java with UserAccount gives UserAccountDao.java.
					File file = new File(dir, tpl.getName().replace("Entity", entity.attributeValue("name")));
					// openOutputStream creates missing package folders and overwrites an existing
					// file.
					try (Writer out = new OutputStreamWriter(FileUtils.openOutputStream(file), StandardCharsets.UTF_8)) {
						tpl.process(model, out);
					}
				}
			}
		}
	}

	/**
	 * Writes target/codegen/NAME.sql for each mapping file NAME.xml and, unless umlFormat is null,
	 * a PlantUML entity diagram in that FileFormat beside it.
	 */
	public void generateSql(List<File> mappingFiles, File baseDirectory, String umlFormat) throws Exception {
		// valueOf needs the exact enum constant name, e.g. "SVG"; an unknown name throws
		// IllegalArgumentException before any file is written.
		FileFormat format = umlFormat == null ? null : FileFormat.valueOf(umlFormat);
		File dir = new File(baseDirectory, "target/codegen");
		for (File mappingFile : mappingFiles) {
			String name = FilenameUtils.getBaseName(mappingFile.getName());
			StringBuilder sql = new StringBuilder();
			StringBuilder uml = new StringBuilder("@startuml\n!pragma layout smetana\n");
			for (Element entity : read(mappingFile).elements("entity")) {
				String table = entity.attributeValue("table");
				List<String> columns = new ArrayList<>();
				List<String> keys = new ArrayList<>();
				uml.append("entity ").append(table).append(" {\n");
				for (Element property : entity.elements("property")) {
					String column = property.attributeValue("column");
					String sqlType = property.attributeValue("sqlType");
					boolean key = Boolean.parseBoolean(property.attributeValue("primaryKey"));
					// A missing nullable attribute means nullable, while a missing primaryKey
					// means not a key.
					boolean nullable = Boolean.parseBoolean(property.attributeValue("nullable", "true"));
					// e.g. column id, sqlType BIGINT, nullable false gives "id BIGINT NOT NULL".
					columns.add(column + " " + sqlType + (nullable ? "" : " NOT NULL"));
					if (key) {
						keys.add(column);
					}
					uml.append("  {field} ").append(column).append(" : ").append(sqlType).append(key ? " <<PK>>\n" : "\n");
				}
				// All key columns go into one clause, so two flagged columns make a composite key;
				// with none the clause is left out.
				if (!keys.isEmpty()) {
					columns.add("PRIMARY KEY (" + String.join(", ", keys) + ")");
				}
				sql.append("CREATE TABLE ").append(table).append(" (\n  ").append(String.join(",\n  ", columns)).append("\n);\n\n");
				uml.append("}\n");
			}
			// The script is written even when the mapping has no entities, then as an empty file.
			FileUtils.writeStringToFile(new File(dir, name + ".sql"), sql.toString(), StandardCharsets.UTF_8);
			if (format != null) {
				try (OutputStream out = FileUtils.openOutputStream(new File(dir, name + "." + format.name().toLowerCase()))) {
					// @enduml is appended only here, because the builder is used only when a
					// diagram is rendered.
					new SourceStringReader(uml.append("@enduml\n").toString()).outputImage(out, new FileFormatOption(format));
				}
			}
		}
	}

	/**
	 * Reads the root element of a mapping file, external entities off.
	 */
	static Element read(File file) throws Exception {
		SAXReader reader = new SAXReader();
		// Turning off both external entity kinds stops a mapping file from pulling in outside
		// files or URLs while it is parsed.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return reader.read(file).getRootElement();
	}

	/**
	 * Keeps attribute order and stores every value as a string, so templates see "true" as text,
	 * not a boolean.
	 */
	private static Map<String, Object> attributes(Element element) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (Attribute attribute : element.attributes()) {
			map.put(attribute.getName(), attribute.getValue());
		}
		return map;
	}
}
