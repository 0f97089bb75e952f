// Stand-in for the jRegistryKey Windows registry API (ca.beq.util.win32.registry), which
// works through a native Windows library: only the members the project calls. There is no
// Windows registry on this machine, so every call fails with an UnsatisfiedLinkError, as the
// real classes do without their native library.
package ca.beq.util.win32.registry;

import java.util.Iterator;

public class RegistryKey {

	static final String NO_REGISTRY = "no Windows registry on this machine";

	public RegistryKey(RootKey root, String path) {
	}

	public static void initialize() {
		throw new UnsatisfiedLinkError(NO_REGISTRY);
	}

	public boolean exists() {
		throw new UnsatisfiedLinkError(NO_REGISTRY);
	}

	public RegistryValue getValue(String name) {
		throw new UnsatisfiedLinkError(NO_REGISTRY);
	}

	public Iterator values() {
		throw new UnsatisfiedLinkError(NO_REGISTRY);
	}
}
