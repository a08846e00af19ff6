package nl.zenvaro.util.configuration;

import nl.zenvaro.util.ConfigurationProperties;

/**
 * Stand-in for the outside library's Configuration: the same configuration file as
 * ConfigurationProperties.
 */
public class Configuration {

    public static ConfigurationProperties get() {
        return ConfigurationProperties.get();
    }
}
