// Stand-in for the DIF host framework: settings as one .properties file per section, <dif.config>/<configID>/<sectionID>.properties.
package pt.bratevex.utils.config;

import java.beans.Introspector;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

public class FileConfigurations implements IConfigurations {

	private static final Set<String> SEEDED = new HashSet<String>();

	/** Host-internal: the settings folder (system property dif.config, default target/dif-config), seeded on first use. */
	public static File folder() {
		File folder = new File(System.getProperty("dif.config", "target/dif-config")).getAbsoluteFile();
		seed(folder);
		return folder;
	}

	/** Host-internal: copies each file under the class path's stubs/seed/ into the folder when that file is absent (once per folder, again if the folder is gone). */
	public static synchronized void seed(File folder) {
		if (!SEEDED.add(folder.getPath()) && folder.isDirectory())
			return;
		try {
			URL url = FileConfigurations.class.getClassLoader().getResource("stubs/seed");
			if (url == null)
				return;
			URI uri = url.toURI();
			Path root;
			if ("jar".equals(uri.getScheme())) {
				FileSystem fs;
				try {
					fs = FileSystems.newFileSystem(uri, Collections.<String, Object> emptyMap());
				} catch (FileSystemAlreadyExistsException e) {
					fs = FileSystems.getFileSystem(uri);
				}
				root = fs.getPath("/stubs/seed");
			} else
				root = Paths.get(uri);
			List<Path> files;
			try (Stream<Path> walk = Files.walk(root)) {
				files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
			}
			for (Path file : files) {
				Path target = folder.toPath().resolve(root.relativize(file).toString());
				if (!Files.exists(target)) {
					Files.createDirectories(target.getParent());
					Files.copy(file, target);
				}
			}
		} catch (Exception e) {
			SEEDED.remove(folder.getPath());
			throw new IllegalStateException("Cannot seed the settings folder " + folder, e);
		}
	}

	private static File file(String configID, String sectionID) {
		return new File(folder(), configID + "/" + sectionID + ".properties");
	}

	@Override
	public <T> T readConfiguration(Class<T> type) throws ConfigurationException {
		return readConfiguration(type.getAnnotation(ConfigID.class).value(), type.getAnnotation(ConfigSectionID.class).value(), type);
	}

	@Override
	public Properties readConfiguration(String configID, String sectionID) throws ConfigurationException {
		Properties properties = new Properties();
		File file = file(configID, sectionID);
		if (file.exists())
			try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				properties.load(reader);
			} catch (IOException e) {
				throw new ConfigurationException("Cannot read " + file, e);
			}
		return properties;
	}

	@Override
	public <T> T readConfiguration(String configID, String sectionID, Class<T> type) throws ConfigurationException {
		Properties properties = readConfiguration(configID, sectionID);
		try {
			T bean = type.getDeclaredConstructor().newInstance();
			for (Map.Entry<String, Method[]> p : properties(type).entrySet()) {
				String value = properties.getProperty(p.getKey());
				Class<?> t = p.getValue()[1].getParameterTypes()[0];
				ConfigDefault byDefault = p.getValue()[0].getAnnotation(ConfigDefault.class);
				if ((value == null || value.isEmpty() && t != String.class) && byDefault != null)
					value = byDefault.value();
				if (value != null && (t == String.class || !value.trim().isEmpty()))
					p.getValue()[1].invoke(bean, convert(value, t));
			}
			return bean;
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new ConfigurationException("Cannot read " + type.getName() + " from " + configID + "/" + sectionID, e);
		}
	}

	@Override
	public void writeConfiguration(Object bean) throws ConfigurationException {
		Class<?> type = bean.getClass();
		String configID = type.getAnnotation(ConfigID.class).value(), sectionID = type.getAnnotation(ConfigSectionID.class).value();
		Properties properties = readConfiguration(configID, sectionID);
		try {
			for (Map.Entry<String, Method[]> p : properties(type).entrySet()) {
				Object value = p.getValue()[0].invoke(bean);
				if (value != null)
					properties.setProperty(p.getKey(), value.toString());
			}
		} catch (ReflectiveOperationException e) {
			throw new ConfigurationException("Cannot write " + type.getName(), e);
		}
		store(file(configID, sectionID), properties);
	}

	@Override
	public void removeConfiguration(String configID, String sectionID) throws ConfigurationException {
		File file = file(configID, sectionID);
		if (file.exists() && !file.delete())
			throw new ConfigurationException("Cannot delete " + file);
	}

	@Override
	public void writeConfigurationFromMap(String configID, String sectionID, Map<String, String> values) throws ConfigurationException {
		Properties properties = new Properties();
		for (Map.Entry<String, String> e : values.entrySet())
			if (e.getKey() != null && e.getValue() != null)
				properties.setProperty(e.getKey(), e.getValue());
		store(file(configID, sectionID), properties);
	}

	private static void store(File file, Properties properties) throws ConfigurationException {
		file.getParentFile().mkdirs();
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			properties.store(writer, null);
		} catch (IOException e) {
			throw new ConfigurationException("Cannot write " + file, e);
		}
	}

	/** Property name -> {getter, setter}: each public getter with a matching setter and no @ConfigIgnore. */
	private static Map<String, Method[]> properties(Class<?> type) {
		Map<String, Method[]> result = new LinkedHashMap<String, Method[]>();
		for (Method getter : type.getMethods()) {
			String name = getter.getName();
			int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
			if (prefix == 0 || name.length() == prefix || getter.getParameterCount() > 0 || Modifier.isStatic(getter.getModifiers())
					|| getter.isAnnotationPresent(ConfigIgnore.class) || getter.getDeclaringClass() == Object.class)
				continue;
			try {
				result.put(Introspector.decapitalize(name.substring(prefix)), new Method[] { getter, type.getMethod("set" + name.substring(prefix), getter.getReturnType()) });
			} catch (NoSuchMethodException e) {
				// no setter: not a setting
			}
		}
		return result;
	}

	private static Object convert(String value, Class<?> type) {
		if (type == Boolean.class || type == boolean.class)
			return Boolean.valueOf(value.trim());
		if (type == Long.class || type == long.class)
			return Long.valueOf(value.trim());
		if (type == Integer.class || type == int.class)
			return Integer.valueOf(value.trim());
		return value;
	}
}
