/*
 * Stand-in for Media3's DataSource.Factory (androidx.media3.datasource): makes a fresh data source
 * for each load.
 */
package datasource;

public interface SourceFactory {
    DataSource createDataSource();
}
