package service.serviceapi.daletconfigurationsservice;

import java.io.Serializable;

/**
 * An ODBC data source as kept in the registry (ODBC.INI): name, driver, server, database and the
 * rest. Database, driver name, server and DSN name are required to create one. x64 selects the
 * 64-bit registry view, else the 32-bit (Wow6432Node) one.
 */
public class DSN implements Serializable
{

    private static final long serialVersionUID = 1L;

    private String DSNName;
    private String database;
    private String description;
    private String driverName;
    private String driverPath;
    private String server;
    private String language;
    private boolean trustedConnection;
    private boolean x64;

    public DSN()
    {
    }

    public String getDSNName()
    {
        return DSNName;
    }

    public void setDSNName(String dsnName)
    {
        this.DSNName = dsnName;
    }

    public String getDatabase()
    {
        return database;
    }

    public void setDatabase(String database)
    {
        this.database = database;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDriverName()
    {
        return driverName;
    }

    public void setDriverName(String driverName)
    {
        this.driverName = driverName;
    }

    /**
     * The driver's file, as read back from the registry; not used to create a DSN.
     */
    public String getDriverPath()
    {
        return driverPath;
    }

    public void setDriverPath(String driverPath)
    {
        this.driverPath = driverPath;
    }

    public String getServer()
    {
        return server;
    }

    public void setServer(String server)
    {
        this.server = server;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public boolean getTrustedConnection()
    {
        return trustedConnection;
    }

    public void setTrustedConnection(boolean trustedConnection)
    {
        this.trustedConnection = trustedConnection;
    }

    public boolean isX64()
    {
        return x64;
    }

    public void setX64(boolean x64)
    {
        this.x64 = x64;
    }

    @Override
    public String toString()
    {
        return "DSN[DSNName=" + DSNName
                + ", database=" + database
                + ", description=" + description
                + ", driverName=" + driverName
                + ", driverPath=" + driverPath
                + ", server=" + server
                + ", language=" + language
                + ", trustedConnection=" + trustedConnection
                + ", x64=" + x64 + "]";
    }
}
