// Stand-in for the jRegistryKey Windows registry API (ca.beq.util.win32.registry), which
// works through a native Windows library: only the members the project calls. There is no
// Windows registry on this machine, so every call fails with an UnsatisfiedLinkError, as the
// real classes do without their native library.
package ca.beq.util.win32.registry;

public class RegistryValue {

	private RegistryValue() {
	}

	public String getName() {
		throw new UnsatisfiedLinkError(RegistryKey.NO_REGISTRY);
	}

	public Object getType() {
		throw new UnsatisfiedLinkError(RegistryKey.NO_REGISTRY);
	}

	public String getStringValue() {
		throw new UnsatisfiedLinkError(RegistryKey.NO_REGISTRY);
	}

	public Object getData() {
		throw new UnsatisfiedLinkError(RegistryKey.NO_REGISTRY);
	}
}
