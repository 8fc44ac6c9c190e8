/*
 * Exercises two configuration paths. BeanConfigurationLoader builds beans from JSON definitions
 * through constructors, static factories and setters. ConfigurationBeanFactory fills @Configurable
 * fields from Properties. The types below cover each shape a definition can take. The later checks
 * show that a bad reference, a blank required value, unparsable text and an unknown enum constant
 * each fail.
 */
package com.syvitra.sdp.common.config;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.testng.annotations.Test;

import com.syvitra.sdp.common.config.loader.BeanConfigurationLoader;
import com.syvitra.sdp.common.test.ITestGroups;

@Test(groups = ITestGroups.UNIT_TESTS)
public class BeanConfigurationTest {

	public enum Mode { FAST, SLOW }

	/**
	 * Has no setters, so it can only be made through a constructor definition with its two
	 * arguments.
	 */
	public static class Person {
		private String name;
		private int age;

		public Person(String name, int age) {
			this.name = name;
			this.age = age;
		}
	}

	/**
	 * Made through the static factory of; setCity is its one writable property.
	 */
	public static class Address {
		private String city;

		public static Address of(String city) {
			Address address = new Address();
			address.city = city;
			return address;
		}

		public void setCity(String city) { this.city = city; }
	}

	/**
	 * Each setter is a writable property, covering text, int, boolean, enum, nested bean, bean
	 * list, bean array, text list and int array.
	 */
	public static class Server {
		private String name;
		private int port;
		private boolean enabled;
		private Mode mode;
		private Person owner;
		private Address address;
		private List<Address> backups;
		private Address[] mirrors;
		private List<String> tags;
		private int[] ports;

		public void setName(String name) { this.name = name; }
		public void setPort(int port) { this.port = port; }
		public void setEnabled(boolean enabled) { this.enabled = enabled; }
		public void setMode(Mode mode) { this.mode = mode; }
		public void setOwner(Person owner) { this.owner = owner; }
		public void setAddress(Address address) { this.address = address; }
		public void setBackups(List<Address> backups) { this.backups = backups; }
		public void setMirrors(Address[] mirrors) { this.mirrors = mirrors; }
		public void setTags(List<String> tags) { this.tags = tags; }
		public void setPorts(int[] ports) { this.ports = ports; }
	}

	public static class Settings {
		@Configurable("app.threads")
		private int threads;
		@Configurable(value = "app.debug", required = false)
		private boolean debug;
		@Configurable("app.name")
		private String name;
		@Configurable(value = "app.mode", required = false)
		private Mode mode = Mode.SLOW;
		/**
		 * Not annotated, so the factory leaves its initial value alone.
		 */
		private String untouched = "kept";
	}

	public void beansLoadFromJsonDefinitions() {
		BeanConfigurationLoader loader = new BeanConfigurationLoader();
		loader.load(getClass().getResourceAsStream("/beans.json"));

		Server server = (Server) loader.getBean("server");
		assertEquals(server.name, "main");
		assertEquals(server.port, 8080);
		assertTrue(server.enabled);
		assertEquals(server.mode, Mode.FAST);
		assertEquals(server.owner.name, "Asha");
		assertEquals(server.owner.age, 41);
		// This is the same instance, not a copy: every value-ref to owner resolves to the one bean
		// registered under that id.
		assertSame(((Server) loader.getBean("backup")).owner, server.owner);
		assertSame(loader.getBean("owner"), server.owner);
		assertEquals(server.address.city, "Pune");
		assertEquals(server.backups.size(), 2);
		assertEquals(server.backups.get(1).city, "Lima");
		assertEquals(server.mirrors[0].city, "Rome");
		assertEquals(server.tags, Arrays.asList("a", "b"));
		// TestNG compares the arrays element by element, so the text values must have become the
		// ints 1, 2 and 3.
		assertEquals(server.ports, new int[] { 1, 2, 3 });
	}

	public void unknownReferenceFailsNamingIt() {
		String json = "{\"beans\": [{\"id\": \"a\", \"type\": \"" + Server.class.getName()
				+ "\", \"properties\": [{\"name\": \"owner\", \"value-ref\": \"ghost\"}]}]}";
		IllegalStateException ex = expectThrows(IllegalStateException.class,
				() -> new BeanConfigurationLoader().load(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))));
		// The failure may be wrapped, so the walk goes to the innermost cause, whose message names
		// the missing id.
		Throwable cause = ex;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		assertEquals(cause.getMessage(), "Invalid bean id specified for loading: ghost");
	}

	public void configurationBeanFilledFromProperties() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("app.threads", "4");
		properties.setProperty("app.debug", "true");
		properties.setProperty("app.name", "feeds");
		properties.setProperty("app.mode", "FAST");
		// Accepts a class here and an instance below. Debug and mode are optional but present.
		Settings settings = new ConfigurationBeanFactory().loadConfigurationBean(Settings.class, properties);
		assertEquals(settings.threads, 4);
		assertTrue(settings.debug);
		assertEquals(settings.name, "feeds");
		assertEquals(settings.mode, Mode.FAST);
		assertEquals(settings.untouched, "kept");

		Properties partial = new Properties();
		partial.setProperty("app.threads", "2");
		partial.setProperty("app.name", " ");
		// Only threads and name are given. The optional keys may be absent, so the blank name
		// alone fails, and the message ends with its key.
		ConfigurationException missing = expectThrows(ConfigurationException.class,
				() -> new ConfigurationBeanFactory().loadConfigurationBean(new Settings(), partial));
		assertTrue(missing.getMessage().endsWith("app.name"));

		partial.setProperty("app.name", "x");
		// Text that cannot become an int throws rather than turning into zero, and the factory
		// reports it as a ConfigurationException.
		partial.setProperty("app.threads", "many");
		expectThrows(ConfigurationException.class, () -> new ConfigurationBeanFactory().loadConfigurationBean(new Settings(), partial));
		partial.setProperty("app.threads", "1");
		// MEDIUM is not a Mode constant, so the enum lookup fails the same way.
		partial.setProperty("app.mode", "MEDIUM");
		expectThrows(ConfigurationException.class, () -> new ConfigurationBeanFactory().loadConfigurationBean(new Settings(), partial));
	}
}
