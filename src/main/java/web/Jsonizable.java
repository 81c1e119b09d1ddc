package web;

/**
 * An object that JSON.encode writes as the value of toJsonObject().
 */
public interface Jsonizable {
    Object toJsonObject();
}
