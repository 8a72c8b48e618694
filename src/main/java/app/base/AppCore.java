/*
 * Abstract base type that declares nothing itself and inherits all behavior from its superclass.
 */
package app.base;

public abstract class AppCore extends x.i_2 {
}
