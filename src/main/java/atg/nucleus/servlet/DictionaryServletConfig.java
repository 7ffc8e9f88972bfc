package atg.nucleus.servlet;

import javax.servlet.ServletConfig;

/**
 * A servlet configuration that NucleusServlet may be handed instead of the
 * container's.
 */

public abstract class DictionaryServletConfig implements ServletConfig {
}
