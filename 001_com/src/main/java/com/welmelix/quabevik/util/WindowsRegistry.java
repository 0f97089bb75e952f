package com.welmelix.quabevik.util;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;

import com.welmelix.quabevik.Resources;

import java.io.File;
import java.util.Iterator;

/**
 * The WindowsRegistry class provides access to the Windows Registry that is running on the
 * host machine
 */
public class WindowsRegistry
{
    /**
     * The instance is created lazily under the class lock in getInstance.
     */
    private static WindowsRegistry registry;
    private Throwable initializationException = null;

    /**
     * Loads the jRegistryKey.dll and initializes the Java classes provided for it in
     * ca.beq.util.win32.registry.
     */
    private WindowsRegistry()
    {
        // Any load failure, including UnsatisfiedLinkError, is recorded rather than thrown.
        // getInstance therefore always returns an instance, and callers see the failure on each
        // lookup.
        try
        {
            File bin = Resources.getInstance().getBinDir();
            File dll = new File(bin, "jRegistryKey.dll");
            // System.load requires an absolute path, which the canonical path provides.
            System.load(dll.getCanonicalPath());
            RegistryKey.initialize();
            Resources.log("Initialized JRegistry");
        }
        catch (Throwable e)
        {
            Resources.logStackTrace(e, "Loading JRegistry DLL");
            initializationException = e;
        }
    }

    /**
     * This class is a singleton. This method returns the one and only WindowsRegistry instance.
     *
     * @return registry The WindowsRegistry instance for this runtime environment.
     */
    public static synchronized WindowsRegistry getInstance()
    {
        if (registry == null)
        {
            registry = new WindowsRegistry();
        }
        return registry;
    }

    public String getLocalMachineKeyValue(String path, String key)
            throws RegistryNotAccessibleException
    {
        // Lookups are only attempted when the DLL loaded. Otherwise the original failure is passed
        // on as the cause.
        if (initializationException == null)
        {
            RegistryKey registryKey = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, path);
            RegistryValue value = registryKey.getValue(key);
            return value.getStringValue();
        }
        throw new RegistryNotAccessibleException("Error accessing registry", initializationException);

    }

    /**
     * Loads the given DLL and tests it. The first argument should be the full path to the DLL file.
     * The second argument should be a valid key from the registry as in "\software\classes".
     * <p/>
     * Only intended to be accessed from the command line.
     *
     * @param args [ 0 ] full path to the DLL file
     *             [ 1 ] key to look up
     */
    public final static void main(String[] args)
    {
        try
        {
            // The DLL is loaded from the given path instead of the bin directory, and the
            // singleton is not touched.
            System.load(args[0]);
            RegistryKey.initialize();
            RegistryKey key = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, args[1]);
            if (key.exists())
            {
                Iterator i = key.values();
                while (i.hasNext())
                {
                    RegistryValue v = (RegistryValue) i.next();
                    System.out.println("name=" + v.getName() + ", type=" + v.getType() + ", val=" +
                                       v.getStringValue() + ", data=" + v.getData());
                }
            }
            else
            {
                System.out.println(args[1] + " does not exist");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
