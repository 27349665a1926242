// Stand-in for the DIF host framework: the settings store.
package pt.bratevex.utils.config;

import java.util.Map;
import java.util.Properties;

public interface IConfigurations {

	<T> T readConfiguration(Class<T> type) throws ConfigurationException;

	/** Empty when the section does not exist. */
	Properties readConfiguration(String configID, String sectionID) throws ConfigurationException;

	<T> T readConfiguration(String configID, String sectionID, Class<T> type) throws ConfigurationException;

	void writeConfiguration(Object bean) throws ConfigurationException;

	void removeConfiguration(String configID, String sectionID) throws ConfigurationException;

	void writeConfigurationFromMap(String configID, String sectionID, Map<String, String> values) throws ConfigurationException;
}
