package service.serviceapi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Deployment modes of a version's modules: application servers (from DaletSoftware.xml) and
 * client plugins, each a name mapped to a mode (1 deployed, 0 not). A map may be null when it
 * could not be read.
 */
public class ModulesDeployment implements Serializable
{

    private static final long serialVersionUID = 1L;

    private HashMap<String, Integer> applicationServers;
    private HashMap<String, Integer> clientPlugins;

    public ModulesDeployment()
    {
    }

    public Map<String, Integer> getApplicationServers()
    {
        return applicationServers;
    }

    /**
     * Keeps a copy of the map, or null.
     */
    public void setApplicationServers(Map<String, Integer> applicationServers)
    {
        this.applicationServers = applicationServers == null ? null : new HashMap<>(applicationServers);
    }

    public Map<String, Integer> getClientPlugins()
    {
        return clientPlugins;
    }

    /**
     * Keeps a copy of the map, or null.
     */
    public void setClientPlugins(Map<String, Integer> clientPlugins)
    {
        this.clientPlugins = clientPlugins == null ? null : new HashMap<>(clientPlugins);
    }

    @Override
    public String toString()
    {
        return "ModulesDeployment[applicationServers=" + applicationServers + ", clientPlugins=" + clientPlugins + "]";
    }
}
