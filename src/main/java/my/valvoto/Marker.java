/*
 * An empty interface with no methods, so implementing it adds no behaviour.
 */
package my.valvoto;

public interface Marker {}
