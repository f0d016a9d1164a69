// Stand-in for the maker's JMX tools library (tools.jmxtools.guicemodule); written for this build.
package tools.jmxtools.guicemodule;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import tools.jmxtools.mbeanpublisher.JmxRmiConnector;
import tools.jmxtools.mbeanpublisher.MBeanJxmPublisher;
import tools.jmxtools.utils.JmxObjectNameBuilder;

/**
 * Makes the JMX connector (on the given port) and the MBean publisher injectable. Both are
 * singletons, so every holder starts and stops the same connector.
 */
public class MBeanRmiDeployModule extends AbstractModule {

	private final Integer port;

	public MBeanRmiDeployModule(Integer port) {
		this.port = port;
	}

	@Override
	protected void configure() {
		bind(JmxObjectNameBuilder.class).in(Singleton.class);
		bind(MBeanJxmPublisher.class).in(Singleton.class);
	}

	@Provides
	@Singleton
	JmxRmiConnector provideJmxRmiConnector() {
		return new JmxRmiConnector(port);
	}
}
