package pool;

/**
 * Makes a new instance when the pool is empty.
 */
public interface InstanceFactory {

    Object create();
}
