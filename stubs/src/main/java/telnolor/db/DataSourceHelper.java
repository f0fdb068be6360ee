// Stand-in for the host server's repository class lookup: the class under telnolor that
// implements an interface and whose Repository.Meta supports the data source's URI.
package telnolor.db;

import java.util.Arrays;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

public class DataSourceHelper {

	public static Class<?> getDefaultClass(Class<?> iface, String uri) throws DBInitException {
		try (ScanResult scan = new ClassGraph().enableClassInfo().enableAnnotationInfo().acceptPackages("telnolor").scan()) {
			for (ClassInfo info : scan.getClassesImplementing(iface.getName()).filter(ci -> !ci.isAbstract())) {
				Class<?> cls = info.loadClass();
				Repository.Meta meta = cls.getAnnotation(Repository.Meta.class);
				if (meta != null && Arrays.stream(meta.supportedUris()).anyMatch(uri::matches)) {
					return cls;
				}
			}
		}
		throw new DBInitException("No implementation of " + iface.getName() + " for " + uri);
	}
}
