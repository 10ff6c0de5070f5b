package components;

/** What a component factory builds from: the components registered before it, by type. */
public interface ComponentContainer {
    <T> T get(Class<T> type);
}
