// Stand-in for Bukkit's FileConfiguration: the values of a YAML file, read by dotted paths such as backup.worlds.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileConfiguration {

	final Object root;

	public FileConfiguration(Object root) {
		this.root = root;
	}

	Object get(String path) {
		Object value = root;
		for (String key : path.split("\\.")) value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		return value;
	}

	public boolean isString(String path) {
		return get(path) instanceof String;
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String path, boolean def) {
		Object value = get(path);
		return value instanceof Boolean ? (Boolean) value : def;
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<String>();
		Object values = get(path);
		// Every element becomes text here, maps and nulls included; Bukkit's getStringList keeps
		// only strings and primitive wrappers.
		if (values instanceof List) for (Object value : (List<?>) values) list.add(String.valueOf(value));
		return list;
	}
}
