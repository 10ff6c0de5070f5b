/*
 * Builds a component from a container that supplies its dependencies by type.
 */
package components;

public interface ComponentFactory {
    Object createComponent(ComponentContainer container);
}
