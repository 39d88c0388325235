package api.pwrd.core.phone;

/**
 * Base of the device object the engine calls.
 */
public class PhoneInterface {
    /** The kernel's memory summary; its first line is "MemTotal: N kB". */
    protected static final String SYSTEM_MEMORY_FILE = "/proc/meminfo";
}
