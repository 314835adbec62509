package afar.codegen.maven;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties whose store(...) writes the entries in the order they were set, not in hash order.
 */
public class OrderSafeProperties extends Properties {

	private static final long serialVersionUID = 1L;

	private final Map<Object, Object> ordered = new LinkedHashMap<Object, Object>();

	@Override
	public synchronized Object put(Object key, Object value) {
		ordered.put(key, value);
		return super.put(key, value);
	}

	/**
	 * store(...) writes the entries of this set on JDK 9 and later.
	 */
	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		return ordered.entrySet();
	}
}
