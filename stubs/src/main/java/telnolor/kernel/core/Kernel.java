// Stand-in for the host server's bean kernel. Each bean that has children (classes whose @Bean
// parent it is) or a register(Kernel) method gets a kernel of its own, inside its parent's, and
// holds itself there as "service". Settings "<bean path>/<alias or field name>" fill @ConfigField
// fields, "<bean path>/active" overrides @Bean.active, and @Inject fields are filled by type or
// name from the bean's own kernel, then the one it is in, then up its parents.
package telnolor.kernel.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.xmpp.jid.JID;

public class Kernel {

	private static List<Class<?>> beanClasses;

	private final Kernel parent;
	private final String path;
	private final Properties settings;
	private final Map<String, Object> beans = new LinkedHashMap<>();
	private final Map<String, Kernel> kernels = new LinkedHashMap<>();
	private int depth = 0;

	public Kernel(Properties settings) {
		this(null, "", settings);
	}

	private Kernel(Kernel parent, String path, Properties settings) {
		this.parent = parent;
		this.path = path;
		this.settings = settings;
	}

	/**
	 * Every class under telnolor with a @Bean annotation.
	 */
	public static synchronized List<Class<?>> getBeanClasses() {
		if (beanClasses == null) {
			try (ScanResult scan = new ClassGraph().enableClassInfo().enableAnnotationInfo().acceptPackages("telnolor").scan()) {
				beanClasses = scan.getClassesWithAnnotation(Bean.class.getName()).loadClasses();
			}
		}
		return beanClasses;
	}

	public Registration registerBean(Class<?> cls) {
		Bean bean = cls.getAnnotation(Bean.class);
		return new Registration(bean.name(), cls, bean.active());
	}

	public Registration registerBean(String name, Object instance) {
		return new Registration(name, instance.getClass(), true).asInstance(instance);
	}

	public String getSetting(String key) {
		return settings.getProperty(key);
	}

	public Object getInstance(String name) {
		return beans.get(name);
	}

	public <T> List<T> getInstances(Class<T> type) {
		List<T> result = new ArrayList<>();
		beans.values().stream().filter(type::isInstance).map(type::cast).forEach(result::add);
		return result;
	}

	/**
	 * Fills the @ConfigField fields of the object from the settings under this kernel's bean of
	 * that name.
	 */
	public void configure(String beanName, Object obj) {
		String beanPath = childPath(beanName);
		for (Field field : fields(obj.getClass())) {
			ConfigField config = field.getAnnotation(ConfigField.class);
			String value = config == null ? null
					: settings.getProperty(beanPath + "/" + (config.alias().isEmpty() ? field.getName() : config.alias()));
			if (value != null) {
				set(field, obj, convert(field.getType(), value.trim()));
			}
		}
	}

	private String childPath(String name) {
		return path.isEmpty() ? name : path + "/" + name;
	}

	private Kernel root() {
		return parent == null ? this : parent.root();
	}

	private static Object convert(Class<?> type, String value) {
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.parseBoolean(value);
		}
		if (type == int.class || type == Integer.class) {
			return Integer.parseInt(value);
		}
		if (type == long.class || type == Long.class) {
			return Long.parseLong(value);
		}
		if (type == JID.class) {
			return JID.jidInstanceNS(value);
		}
		return value;
	}

	private static List<Field> fields(Class<?> cls) {
		List<Field> result = new ArrayList<>();
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			result.addAll(List.of(c.getDeclaredFields()));
		}
		return result;
	}

	private static void set(Field field, Object obj, Object value) {
		try {
			field.setAccessible(true);
			field.set(obj, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Method registerMethod(Class<?> cls) {
		try {
			return cls.getMethod("register", Kernel.class);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * The classes whose @Bean parent the class is; of those sharing a name, the one with the
	 * nearest parent.
	 */
	private static Map<String, Class<?>> childClasses(Class<?> cls) {
		Map<String, Class<?>> result = new LinkedHashMap<>();
		for (Class<?> candidate : getBeanClasses()) {
			Bean bean = candidate.getAnnotation(Bean.class);
			if (bean.parent() == Kernel.class || !bean.parent().isAssignableFrom(cls)) {
				continue;
			}
			Class<?> current = result.get(bean.name());
			if (current == null || current.getAnnotation(Bean.class).parent().isAssignableFrom(bean.parent())) {
				result.put(bean.name(), candidate);
			}
		}
		return result;
	}

	private void injectAll() {
		for (Object bean : beans.values()) {
			for (Field field : fields(bean.getClass())) {
				Inject inject = field.getAnnotation(Inject.class);
				if (inject == null || get(field, bean) != null) {
					continue;
				}
				Object value = field.getType() == Kernel.class ? this : null;
				Kernel own = kernelOf(bean);
				for (Kernel k = own != null ? own : this; k != null && value == null; k = k.parent) {
					value = k.find(inject.bean(), field.getType(), bean);
				}
				if (value != null) {
					set(field, bean, value);
				}
			}
		}
		kernels.values().forEach(Kernel::injectAll);
	}

	private Kernel kernelOf(Object bean) {
		for (Map.Entry<String, Kernel> entry : kernels.entrySet()) {
			if (beans.get(entry.getKey()) == bean) {
				return entry.getValue();
			}
		}
		return null;
	}

	private Object find(String name, Class<?> type, Object self) {
		if (!name.isEmpty()) {
			return beans.get(name);
		}
		return beans.values().stream().filter(b -> b != self && type.isInstance(b)).findFirst().orElse(null);
	}

	private static Object get(Field field, Object obj) {
		try {
			field.setAccessible(true);
			return field.get(obj);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public class Registration {

		private final String name;
		private final Class<?> cls;
		private boolean active;
		private Object instance;

		private Registration(String name, Class<?> cls, boolean active) {
			this.name = name;
			this.cls = cls;
			this.active = active;
		}

		public Registration setActive(boolean active) {
			this.active = active;
			return this;
		}

		private Registration asInstance(Object instance) {
			this.instance = instance;
			return this;
		}

		/**
		 * Registers the bean unless it is inactive or a bean of that name is already there.
		 */
		public void exec() {
			String activeSetting = settings.getProperty(childPath(name) + "/active");
			if (activeSetting != null) {
				active = Boolean.parseBoolean(activeSetting.trim());
			}
			if (!active || beans.containsKey(name)) {
				return;
			}
			Kernel root = root();
			root.depth++;
			try {
				Object bean = instance != null ? instance : cls.getDeclaredConstructor().newInstance();
				beans.put(name, bean);
				configure(name, bean);
				Map<String, Class<?>> children = childClasses(cls);
				Method register = registerMethod(cls);
				if (!children.isEmpty() || register != null) {
					Kernel own = new Kernel(Kernel.this, childPath(name), settings);
					own.beans.put("service", bean);
					kernels.put(name, own);
					children.values().forEach(child -> own.registerBean(child).exec());
					if (register != null) {
						register.invoke(bean, own);
					}
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Could not register bean " + name, e);
			} finally {
				root.depth--;
			}
			if (root.depth == 0) {
				root.injectAll();
			}
		}
	}
}
