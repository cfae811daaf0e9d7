package unnamed;

/**
 * Types MainActivity's tunnelHandle field.
 */
public interface TunnelHandle {
}
