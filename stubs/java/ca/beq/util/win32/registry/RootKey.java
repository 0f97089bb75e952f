// Stand-in for the jRegistryKey Windows registry API (ca.beq.util.win32.registry), which
// works through a native Windows library: only the members the project calls. There is no
// Windows registry on this machine, so every call fails with an UnsatisfiedLinkError, as the
// real classes do without their native library.
package ca.beq.util.win32.registry;

public final class RootKey {

	public static final RootKey HKEY_LOCAL_MACHINE = new RootKey("HKEY_LOCAL_MACHINE");

	private final String name;

	private RootKey(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
