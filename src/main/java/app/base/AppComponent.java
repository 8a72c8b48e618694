/*
 * Abstract base type with no members of its own; everything comes from its superclass.
 */
package app.base;

public abstract class AppComponent extends c.a_2 {
}
