/*
 * A FileProvider subclass through which update files are shared.
 */
package uk.co.jalsabex.driver;

import androidx.core.content.FileProvider;

public final class DriverUpdateFiles extends FileProvider {}
