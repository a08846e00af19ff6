package nl.zenvaro.util;

/**
 * Stand-in for the outside library's Properties: a group of settings from the configuration
 * file.
 */
public class Properties extends java.util.Properties {
    private static final long serialVersionUID = 1L;
}
