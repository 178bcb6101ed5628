/*
 * Holds a username and password as static strings, both initially empty.
 */
package app.calculator.support;

public abstract class StringHolder {

    public static String username = "";

    public static String password = "";
}
