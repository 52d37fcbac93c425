// Stand-in for the server API's settings: top-level values, loaded from and saved to YAML files.
package org.bukkit.configuration.file;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public Object get(String path) {
		return values.get(path);
	}

	/** The value is kept as given; an array is saved as a YAML list. */
	public void set(String path, Object value) {
		values.put(path, value);
	}

	public int getInt(String path) {
		return ((Number) get(path)).intValue();
	}

	public double getDouble(String path) {
		return ((Number) get(path)).doubleValue();
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	/** Empty when the value is not a list, such as an array that was set. */
	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<String>();
		if (!(get(path) instanceof List))
			return list;
		for (Object value : (List<?>) get(path))
			list.add(String.valueOf(value));
		return list;
	}

	/** Replaces the values with those of the YAML file. */
	public void load(String file) throws IOException {
		try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
			Map<String, Object> loaded = new Yaml().load(reader);
			values.clear();
			if (loaded != null)
				values.putAll(loaded);
		}
	}

	public void save(String file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			new Yaml(options).dump(values, writer);
		}
	}
}
