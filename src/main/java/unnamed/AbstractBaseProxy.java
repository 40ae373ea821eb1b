/*
 * Abstract subclass of BaseProxy that adds no members of its own.
 */
package unnamed;

public abstract class AbstractBaseProxy extends BaseProxy {

}
