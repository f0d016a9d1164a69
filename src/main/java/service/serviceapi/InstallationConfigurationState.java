package service.serviceapi;

import java.io.Serializable;

/**
 * What is known of a version's configuration: its registry keys, its configuration files and its
 * licence keys. The configurators fill it in; a licence key that could not be read is "".
 */
public class InstallationConfigurationState implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * State of a version's registry keys (the key under HKEY_LOCAL_MACHINE and the one under
     * HKEY_CURRENT_USER).
     */
    public static enum RegistryStatus
    {
        OK,
        MISSING_LOCAL_MACHINE,
        MISSING_CURRENT_USER,
        MISSING_BOTH,
        /** Not checked yet. */
        UNKNOWN
    }

    private RegistryStatus existRegistryKeys = RegistryStatus.UNKNOWN;
    private boolean existConfigIni;
    private boolean existDaletServiceXml;
    private boolean existDaletSoftwareXml;
    private String clientLicenseKey = "";
    private String dispatchLicenseKey = "";
    private String serverLicenseKey = "";
    private String oneCutLicenseKey = "";
    private String webServiceLicenseKey = "";

    /**
     * An empty state: nothing checked, no file found, registry UNKNOWN, empty licence keys.
     */
    public InstallationConfigurationState()
    {
    }

    /**
     * A state with every configuration file marked as present (true) or absent (false), and the
     * registry keys OK or MISSING_BOTH accordingly. Licence keys stay empty.
     */
    public InstallationConfigurationState(boolean configured)
    {
        this.existConfigIni = configured;
        this.existDaletServiceXml = configured;
        this.existDaletSoftwareXml = configured;
        this.existRegistryKeys = configured ? RegistryStatus.OK : RegistryStatus.MISSING_BOTH;
    }

    public RegistryStatus getExistRegistryKeys()
    {
        return existRegistryKeys;
    }

    public void setExistRegistryKeys(RegistryStatus existRegistryKeys)
    {
        this.existRegistryKeys = existRegistryKeys;
    }

    public boolean isExistConfigIni()
    {
        return existConfigIni;
    }

    public void setExistConfigIni(boolean existConfigIni)
    {
        this.existConfigIni = existConfigIni;
    }

    public boolean isExistDaletServiceXml()
    {
        return existDaletServiceXml;
    }

    public void setExistDaletServiceXml(boolean existDaletServiceXml)
    {
        this.existDaletServiceXml = existDaletServiceXml;
    }

    public boolean isExistDaletSoftwareXml()
    {
        return existDaletSoftwareXml;
    }

    public void setExistDaletSoftwareXml(boolean existDaletSoftwareXml)
    {
        this.existDaletSoftwareXml = existDaletSoftwareXml;
    }

    public String getClientLicenseKey()
    {
        return clientLicenseKey;
    }

    public void setClientLicenseKey(String clientLicenseKey)
    {
        this.clientLicenseKey = emptyIfNull(clientLicenseKey);
    }

    public String getDispatchLicenseKey()
    {
        return dispatchLicenseKey;
    }

    public void setDispatchLicenseKey(String dispatchLicenseKey)
    {
        this.dispatchLicenseKey = emptyIfNull(dispatchLicenseKey);
    }

    public String getServerLicenseKey()
    {
        return serverLicenseKey;
    }

    public void setServerLicenseKey(String serverLicenseKey)
    {
        this.serverLicenseKey = emptyIfNull(serverLicenseKey);
    }

    public String getOneCutLicenseKey()
    {
        return oneCutLicenseKey;
    }

    public void setOneCutLicenseKey(String oneCutLicenseKey)
    {
        this.oneCutLicenseKey = emptyIfNull(oneCutLicenseKey);
    }

    public String getWebServiceLicenseKey()
    {
        return webServiceLicenseKey;
    }

    public void setWebServiceLicenseKey(String webServiceLicenseKey)
    {
        this.webServiceLicenseKey = emptyIfNull(webServiceLicenseKey);
    }

    private static String emptyIfNull(String value)
    {
        return value == null ? "" : value;
    }

    /**
     * Licence keys are shown only as set or empty, never their value.
     */
    @Override
    public String toString()
    {
        return "InstallationConfigurationState[registryKeys=" + existRegistryKeys
                + ", configIni=" + existConfigIni
                + ", daletServiceXml=" + existDaletServiceXml
                + ", daletSoftwareXml=" + existDaletSoftwareXml
                + ", licenceKeys(client/server/dispatch/oneCut/webService)="
                + mark(clientLicenseKey) + "/" + mark(serverLicenseKey) + "/" + mark(dispatchLicenseKey) + "/"
                + mark(oneCutLicenseKey) + "/" + mark(webServiceLicenseKey) + "]";
    }

    private static String mark(String key)
    {
        return key.isEmpty() ? "-" : "set";
    }
}
