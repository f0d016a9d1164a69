package serviceimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 1, 4, 5 and 20: the service starts from the README command, answers over JMX and shuts down. */
class ServiceRunTest {

	@Test
	void startsAnswersAndShutsDown() throws Exception {
		try (HostedService service = new HostedService("run").start()) {
			long before = System.currentTimeMillis();
			long ping = service.api.ping();
			assertTrue(ping >= before && ping <= System.currentTimeMillis());
			assertEquals("0.1", service.api.getDaletInstallerVersion());
			assertTrue(service.api.getInstalledVersions().isEmpty());
			assertTrue(service.log().contains("Going to sleep"));

			try {
				service.api.shutdown();
			} catch (Exception e) {
				// the JVM exits inside the call
			}
			assertTrue(service.waitForExit(60));
			assertEquals(0, service.exitValue());
		}
	}
}
