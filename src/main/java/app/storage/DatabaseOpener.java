/*
 * Declares one operation that opens a Database from an OpenConfig.
 */
package app.storage;

import dbconfig.OpenConfig;

public interface DatabaseOpener {
    Database open(OpenConfig config);
}
