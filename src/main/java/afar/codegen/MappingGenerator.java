/*
 * Reads a database's JDBC metadata and turns it into the mapping XML that Generator consumes. Each
 * base table matched in the connection's catalog and schema becomes an entity; its primary-key
 * column names are collected first, then each column becomes a property with a Java type from
 * javaType and an SQL type carrying size and scale. Entity and property names come from camelCase,
 * and the finished document is pretty-printed to a string.
 */
package afar.codegen;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Reads tables from a database's metadata into a mapping document.
 */
public class MappingGenerator {

	/**
	 * Returns the mapping document, as UTF-8 XML, of the tables of the connection's catalog and
	 * schema whose names match tableNamePattern.
	 */
	public String generate(Connection conn, String tableNamePattern) throws Exception {
		DatabaseMetaData meta = conn.getMetaData();
		String catalog = conn.getCatalog();
		Document doc = DocumentHelper.createDocument();
		Element mapping = doc.addElement("mapping");
		// The type filter "TABLE" leaves out views and other table kinds.
		try (ResultSet tables = meta.getTables(catalog, conn.getSchema(), tableNamePattern, new String[] {"TABLE"})) {
			while (tables.next()) {
				// The row's own schema is reused so that the key and column lookups hit this same
				// table.
				String schema = tables.getString("TABLE_SCHEM");
				String table = tables.getString("TABLE_NAME");
				Element entity = mapping.addElement("entity").addAttribute("name", camelCase(table, true)).addAttribute("table", table);
				// Keys are gathered before the columns so that each column row can be flagged as
				// it is read.
				Set<String> keys = new HashSet<>();
				try (ResultSet rs = meta.getPrimaryKeys(catalog, schema, table)) {
					while (rs.next()) {
						keys.add(rs.getString("COLUMN_NAME"));
					}
				}
				try (ResultSet rs = meta.getColumns(catalog, schema, table, "%")) {
					while (rs.next()) {
						String column = rs.getString("COLUMN_NAME");
						int type = rs.getInt("DATA_TYPE");
						String sqlType = rs.getString("TYPE_NAME");
						if (type == Types.DECIMAL || type == Types.NUMERIC) {
							// e.g. a DECIMAL with size 10 and 2 digits becomes DECIMAL(10,2).
							sqlType += "(" + rs.getInt("COLUMN_SIZE") + "," + rs.getInt("DECIMAL_DIGITS") + ")";
						} else if (type == Types.CHAR || type == Types.VARCHAR || type == Types.NCHAR || type == Types.NVARCHAR
								|| type == Types.BINARY || type == Types.VARBINARY) {
							// Length-typed columns get their size, e.g. H2 reports VARCHAR(64) as
							// CHARACTER VARYING, giving CHARACTER VARYING(64).
							sqlType += "(" + rs.getInt("COLUMN_SIZE") + ")";
						}
						Element property = entity.addElement("property").addAttribute("name", camelCase(column, false))
								.addAttribute("column", column).addAttribute("type", javaType(type)).addAttribute("sqlType", sqlType);
						// The attribute is written only for key columns; its absence reads as
						// false in Generator.
						if (keys.contains(column)) {
							property.addAttribute("primaryKey", "true");
						}
						// Only columnNoNulls writes nullable="false"; columnNullableUnknown is
						// left as nullable.
						if (rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls) {
							property.addAttribute("nullable", "false");
						}
					}
				}
			}
		}
		StringWriter out = new StringWriter();
		XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
		writer.write(doc);
		// Closing the writer flushes the buffered XML into the StringWriter before it is read.
		writer.close();
		return out.toString();
	}

	private static String javaType(int type) {
		switch (type) {
		case Types.BIT: case Types.BOOLEAN: return "Boolean";
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return "Integer";
		case Types.BIGINT: return "Long";
		case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return "Double";
		case Types.DECIMAL: case Types.NUMERIC: return "java.math.BigDecimal";
		case Types.DATE: case Types.TIME: case Types.TIMESTAMP: return "java.util.Date";
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return "byte[]";
		// Every type code not listed, such as CLOB or VARCHAR, maps to String.
		default: return "String";
		}
	}

	/**
	 * user_account and USER_ACCOUNT give UserAccount, or userAccount when not upper.
	 */
	private static String camelCase(String name, boolean upper) {
		StringBuilder sb = new StringBuilder();
		// Empty parts from leading or doubled underscores are skipped, so _role__grant still gives
		// RoleGrant.
		for (String part : name.toLowerCase().split("_")) {
			if (!part.isEmpty()) {
				sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
			}
		}
		if (!upper && sb.length() > 0) {
			sb.setCharAt(0, Character.toLowerCase(sb.charAt(0)));
		}
		return sb.toString();
	}
}
